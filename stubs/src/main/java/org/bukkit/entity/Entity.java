// Stand-in of the Paper API: an entity in a world.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Unlike Paper's Entity, this is not a CommandSender, and it declares few of its methods.
 */
public interface Entity {
    UUID getUniqueId();
    EntityType getType();
    World getWorld();
    Location getLocation();
    boolean teleport(Location location);
    boolean spawnAt(Location location);
    boolean isValid();
    void remove();
    Component customName();
    void customName(Component name);
    List<Entity> getPassengers();
    boolean addPassenger(Entity passenger);
    Entity getVehicle();
    boolean hasMetadata(String key);
}
