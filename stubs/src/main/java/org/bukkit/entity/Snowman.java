// Stand-in of the Paper API: a snow golem.
package org.bukkit.entity;

public interface Snowman extends LivingEntity { }
