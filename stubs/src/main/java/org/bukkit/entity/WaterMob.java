// Stand-in of the Paper API: a water creature.
package org.bukkit.entity;

public interface WaterMob extends LivingEntity { }
