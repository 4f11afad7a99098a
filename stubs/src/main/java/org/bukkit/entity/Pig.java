// Stand-in of the Paper API: a pig.
package org.bukkit.entity;

public interface Pig extends Animals { }
