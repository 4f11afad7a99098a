// Stand-in of the Paper API: the data version of the stand-in and entities to and from NBT bytes.
package standin;

import java.util.Arrays;

import io.papermc.paper.entity.EntitySerializationFlag;

import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class Unsafe implements UnsafeValues {
    /** The data version the stand-in writes (that of 1.21.4). */
    public static final int DATA_VERSION = 4189;

    @Override public int getDataVersion() { return DATA_VERSION; }

    @Override
    public byte[] serializeEntity(Entity entity, EntitySerializationFlag... flags) {
        if (entity instanceof Player) throw new IllegalArgumentException("players are not serialized");
        return Nbt.write(StandinEntity.of(entity).toNbt(Arrays.asList(flags).contains(EntitySerializationFlag.PASSENGERS)));
    }

    /** The entity is in no world until spawnAt puts it there. */
    @Override
    public Entity deserializeEntity(byte[] data, World world, boolean preserveUUID, boolean preservePassengers) {
        StandinEntity e = StandinEntity.fromNbt(Nbt.read(data), preserveUUID, preservePassengers);
        e.world = (StandinWorld) world;
        return e.self;
    }
}
