/*
 * Produces the positions of a solid for filling. A flat chunk-ordered walk over the solid's x-z
 * footprint picks each column, and the solid's own lo, hi and nextY decide which y values in it
 * are visited, bottom to top. Every visited block gets its state from the pattern with the fixed
 * seed, without a mask.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.pattern.Pattern;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.ChunkOrder;
import dev.leo.worldcraft.region.Shape;
import dev.leo.worldcraft.region.Solid;

/** Fills a solid column by column, each from its low to its high y. */
public final class SolidSource implements EditSource {

    private final Solid solid;
    private final Pattern.Compiled pattern;
    private final long seed;
    /** Walks the columns of the solid in chunk order. */
    private final ChunkOrder columns;
    private final Box bounds;
    private final long volume;

    private final int[] col = new int[3];
    /**
     * index -1 means no column is active yet, so the first next() goes straight to the column
     * walk.
     */
    private int index = -1, y;

    public SolidSource(Solid solid, Pattern.Compiled pattern, long seed) {
        this.solid = solid; this.pattern = pattern; this.seed = seed;
        this.columns = new ChunkOrder(new Box(solid.x0, 0, solid.z0, solid.x0 + solid.width - 1, 0,
                solid.z0 + solid.depth - 1), Shape.FILL);
        Box b = solid.bounds();
        // Falls back to a single block at the footprint's corner when the solid reports no bounds.
        this.bounds = b == null ? new Box(solid.x0, 0, solid.z0, solid.x0, 0, solid.z0) : b;
        this.volume = solid.volume();
    }

    @Override public boolean next(int[] p) {
        while (true) {
            if (index >= 0) {
                y = solid.nextY(index, y);
                // y is advanced past the returned block, so the following call asks nextY from the
                // next height up.
                if (y <= solid.hi(index)) { p[0] = col[0]; p[1] = y++; p[2] = col[2]; return true; }
            }
            // Reached once the current column passes hi; when the walk has no columns left, the
            // source is done.
            if (!columns.next(col)) return false;
            index = solid.index(col[0], col[2]);
            y = solid.lo(index);
        }
    }

    @Override public int target(int x, int y, int z, int current) {
        return pattern.apply(x, y, z, current, seed);
    }
    @Override public long volume() { return volume; }
    @Override public Box bounds() { return bounds; }
}
