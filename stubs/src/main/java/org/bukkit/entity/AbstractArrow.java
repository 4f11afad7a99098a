// Stand-in of the Paper API: an arrow.
package org.bukkit.entity;

public interface AbstractArrow extends Projectile { }
