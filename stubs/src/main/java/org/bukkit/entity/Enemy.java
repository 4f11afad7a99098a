// Stand-in of the Paper API: a hostile creature.
package org.bukkit.entity;

public interface Enemy extends LivingEntity { }
