/*
 * Provides three breadth-first searches over a Snapshot's box, with shared index arithmetic:
 * nearest scans every cell for the closest match, connected flood-fills from a seed through
 * accepted states, and interior finds cells buried deeper than a thickness. connected and interior
 * address cells by a flat index with x varying fastest, then z, then y, and decode it back with
 * modulo and division. Negative states from the snapshot are never matched, passed through or
 * counted as air. Results from connected and interior are PointsSource.pack'd longs sized exactly
 * to the hit count.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.region.Box;

import java.util.Arrays;
import java.util.function.IntPredicate;

/**
 * Breadth-first searches over a snapshot: the nearest matching cell, the region connected
 * to a seed, and the cells deeper than a given thickness inside solid mass.
 */
public final class Flood {
    /** Whether a cell lies inside the search bound. */
    public interface Bound {
        boolean test(int x, int y, int z);
    }

    /** The six face neighbours. */
    private static final int[][] SIDES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    private Flood() {}

    /** Nearest matching block to (cx,cy,cz) inside the bound, or null if none. */
    public static int[] nearest(
            Snapshot snap, int cx, int cy, int cz, Bound bound, IntPredicate match) {
        Box b = snap.box;
        // Squared distance is kept in a long, so large offsets cannot overflow the comparison.
        long best = Long.MAX_VALUE;
        int[] out = null;
        for (int y = b.minY(); y <= b.maxY(); y++) {
            for (int z = b.minZ(); z <= b.maxZ(); z++) {
                for (int x = b.minX(); x <= b.maxX(); x++) {
                    long d = (long) (x - cx) * (x - cx)
                            + (long) (y - cy) * (y - cy)
                            + (long) (z - cz) * (z - cz);
                    // The cheap distance test runs before the bound and the snapshot read, so only
                    // cells strictly closer than the best so far are examined. Ties keep the first
                    // cell met in y, z, x order: from centre (0,0,0), (-1,0,0) and (1,0,0) both
                    // give 1, and the scan keeps (-1,0,0).
                    if (d >= best || !bound.test(x, y, z)) continue;
                    int s = snap.get(x, y, z);
                    if (s < 0 || !match.test(s)) continue;
                    best = d;
                    out = new int[] {x, y, z};
                }
            }
        }
        return out;
    }

    /**
     * Everything reachable from (sx,sy,sz) through blocks that pass `through`, inside the
     * bound. The seed itself must pass too. Packed as PointsSource.pack.
     */
    public static long[] connected(
            Snapshot snap, int sx, int sy, int sz, Bound bound, IntPredicate through) {
        Box b = snap.box;
        int s0 = snap.get(sx, sy, sz);
        // An unacceptable seed yields an empty array rather than null.
        if (s0 < 0 || !through.test(s0) || !bound.test(sx, sy, sz)) return new long[0];
        int w = b.width();
        int d = b.depth();
        boolean[] seen = new boolean[(int) b.volume()];
        int[] queue = new int[64];
        int head = 0;
        int tail = 0;
        long[] out = new long[64];
        int n = 0;
        int start = snap.index(sx, sy, sz);
        // Cells are marked seen when queued, not when popped, so each cell enters the queue at
        // most once and the queue never exceeds the box volume.
        seen[start] = true;
        queue[tail++] = start;
        while (head < tail) {
            int i = queue[head++];
            // Decodes the flat index with x fastest, then z, then y, which must match the layout
            // snap.index produces.
            int x = b.minX() + i % w;
            int z = b.minZ() + (i / w) % d;
            int y = b.minY() + i / (w * d);
            // Output and queue grow by doubling from 64, and the result is trimmed on return, so
            // it lists cells in BFS order from the seed.
            if (n == out.length) out = Arrays.copyOf(out, n * 2);
            out[n++] = PointsSource.pack(x, y, z);
            for (int[] o : SIDES) {
                int nx = x + o[0];
                int ny = y + o[1];
                int nz = z + o[2];
                // The box check comes first so snap.index is only asked about cells inside the
                // snapshot.
                if (!b.contains(nx, ny, nz) || !bound.test(nx, ny, nz)) continue;
                int j = snap.index(nx, ny, nz);
                if (seen[j]) continue;
                int s = snap.get(nx, ny, nz);
                if (s < 0 || !through.test(s)) continue;
                seen[j] = true;
                if (tail == queue.length) queue = Arrays.copyOf(queue, tail * 2);
                queue[tail++] = j;
            }
        }
        return Arrays.copyOf(out, n);
    }

