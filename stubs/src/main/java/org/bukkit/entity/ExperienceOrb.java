// Stand-in of the Paper API: an experience orb.
package org.bukkit.entity;

public interface ExperienceOrb extends Entity { }
