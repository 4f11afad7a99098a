// Stand-in of the Paper API: a chicken.
package org.bukkit.entity;

public interface Chicken extends Animals { }
