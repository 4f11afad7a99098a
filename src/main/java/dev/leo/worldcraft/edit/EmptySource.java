/*
 * A placeholder source that keeps a bounding box while yielding no positions, so a job run on it
 * finishes at once without touching any chunk.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.region.Box;

/** A source with no positions: visits nothing and covers no chunks. */
public final class EmptySource implements EditSource {

    private final Box bounds;

    public EmptySource(Box bounds) {
        this.bounds = bounds;
    }

    @Override
    public boolean next(int[] pos) {
        return false;
    }

    @Override
    public int target(int x, int y, int z, int current) {
        return KEEP;
    }

    @Override
    public long volume() {
        return 0;
    }

    @Override
    public Box bounds() {
        return bounds;
    }

    @Override
    public long[] chunks() {
        // Overrides the default, which would list every chunk column of the bounds.
        return new long[0];
    }
}
