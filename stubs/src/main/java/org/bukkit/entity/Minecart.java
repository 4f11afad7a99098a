// Stand-in of the Paper API: a minecart.
package org.bukkit.entity;

public interface Minecart extends Entity { }
