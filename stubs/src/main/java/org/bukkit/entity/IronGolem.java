// Stand-in of the Paper API: an iron golem.
package org.bukkit.entity;

public interface IronGolem extends LivingEntity { }
