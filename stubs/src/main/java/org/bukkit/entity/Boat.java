// Stand-in of the Paper API: a boat.
package org.bukkit.entity;

public interface Boat extends Entity { }
