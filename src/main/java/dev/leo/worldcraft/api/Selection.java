package dev.leo.worldcraft.api;

import org.bukkit.World;
import org.bukkit.util.BlockVector;

/**
 * Read-only view of a Worldcraft selection: world, shape, bounds and volume.
 */
public interface Selection {

    /** World on which the selection lives. */
    World world();

    /** Shape type name. */
    String shape();

    /** Minimum of the bounding box. */
    BlockVector min();

    /** Maximum of the bounding box. */
    BlockVector max();

    /** Volume of the selection. */
    long volume();

    /** true if the point (x, y, z) belongs to the selection. */
    boolean contains(int x, int y, int z);
}
