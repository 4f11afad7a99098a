// Stand-in of the Paper API: a projectile.
package org.bukkit.entity;

public interface Projectile extends Entity { }
