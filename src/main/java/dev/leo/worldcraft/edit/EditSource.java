/*
 * Defines the contract an EditJob pulls from: next yields positions one at a time into a
 * caller-owned array, and target decides each position's new state from its current one. tile is
 * read right after target, for that same position, and KEEP tells the job to leave the block
 * untouched.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.ChunkOrder;

/**
 * Where an edit gets its positions and what to do at each of them.
 */
public interface EditSource {

    /** {@link #target} result meaning "leave this block alone". */
    int KEEP = -1;

    /** Yield the next candidate position into {@code pos}; false when exhausted. */
    boolean next(int[] pos);

    /**
     * Decide the fate of one position read from the world.
     *
     * @return a state id, or {@link #KEEP} to leave the block untouched
     */
    int target(int x, int y, int z, int current);

    /**
     * Tile nbt for the position just passed to {@link #target}, or null.
     */
    default byte[] tile() {
        return null;
    }

    /** Number of positions this source covers. */
    long volume();

    /** Bounding box of the covered region. */
    Box bounds();

    /**
     * The chunk columns this source covers; by default those of
     * {@link #bounds()}.
     */
    default long[] chunks() {
        // Sources that touch fewer columns than their bounds override this, as EmptySource does.
        return ChunkOrder.chunks(bounds());
    }

    /**
     * Whether positions may be processed yet.
     */
    default boolean ready() {
        return true;
    }

    /** Positions skipped instead of changed. */
    default long skipped() {
        return 0;
    }
}
