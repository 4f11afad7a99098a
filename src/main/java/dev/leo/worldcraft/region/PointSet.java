/*
 * The magic selection: an explicit set of blocks, kept as a sorted array of positions packed with
 * PointsSource.pack. Sorting the packed values groups each column's blocks together in ascending
 * y, so a column is found by one binary search and contains by another. Walls and faces test a
 * block's neighbours in the set: walls the four horizontal ones, faces all six. clampY and union
 * build new sets, so a set handed to an edit never changes.
 */
package dev.leo.worldcraft.region;

import dev.leo.worldcraft.edit.PointsSource;

import java.util.Arrays;

/**
 * A set of single blocks, as selected by magic (select-by-similar).
 */
public final class PointSet implements Region {
    // Sorted and distinct; the y field is the lowest 12 bits, so a column's blocks are adjacent.
    private final long[] keys;
    private final Box bounds;

    public PointSet(long[] packed) {
        long[] k = packed.clone();
        Arrays.sort(k);
        int n = 0;
        // Keeps a key only when it differs from the one before, as PointsSource does.
        for (int j = 0; j < k.length; j++) if (j == 0 || k[j] != k[j - 1]) k[n++] = k[j];
        keys = Arrays.copyOf(k, n);
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (long p : keys) {
            x0 = Math.min(x0, x(p)); y0 = Math.min(y0, y(p)); z0 = Math.min(z0, z(p));
            x1 = Math.max(x1, x(p)); y1 = Math.max(y1, y(p)); z1 = Math.max(z1, z(p));
        }
        bounds = new Box(x0, y0, z0, x1, y1, z1);
    }

    public static long pack(int x, int y, int z) {
        return PointsSource.pack(x, y, z);
    }

    public static int x(long p) { return PointsSource.unpackX(p); }
    public static int y(long p) { return PointsSource.unpackY(p); }
    public static int z(long p) { return PointsSource.unpackZ(p); }

    /** A copy of the packed positions, free for the caller to change. */
    public long[] packed() {
        return keys.clone();
    }

    public PointSet union(PointSet other) {
        long[] all = Arrays.copyOf(keys, keys.length + other.keys.length);
        System.arraycopy(other.keys, 0, all, keys.length, other.keys.length);
        return new PointSet(all);
    }

    @Override
    public Box bounds() {
        return bounds;
    }

    @Override
    public String kind() {
        return "magic";
    }

    @Override
    public long volume() {
        return keys.length;
    }

    @Override
    public boolean contains(int x, int y, int z) {
        // The bounds test first keeps coordinates that the packing would wrap from matching.
        return bounds.contains(x, y, z) && Arrays.binarySearch(keys, pack(x, y, z)) >= 0;
    }

    /** The index range {from, to} of the column's keys; empty when from equals to. */
    private int[] column(int x, int z) {
        if (x < bounds.minX() || x > bounds.maxX() || z < bounds.minZ() || z > bounds.maxZ()) return new int[2];
        // The key with the lowest y of the column; y is packed as y + 2048 in the low 12 bits.
        long first = pack(x, -2048, z);
        int i = Arrays.binarySearch(keys, first);
        if (i < 0) i = -i - 1;
        int j = i;
        while (j < keys.length && keys[j] >> 12 == first >> 12) j++;
        return new int[] {i, j};
    }

    @Override
    public int[] span(int x, int z) {
        int[] c = column(x, z);
        return c[0] == c[1] ? null : new int[] {y(keys[c[0]]), y(keys[c[1] - 1])};
    }

    /** A block with a missing horizontal neighbour, or for faces also a missing one above or below. */
    private boolean surface(int x, int y, int z, Shape shape) {
        return !contains(x + 1, y, z) || !contains(x - 1, y, z) || !contains(x, y, z + 1) || !contains(x, y, z - 1)
                || shape == Shape.FACES && (!contains(x, y + 1, z) || !contains(x, y - 1, z));
    }

    @Override
    public int[] ys(int x, int z, Shape shape) {
        int[] c = column(x, z);
        int[] out = new int[c[1] - c[0]];
        int n = 0;
        for (int i = c[0]; i < c[1]; i++) {
            int y = y(keys[i]);
            if (shape == Shape.FILL || surface(x, y, z, shape)) out[n++] = y;
        }
        return Arrays.copyOf(out, n);
    }

    @Override
    public long count(Shape shape) {
        if (shape == Shape.FILL) return keys.length;
        long n = 0;
        for (long p : keys) if (surface(x(p), y(p), z(p), shape)) n++;
        return n;
    }

    @Override
    public Region clampY(int min, int maxInclusive) {
        if (min <= bounds.minY() && maxInclusive >= bounds.maxY()) return this;
        long[] k = Arrays.stream(keys).filter(p -> y(p) >= min && y(p) <= maxInclusive).toArray();
        return k.length == 0 ? null : new PointSet(k);
    }
}
