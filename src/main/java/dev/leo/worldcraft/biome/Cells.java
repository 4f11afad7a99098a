/*
 * Lists the 4x4x4 biome cells a region touches, each as its corner packed with PointsSource.pack,
 * grouped chunk by chunk in ChunkOrder.chunks order, then by cell column, then up in y. A cell is
 * kept when one of its blocks is in the region, tested through span and contains, so a shaped
 * selection leaves out the cells of its bounding box it never reaches. center picks the block a
 * cell is sampled at, kept inside a box.
 */
package dev.leo.worldcraft.biome;

import dev.leo.worldcraft.edit.PointsSource;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.ChunkOrder;
import dev.leo.worldcraft.region.Region;

import java.util.Arrays;

/** The biome cells of a region; a cell is four blocks to a side and named by its corner. */
public final class Cells {

    private Cells() {}

    /** Every cell with at least one block in the region, each once, grouped by chunk. */
    public static long[] of(Region region) {
        Box b = region.bounds();
        // & ~3 floors to a multiple of four for negatives too: -1 gives -4.
        int y0 = b.minY() & ~3;
        boolean[] hit = new boolean[((b.maxY() & ~3) - y0 >> 2) + 1];
        long[] out = new long[64];
        int n = 0;
        for (long c : ChunkOrder.chunks(b)) {
            // Four divides sixteen, so every cell lies in one chunk and is visited once.
            int bx = ChunkOrder.chunkX(c) << 4, bz = ChunkOrder.chunkZ(c) << 4;
            for (int cx = Math.max(b.minX(), bx) & ~3; cx <= Math.min(b.maxX(), bx + 15); cx += 4)
                for (int cz = Math.max(b.minZ(), bz) & ~3; cz <= Math.min(b.maxZ(), bz + 15); cz += 4) {
                    Arrays.fill(hit, false);
                    for (int x = Math.max(cx, b.minX()); x <= Math.min(cx + 3, b.maxX()); x++)
                        for (int z = Math.max(cz, b.minZ()); z <= Math.min(cz + 3, b.maxZ()); z++) {
                            int[] s = region.span(x, z);
                            if (s == null) continue;
                            // A span may have gaps, so a cell counts only once one of its own
                            // ys is really in the region.
                            for (int y = s[0]; y <= s[1]; y = (y & ~3) + 4) {
                                int k = (y & ~3) - y0 >> 2;
                                if (hit[k]) continue;
                                for (int t = y; t <= Math.min(s[1], (y & ~3) + 3) && !hit[k]; t++) hit[k] = region.contains(x, t, z);
                            }
                        }
                    for (int k = 0; k < hit.length; k++) {
                        if (!hit[k]) continue;
                        if (n == out.length) out = Arrays.copyOf(out, n * 2);
                        out[n++] = PointsSource.pack(cx, y0 + (k << 2), cz);
                    }
                }
        }
        return Arrays.copyOf(out, n);
    }

    /**
     * The cell's middle block, corner + 2 on each axis, moved into {@code box} where the cell
     * sticks out of it.
     */
    public static int[] center(int x, int y, int z, Box box) {
        return new int[]{Math.clamp(x + 2, box.minX(), box.maxX()), Math.clamp(y + 2, box.minY(), box.maxY()),
                Math.clamp(z + 2, box.minZ(), box.maxZ())};
    }
}
