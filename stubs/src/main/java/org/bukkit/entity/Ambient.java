// Stand-in of the Paper API: an ambient creature.
package org.bukkit.entity;

public interface Ambient extends LivingEntity { }
