// Stand-in of the Paper API: the server's data version and entity (de)serialization.
package org.bukkit;

import io.papermc.paper.entity.EntitySerializationFlag;

import org.bukkit.entity.Entity;

public interface UnsafeValues {
    Entity deserializeEntity(byte[] data, World world, boolean preserveUUID, boolean preservePassengers);
    int getDataVersion();
    byte[] serializeEntity(Entity entity, EntitySerializationFlag... flags);
}
