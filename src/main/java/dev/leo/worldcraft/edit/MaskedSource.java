/*
 * Wraps another EditSource and filters only its writes by a compiled mask. Iteration, tiles,
 * volume, bounds, chunks, readiness and skip counts all pass straight through to the wrapped
 * source.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.region.Box;

/**
 * Applies a {@link Mask} while iterating.
 * Tests the <i>current</i> block.
 */
public final class MaskedSource implements EditSource {
    private final EditSource inner;
    private final Mask.Compiled mask;
    private final long seed;

    public MaskedSource(EditSource inner, Mask.Compiled mask, long seed) {
        this.inner = inner;
        this.mask = mask;
        this.seed = seed;
    }

    @Override
    public boolean next(int[] v) {
        return inner.next(v);
    }

    @Override
    public int target(int x, int y, int z, int current) {
        // The mask sees the cell's current state with a null extra argument and the fixed seed;
        // when it fails, KEEP is returned and the inner target is never asked.
        return mask.test(x, y, z, current, null, seed) ? inner.target(x, y, z, current) : KEEP;
    }

    @Override
    public byte[] tile() {
        return inner.tile();
    }

    @Override
    public long volume() {
        return inner.volume();
    }

    @Override
    public Box bounds() {
        return inner.bounds();
    }

    @Override
    public long[] chunks() {
        return inner.chunks();
    }

    @Override
    public boolean ready() {
        return inner.ready();
    }

    @Override
    public long skipped() {
        return inner.skipped();
    }
}
