/*
 * Selects the face-connected region of blocks accepted by a predicate, starting from one cell and
 * staying inside the snapshot box. A BitSet over the box volume records every cell already tested,
 * and an ArrayDeque drives a breadth-first walk. Visited cells are packed with PointSet.pack into
 * a growing array, and a PointSet is built from the trimmed result.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.PointSet;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.BitSet;
import java.util.function.IntPredicate;

/** Select-by-similar: a connected region of one material. */
public final class Magic {
    private Magic() {}

    /** Face-connected region of `same` blocks around (x,y,z), inside the snapshot box. */
    public static PointSet flood(
            Snapshot snap,
            int x,
            int y,
            int z,
            IntPredicate same) {
        Box b = snap.box;
        // Returns null rather than an empty set when the start is outside the box or not accepted.
        if (!b.contains(x, y, z) || !same.test(snap.get(x, y, z))) return null;
        int w = b.width(), h = b.height(), d = b.depth();
        BitSet seen = new BitSet((int) b.volume());
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        long[] out = new long[64];
        int n = 0;
        queue.add(new int[] {x, y, z});
        seen.set(snap.index(x, y, z));
        int[][] dirs = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        while (!queue.isEmpty()) {
            int[] p = queue.poll();
            if (n == out.length) out = Arrays.copyOf(out, n * 2);
            out[n++] = PointSet.pack(p[0], p[1], p[2]);
            for (int[] dd : dirs) {
                int nx = p[0] + dd[0], ny = p[1] + dd[1], nz = p[2] + dd[2];
                // Same test as b.contains, written out against the box extents.
                if (nx < b.minX()
                        || ny < b.minY()
                        || nz < b.minZ()
                        || nx >= b.minX() + w
                        || ny >= b.minY() + h
                        || nz >= b.minZ() + d) continue;
                int i = snap.index(nx, ny, nz);
                if (seen.get(i)) continue;
                // Failing neighbours are also marked, so each cell is tested by `same` at most
                // once.
                seen.set(i);
                if (same.test(snap.get(nx, ny, nz))) queue.add(new int[] {nx, ny, nz});
            }
        }
        return new PointSet(Arrays.copyOf(out, n));
    }
}
