// Stand-in of the Paper API: a player; what it is told goes, as plain text, to its output list and standard output.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.papermc.paper.math.Position;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

public final class StandinPlayer extends StandinEntity implements Player {
    private final StandinServer server;
    private final String name;
    private final String prefix;
    final boolean op;
    /** Permissions set for this player, over the defaults of plugin.yml. */
    public final Map<String, Boolean> permissions = new HashMap<>();
    private final StandinInventory inventory = new StandinInventory(36);
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    /** Fake blocks sent to this player that differ from the world. */
    final Map<BlockPos, BlockData> shown = new HashMap<>();
    boolean online = true, sneaking, flying, allowFlight;

    StandinPlayer(StandinServer server, String name, boolean op, String prefix) {
        super(EntityType.PLAYER);
        this.server = server;
        this.name = name;
        this.op = op;
        this.prefix = prefix;
        self = this;
        id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The fake block this player sees at a position, or null. */
    public BlockData shown(int x, int y, int z) { return shown.get(new BlockPos(x, y, z)); }

    void tell(String text) {
        output.add(text);
        server.print(prefix + text);
    }

    @Override public String getName() { return name; }
    @Override public boolean hasPermission(String node) { return server.permitted(this, node); }
    @Override public void sendMessage(Component message) { tell(PlainTextComponentSerializer.plainText().serialize(message)); }
    @Override public void sendActionBar(Component message) { tell("[action bar] " + PlainTextComponentSerializer.plainText().serialize(message)); }
    @Override public boolean isOnline() { return online; }
    /**
     * Eye height stays 1.62 here even while sneaking, whereas Paper lowers it for a sneaking
     * player.
     */
    @Override public Location getEyeLocation() { return new Location(world, x, y + 1.62, z, yaw, pitch); }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public boolean isFlying() { return flying; }
    /**
     * Unlike Paper, this does not throw when flight is turned on for a player whose allowFlight is
     * false.
     */
    @Override public void setFlying(boolean value) { flying = value; }
    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void sendMultiBlockChange(Map<? extends Position, BlockData> blockChanges) {
        blockChanges.forEach((p, d) -> {
            BlockPos b = (BlockPos) p;
            if (d.equals(world.block(b.x(), b.y(), b.z()))) shown.remove(b);
            else shown.put(b, d.clone());
        });
    }

    /**
     * Empty here; Paper sends the particles to this player.
     */
    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data) { }

    /** Moves the player; the chunks round the new place load. */
    @Override
    public boolean teleport(Location location) {
        super.teleport(location);
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) world.load(((int) Math.floor(x) >> 4) + dx, ((int) Math.floor(z) >> 4) + dz);
        // Always true here; Paper returns false when the teleport is cancelled.
        return true;
    }
}
