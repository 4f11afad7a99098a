/*
 * Shared base for the edit events. It keeps the actor, the responsible plugin, the kind, the
 * detail, the world and the bounding box, copied into six ints. The getters build new BlockVectors
 * on each call, so callers cannot change the stored box, and overlaps() tests that box against
 * another box in the same world.
 */
package dev.leo.worldcraft.api.event;

import java.util.UUID;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BlockVector;

/**
 * Common data of Worldcraft edit events: the actor, the plugin responsible
 * and the edited region.
 */
public abstract class EditEventBase extends Event {

    private final CommandSender actor;
    private final UUID actorId;
    private final String actorName;
    private final Plugin plugin;
    private final String kind;
    private final String detail;
    private final World world;

    private final int minX, minY, minZ, maxX, maxY, maxZ;
    private final long volume;

    protected EditEventBase(CommandSender actor, UUID actorId, String actorName, Plugin plugin, String kind,
            String detail, World world, int[] min, int[] max, long volume) {
        this.actor = actor;
        this.actorId = actorId;
        this.actorName = actorName;
        this.plugin = plugin;
        this.kind = kind;
        this.detail = detail;
        this.world = world;
        // min and max must each hold at least three entries, read as x, y and z; the values are
        // copied, so later changes to the arrays do not affect the event.
        this.minX = min[0];
        this.minY = min[1];
        this.minZ = min[2];
        this.maxX = max[0];
        this.maxY = max[1];
        this.maxZ = max[2];
        this.volume = volume;
    }

    /** Who launched the edit. */
    public CommandSender getActor() {
        return actor;
    }

    /** UUID on whose behalf the edit runs. */
    public UUID getActorId() {
        return actorId;
    }

    /** Display name of the actor. */
    public String getActorName() {
        return actorName;
    }

    /** Plugin responsible for the edit. */
    public Plugin getPlugin() {
        return plugin;
    }

    /** Action category. */
    public String getKind() {
        return kind;
    }

    /** Free description of the edit. */
    public String getDetail() {
        return detail;
    }

    /** Target world of the edit. */
    public World getWorld() {
        return world;
    }

    /** Minimum corner of the bounding box. */
    public BlockVector getMinimum() {
        // A new vector on every call, so changing the returned vector leaves the event untouched.
        return new BlockVector(minX, minY, minZ);
    }

    /** Maximum corner of the bounding box. */
    public BlockVector getMaximum() {
        return new BlockVector(maxX, maxY, maxZ);
    }

    /** Volume (number of blocks) of the affected region. */
    public long getVolume() {
        return volume;
    }

    /**
     * Checks whether the edit's bounding box intersects the box between
     * {@code min} and {@code max} in the same world.
     */
    public boolean overlaps(World other, BlockVector min, BlockVector max) {
        // A null or different world never overlaps; min and max are not null-checked.
        if (other == null || !other.equals(world))
            return false;
        return overlaps(minX, minY, minZ,
                maxX, maxY, maxZ,
                min.getBlockX(), min.getBlockY(),
                min.getBlockZ(),
                max.getBlockX(), max.getBlockY(),
                max.getBlockZ());
    }

    /** Overlap test on raw coordinates; the other box's corners may be in any order. */
    static boolean overlaps(
            int minX, int minY, int minZ,
            int maxX, int maxY, int maxZ,
            int otherMinX, int otherMinY, int otherMinZ,
            int otherMaxX, int otherMaxY, int otherMaxZ) {
        // The other box's corners are ordered per axis, but the event's own min and max are used
        // as given. Example: event X range 0..10, other corners 15 and 5, so reachMinX = max(0, 5)
        // = 5 and reachMaxX = min(10, 15) = 10. Since 5 <= 10 the X axis overlaps; the bounds are
        // inclusive, so boxes sharing a single face count as overlapping.
        int reachMinX = Math.max(minX, Math.min(otherMinX, otherMaxX));
        int reachMaxX = Math.min(maxX, Math.max(otherMinX, otherMaxX));
        int reachMinY = Math.max(minY, Math.min(otherMinY, otherMaxY));
        int reachMaxY = Math.min(maxY, Math.max(otherMinY, otherMaxY));
        int reachMinZ = Math.max(minZ, Math.min(otherMinZ, otherMaxZ));
        int reachMaxZ = Math.min(maxZ, Math.max(otherMinZ, otherMaxZ));
        return reachMinX <= reachMaxX && reachMinY <= reachMaxY && reachMinZ <= reachMaxZ;
    }
}
