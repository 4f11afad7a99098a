/*
 * Lists the blocks of a straight segment between two block positions, both ends included. The
 * segment takes one step per block along its longest axis and rounds the other two, and each step
 * is thickened to a ball of radius r. Blocks come out packed by the caller's function and may
 * repeat where balls overlap; PointsSource removes the repeats.
 */
package dev.leo.worldcraft.region;

import java.util.Arrays;

/**
 * A 3-D line of blocks, optionally thick.
 */
public final class Line {
    private Line() {}

    /** Packs a block position, e.g. {@code PointsSource::pack}. */
    public interface Pack { long pack(int x, int y, int z); }

    /** The blocks of the segment, thickened by radius r; may hold duplicates. */
    public static long[] points(int x1, int y1, int z1, int x2, int y2, int z2, int r, Pack pack) {
        int dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        int n = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        long[] out = new long[(n + 1) * (2 * r + 1) * (2 * r + 1) * (2 * r + 1)];
        int k = 0;
        for (int i = 0; i <= n; i++) {
            // Step i of n; n 0 is a single block.
            double t = n == 0 ? 0 : (double) i / n;
            int x = x1 + (int) Math.round(dx * t), y = y1 + (int) Math.round(dy * t), z = z1 + (int) Math.round(dz * t);
            for (int ox = -r; ox <= r; ox++)
                for (int oy = -r; oy <= r; oy++)
                    for (int oz = -r; oz <= r; oz++)
                        // r + ½ as the ball's radius, as the shapes test block centres.
                        if (ox * ox + oy * oy + oz * oz <= r * r + r) out[k++] = pack.pack(x + ox, y + oy, z + oz);
        }
        return Arrays.copyOf(out, k);
    }
}