    /**
     * Cells further than t from the hull: two breadth-first passes, first the air
     * reachable from the box border through air, then everything within t of that
     * or of the border, anything else being solid by definition.
     */
    public static long[] interior(Snapshot snap, IntPredicate air, int t) {
        Box b = snap.box;
        int w = b.width();
        int h = b.height();
        int d = b.depth();
        int n = (int) b.volume();
        // dist doubles as the visited mark: 0 means unreached, 1 outside air, and k greater than 1
        // means k - 1 steps from outside air or the border.
        int[] dist = new int[n];
        // Sized to the volume; every cell is queued at most once across both passes, so no growth
        // is needed.
        int[] queue = new int[n];
        int head = 0;
        int tail = 0;
        // Pass one: air reachable from the box border through air.
        for (int i = 0; i < n; i++) {
            int x = i % w;
            int z = (i / w) % d;
            int y = i / (w * d);
            boolean edge = x == 0 || z == 0 || y == 0 || x == w - 1 || z == d - 1 || y == h - 1;
            if (!edge) continue;
            int s = snap.get(b.minX() + x, b.minY() + y, b.minZ() + z);
            if (s >= 0 && air.test(s)) {
                dist[i] = 1;
                queue[tail++] = i;
            }
        }
        while (head < tail) {
            int i = queue[head++];
            int x = i % w;
            int z = (i / w) % d;
            int y = i / (w * d);
            for (int[] o : SIDES) {
                int nx = x + o[0];
                int ny = y + o[1];
                int nz = z + o[2];
                if (nx < 0 || ny < 0 || nz < 0 || nx >= w || ny >= h || nz >= d) continue;
                // Same layout as the decoding above: y slices of d rows of w cells.
                int j = (ny * d + nz) * w + nx;
                if (dist[j] != 0) continue;
                int s = snap.get(b.minX() + nx, b.minY() + ny, b.minZ() + nz);
                if (s >= 0 && air.test(s)) {
                    dist[j] = 1;
                    queue[tail++] = j;
                }
            }
        }
        // tail is left alone, so pass two replays the outside air already queued at dist 1,
        // followed by the non-air border cells seeded below at dist 2, as if they touched air just
        // past the box.
        head = 0;
        // Pass two: everything within t of an outside cell or the border.
        for (int i = 0; i < n; i++) {
            if (dist[i] != 0) continue;
            int x = i % w;
            int z = (i / w) % d;
            int y = i / (w * d);
            boolean edge = x == 0 || z == 0 || y == 0 || x == w - 1 || z == d - 1 || y == h - 1;
            if (edge) {
                dist[i] = 2;
                queue[tail++] = i;
            }
        }
        while (head < tail) {
            int i = queue[head++];
            if (dist[i] - 1 > t) continue; // cells past t spread no further
            int x = i % w;
            int z = (i / w) % d;
            int y = i / (w * d);
            for (int[] o : SIDES) {
                int nx = x + o[0];
                int ny = y + o[1];
                int nz = z + o[2];
                if (nx < 0 || ny < 0 || nz < 0 || nx >= w || ny >= h || nz >= d) continue;
                int j = (ny * d + nz) * w + nx;
                if (dist[j] != 0) continue;
                // With t = 1, a solid cell next to outside air gets dist 2 (depth 1, kept as hull
                // and spreading), the next gets 3 (depth 2, past t, so it stops spreading), and
                // anything further stays at 0.
                dist[j] = dist[i] + 1;
                queue[tail++] = j;
            }
        }
        long[] out = new long[64];
        int k = 0;
        for (int i = 0; i < n; i++) {
            // Reported cells are those never reached, enclosed air included, plus those reached at
            // depth greater than t.
            if (dist[i] != 0 && dist[i] - 1 <= t) continue;
            int x = b.minX() + i % w;
            int z = b.minZ() + (i / w) % d;
            int y = b.minY() + i / (w * d);
            if (k == out.length) out = Arrays.copyOf(out, k * 2);
            out[k++] = PointsSource.pack(x, y, z);
        }
        return Arrays.copyOf(out, k);
    }
}
