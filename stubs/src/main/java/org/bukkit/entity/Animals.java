// Stand-in of the Paper API: an animal.
package org.bukkit.entity;

public interface Animals extends LivingEntity { }
