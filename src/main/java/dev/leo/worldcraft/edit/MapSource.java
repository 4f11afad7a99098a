/*
 * Writes a fixed list of target cells, each taking the state and tile of a paired source cell read
 * from the snapshot. The constructor sorts the targets by PointsSource.order and carries each
 * source along, so next walks keys in that order while target reads the matching source through
 * the shared cursor i. Calls must alternate next then target for the same cell. fresh gives
 * another walk over the same arrays starting from the beginning.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.ChunkOrder;

import java.util.Arrays;

/**
 * An explicit list of target cells, each receiving the block of its source cell in the
 * snapshot. Targets are walked in the same order as {@link PointsSource}.
 */
public final class MapSource implements EditSource {
    private final long[] keys;     // order key of the target, sorted
    private final long[] from;     // PointsSource.pack'd source, same order
    private final Snapshot snap;
    private final int air;         // state placed when the source lies outside the snapshot
    private final Box bounds;
    private int i;

    public MapSource(long[] targets, long[] sources, Snapshot snap, int air) {
        this.snap = snap;
        this.air = air;
        int n = targets.length;
        long[] k = new long[n];
        // Sorts indices rather than the keys alone so each source stays paired with its target.
        Integer[] idx = new Integer[n];
        for (int j = 0; j < n; j++) {
            long p = targets[j];
            k[j] = PointsSource.order(
                    PointsSource.unpackX(p), PointsSource.unpackY(p), PointsSource.unpackZ(p));
            idx[j] = j;
        }
        Arrays.sort(idx, (p, q) -> Long.compare(k[p], k[q]));
        keys = new long[n];
        from = new long[n];
        for (int j = 0; j < n; j++) {
            keys[j] = k[idx[j]];
            from[j] = sources[idx[j]];
        }
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        int z1 = Integer.MIN_VALUE;
        for (long t : targets) {
            int x = PointsSource.unpackX(t);
            int y = PointsSource.unpackY(t);
            int z = PointsSource.unpackZ(t);
            x0 = Math.min(x0, x);
            y0 = Math.min(y0, y);
            z0 = Math.min(z0, z);
            x1 = Math.max(x1, x);
            y1 = Math.max(y1, y);
            z1 = Math.max(z1, z);
        }
        // An empty target list still gets a box, all zero, rather than one with inverted extremes.
        bounds = n == 0 ? new Box(0, 0, 0, 0, 0, 0) : new Box(x0, y0, z0, x1, y1, z1);
    }

    @Override
    public boolean next(int[] p) {
        if (i >= keys.length) return false;
        PointsSource.decode(keys[i++], p);
        return true;
    }

    @Override
    public int target(int x, int y, int z, int current) {
        // Uses i - 1 because next has already advanced the cursor past this cell.
        long s = from[i - 1];
        int sx = PointsSource.unpackX(s);
        int sy = PointsSource.unpackY(s);
        int sz = PointsSource.unpackZ(s);
        // A null snapshot makes every source count as outside, so every target becomes air.
        int st = snap == null ? -1 : snap.get(sx, sy, sz);
        // A source outside the snapshot places air.
        tile = st < 0 ? null : snap.tile(sx, sy, sz);
        return st < 0 ? air : st;
    }

    private byte[] tile;

    @Override
    public byte[] tile() {
        return tile;
    }

    @Override
    public long volume() {
        return keys.length;
    }

    @Override
    public Box bounds() {
        return bounds;
    }

    @Override
    public long[] chunks() {
        long[] out = new long[keys.length];
        int n = 0;
        int[] p = new int[3];
        long prev = Long.MIN_VALUE;
        for (long key : keys) {
            PointsSource.decode(key, p);
            long c = ChunkOrder.pack(p[0] >> 4, p[2] >> 4);
            // Drops only consecutive repeats, so a chunk appears once for each run of its cells in
            // key order.
            if (n == 0 || c != prev) out[n++] = c;
            prev = c;
        }
        return Arrays.copyOf(out, n);
    }

    /**
     * A new walk over the same cells, sharing the arrays of this one.
     */
    public MapSource fresh() {
        return new MapSource(this);
    }

    /**
     * The copied source's cursor is not carried over, so the new walk begins at the first key.
     */
    private MapSource(MapSource o) {
        this.keys = o.keys;
        this.from = o.from;
        this.snap = o.snap;
        this.air = o.air;
        this.bounds = o.bounds;
    }
}
