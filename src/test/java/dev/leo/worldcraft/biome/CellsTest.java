/*
 * Checks Cells.of against a brute-force scan of each region's bounds. Every contained block maps
 * to its 4x4x4 cell, each cell must come back exactly once, and all cells of one chunk must form
 * one unbroken run. A box and a cylinder both go through the same loop, and Cells.center is then
 * checked on a cell that the box clips.
 */
package dev.leo.worldcraft.biome;

import dev.leo.worldcraft.edit.PointsSource;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Cylinder;
import dev.leo.worldcraft.region.Region;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class CellsTest {

    @Test
    void cellsAreTheTouchedOnesOnceEachGroupedByChunk() {
        // The cylinder's corner cells lie in its bounds but outside the circle, so they must be left out.
        for (Region r : List.of(new Box(-3, -1, 13, 18, 5, 20), new Cylinder(0, 0, 9, 9, 0, 0))) {
            Box b = r.bounds();
            Set<Long> want = new HashSet<>();
            for (int x = b.minX(); x <= b.maxX(); x++)
                for (int y = b.minY(); y <= b.maxY(); y++)
                    for (int z = b.minZ(); z <= b.maxZ(); z++)
                        if (r.contains(x, y, z)) want.add(PointsSource.pack(x & ~3, y & ~3, z & ~3));
            long[] cells = Cells.of(r);
            Set<Long> got = new HashSet<>(), chunks = new HashSet<>();
            // Long.MIN_VALUE marks that no chunk has been seen yet.
            long chunk = Long.MIN_VALUE;
            for (long c : cells) {
                got.add(c);
                // Chunk x goes in the high 32 bits and chunk z in the low 32; the mask stops a
                // negative z from filling the high bits. Block x -4 gives chunk -1.
                long k = (long) (PointsSource.unpackX(c) >> 4) << 32 | (PointsSource.unpackZ(c) >> 4) & 0xFFFFFFFFL;
                // A chunk key comes back only as part of one unbroken run.
                if (k != chunk) assertTrue(chunks.add(k));
                chunk = k;
            }
            assertEquals(want, got);
            assertEquals(want.size(), cells.length);
        }
        // The cell at -4 -4 12 spans -4..-1, -4..-1 and 12..15. Clipped to the box it spans
        // -3..-1, -1..-1 and 13..15, whose middles are -2, -1 and 14.
        assertArrayEquals(new int[]{-2, -1, 14}, Cells.center(-4, -4, 12, new Box(-3, -1, 13, 18, 5, 20)));
    }
}
