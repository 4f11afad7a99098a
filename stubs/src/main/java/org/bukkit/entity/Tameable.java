// Stand-in of the Paper API: an animal a player can tame.
package org.bukkit.entity;

public interface Tameable extends Animals {
    boolean isTamed();
}
