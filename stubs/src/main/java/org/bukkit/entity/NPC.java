// Stand-in of the Paper API: a non-player character.
package org.bukkit.entity;

public interface NPC extends LivingEntity { }
