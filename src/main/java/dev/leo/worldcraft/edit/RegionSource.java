/*
 * Walks every position of a region in the chunk order given by its shape. Each block's new state
 * comes from testing the mask first and only then applying the pattern, both with the same seed.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.pattern.Pattern;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.ChunkOrder;
import dev.leo.worldcraft.region.Region;
import dev.leo.worldcraft.region.Shape;

/** Edits a region of a given shape, filtered by an optional mask and filled from a pattern. */
public final class RegionSource implements EditSource {

    private final Region region;
    private final Shape shape;
    private final Mask.Compiled mask;
    private final Pattern.Compiled pattern;
    private final long seed;
    private final ChunkOrder order;
    private final Mask.Neighbors near;

    public RegionSource(Region region, Shape shape, Mask.Compiled mask, Pattern.Compiled pattern, long seed) {
        this(region, shape, mask, pattern, seed, null);
    }

    /**
     * {@code near} is passed to the mask for neighbour tests; it may be null.
     */
    public RegionSource(Region region, Shape shape, Mask.Compiled mask, Pattern.Compiled pattern,
                        long seed, Mask.Neighbors near) {
        this.region = region; this.shape = shape; this.mask = mask; this.pattern = pattern; this.seed = seed;
        this.near = near;
        // next() only delegates to this ChunkOrder, so the position sequence is whatever it yields
        // for the region and shape.
        this.order = new ChunkOrder(region, shape);
    }

    @Override public boolean next(int[] p) { return order.next(p); }

    @Override public int target(int x, int y, int z, int current) {
        // KEEP means no new state: a block the mask rejects is dropped before the pattern is
        // consulted, and a null mask lets every block through.
        if (mask != null && !mask.test(x, y, z, current, near, seed)) return KEEP;
        return pattern == null ? KEEP : pattern.apply(x, y, z, current, seed);
    }

    /**
     * The count goes through the shape, while bounds() is the region's whole box.
     */
    @Override public long volume() { return region.count(shape); }
    @Override public Box bounds() { return region.bounds(); }
}
