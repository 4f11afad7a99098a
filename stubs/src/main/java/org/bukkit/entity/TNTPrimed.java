// Stand-in of the Paper API: lit TNT.
package org.bukkit.entity;

public interface TNTPrimed extends Entity { }
