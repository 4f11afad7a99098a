/*
 * Builds heightmaps for generated spheres or ellipsoids, cylinders, square pyramids and cones: one
 * inclusive y interval per column over a grid covering the shape's x/z bounds, stored in flat
 * arrays indexed x + z*width. The factories size the grid with around and fill each column with
 * set. hollow derives a new Solid with the same outer intervals plus an inner hole per column,
 * eroded from its neighbours. The reading methods treat hi < lo as an empty column and innerHi <
 * innerLo as no hole, and estimate gives a rough block count before any grid is built.
 */
package dev.leo.worldcraft.region;

import java.util.Arrays;

/**
 * A 2D heightmap standing in for a shape: an inclusive y-interval per (x,z)
 * column over the shape's x/z bounding box, with an optional inner hole per
 * column.
 */
public final class Solid {

    /**
     * x0/z0 is the grid's low corner; width counts x columns and depth counts z columns.
     */
    public final int x0, z0, width, depth;
    final int[] lo, hi;       // hi < lo marks an empty column
    final int[] innerLo, innerHi; // innerHi < innerLo: no hole

    private Solid(int x0, int z0, int width, int depth) {
        // Computed as a long so a huge width times depth cannot wrap before the limit is checked.
        long n = (long) width * depth;
        if (n > 50_000_000)
            throw new IllegalArgumentException("too big");
        this.x0 = x0;
        this.z0 = z0;
        this.width = width;
        this.depth = depth;
        this.lo = new int[(int) n];
        this.hi = new int[(int) n];
        this.innerLo = new int[(int) n];
        this.innerHi = new int[(int) n];
        // With lo and innerLo at 1 while hi and innerHi stay 0, every column starts empty and
        // without a hole.
        Arrays.fill(lo, 1);
        Arrays.fill(innerLo, 1);
    }

    private static Solid around(int cx, int cz, int rx, int rz) {
        // An odd-sized grid centred on the shape: radius 2 gives 5 columns starting at cx-2.
        return new Solid(cx - rx, cz - rz, 2 * rx + 1, 2 * rz + 1);
    }

    public static Solid sphere(int cx, int cy, int cz, int a, int b, int c) {
        Solid s = around(cx, cz, a, c);
        // Half-block padding: with a=b=c=2, at dx=2, dz=0, q = 1 - 0.64 = 0.36 and h =
        // floor(2.5·0.6) = 1, so that column spans cy-1 to cy+1.
        double ea = a + 0.5, eb = b + 0.5, ec = c + 0.5;
        for (int dz = -c; dz <= c; dz++)
            for (int dx = -a; dx <= a; dx++) {
                double q = 1 - (dx / ea) * (dx / ea) - (dz / ec) * (dz / ec);
                if (q < 0) continue;
                int h = (int) Math.floor(eb * Math.sqrt(q));
                h = Math.min(h, b); // never beyond the vertical radius
                s.set(cx + dx, cz + dz, cy - h, cy + h);
            }
        return s;
    }

    public static Solid cylinder(int cx, int y, int cz, int a, int c, int h) {
        Solid s = around(cx, cz, a, c);
        int[] ys = span(y, h);
        double ea = a + 0.5, ec = c + 0.5;
        for (int dz = -c; dz <= c; dz++)
            for (int dx = -a; dx <= a; dx++) {
                // The ellipse test uses the same padding; columns outside it stay empty.
                if (dx / ea * (dx / ea) + dz / ec * (dz / ec) > 1) continue;
                s.set(cx + dx, cz + dz, ys[0], ys[1]);
            }
        return s;
    }

    public static Solid pyramid(int cx, int y, int cz, int size) {
        // Size 3 gives r=2: the centre column spans y to y+2, the next ring y to y+1 and the outer
        // ring only y; size 0 or 1 gives one block.
        int r = Math.max(0, size - 1);
        Solid s = around(cx, cz, r, r);
        for (int dz = -r; dz <= r; dz++)
            for (int dx = -r; dx <= r; dx++) {
                int d = Math.max(Math.abs(dx), Math.abs(dz));
                s.set(cx + dx, cz + dz, y, y + (r - d));
            }
        return s;
    }

    /** A cone of radius r rising |h| blocks from y (downward for negative h), tallest at the centre. */
    public static Solid cone(int cx, int y, int cz, int r, int h) {
        Solid s = around(cx, cz, r, r);
        int len = Math.max(1, Math.abs(h));
        double er = r + 0.5;
        for (int dz = -r; dz <= r; dz++)
            for (int dx = -r; dx <= r; dx++) {
                double d = Math.hypot(dx, dz);
                if (d > er) continue;
                // With r=2 and h=3, the centre is 3 tall, while distance 2 gives floor(3·0.2) = 0,
                // raised to 1; the epsilon keeps an exact product from rounding down.
                int tall = Math.max(1, (int) Math.floor(len * (1 - d / er) + 1e-9));
                tall = Math.min(tall, len); // never beyond the full height
                if (h >= 0) s.set(cx + dx, cz + dz, y, y + tall - 1);
                else s.set(cx + dx, cz + dz, y - tall + 1, y);
            }
        return s;
    }

    /** Inclusive y interval of length |h| (at least 1) from y, downward for negative h. */
    static int[] span(int y, int h) {
        int len = Math.max(1, Math.abs(h));
        // y=10, h=-3 gives 8 to 10; h=0 gives the single block 10 to 10.
        return h >= 0 ? new int[] {y, y + len - 1} : new int[] {y - len + 1, y};
    }

    /**
     * Opens an inner hole t layers (at least 1) in from the surface: from the sides
     * through the neighbouring columns, and also from the top and bottom unless
     * sides is set.
     */
    public Solid hollow(int t, boolean sides) {
        int n = lo.length;
        int[] a = lo.clone(), b = hi.clone();
        // Each pass narrows every column's hole to what its four neighbours also cover, trimmed
        // one block top and bottom unless sides is set; a column at the grid's edge gets no hole.
        // A 0..9 column whose neighbours also span 0..9 gets hole 1..8 after one pass.
        for (int k = 0; k < Math.max(1, t); k++) {
            int[] na = new int[n], nb = new int[n];
            for (int i = 0; i < n; i++) {
                int c0 = a[i], h = b[i];
                // An empty column keeps an empty interval, which in later passes narrows each
                // neighbour's hole to nothing.
                if (h < c0) {
                    na[i] = 1;
                    nb[i] = 0;
                    continue;
                }
                if (!sides) {
                    c0++;
                    h--;
                }
                int x = i % width, z = i / width;
                int[][] nbrs = {{x + 1, z}, {x - 1, z}, {x, z + 1}, {x, z - 1}};
                for (int[] nb2 : nbrs) {
                    if (nb2[0] < 0 || nb2[1] < 0 || nb2[0] >= width || nb2[1] >= depth) {
                        h = c0 - 1;
                        break;
                    }
                    int j = nb2[0] + nb2[1] * width;
                    c0 = Math.max(c0, a[j]);
                    h = Math.min(h, b[j]);
                }
                na[i] = c0;
                nb[i] = h;
            }
            a = na;
            b = nb;
        }
        // Only the hole is opened; the outer faces keep what they had.
        Solid out = new Solid(x0, z0, width, depth);
        System.arraycopy(lo, 0, out.lo, 0, n);
        System.arraycopy(hi, 0, out.hi, 0, n);
        System.arraycopy(a, 0, out.innerLo, 0, n);
        System.arraycopy(b, 0, out.innerHi, 0, n);
        return out;
    }

    private void set(int x, int z, int a, int b) {
        // Row-major indexing: in a width-5 grid, index 7 is x0+2, z0+1.
        int i = (x - x0) + (z - z0) * width;
        lo[i] = a;
        hi[i] = b;
    }

    public int size() {
        return lo.length;
    }

    public int x(int i) {
        return x0 + i % width;
    }

    public int z(int i) {
        return z0 + i / width;
    }

    public int index(int x, int z) {
        return (x - x0) + (z - z0) * width;
    }

    public int lo(int i) {
        return lo[i];
    }

    public int hi(int i) {
        return hi[i];
    }

    /** Whether y lies in the column's interval but outside its hole. */
    public boolean contains(int i, int y) {
        if (y < lo[i] || y > hi[i]) return false;
        // An inverted inner interval means the column has no hole.
        return innerHi[i] < innerLo[i] || y < innerLo[i] || y > innerHi[i];
    }

    public boolean contains(int x, int y, int z) {
        int rx = x - x0, rz = z - z0;
        // Points outside the grid lie outside the shape.
        if (rx < 0 || rz < 0 || rx >= width || rz >= depth) return false;
        return contains(rx + rz * width, y);
    }

    /** First y at or above the given one that is neither below the column nor in its hole. */
    public int nextY(int i, int y) {
        if (y < lo[i]) y = lo[i];
        // The result can exceed hi(i) when the hole reaches the column's top.
        if (innerHi[i] >= innerLo[i] && y >= innerLo[i] && y <= innerHi[i]) y = innerHi[i] + 1;
        return y;
    }

    public long volume() {
        long v = 0;
        for (int i = 0; i < lo.length; i++) {
            if (hi[i] < lo[i]) continue;
            v += hi[i] - lo[i] + 1;
            // The hole is clipped to the column: 0..9 with hole 1..8 counts 10 - 8 = 2 blocks.
            int a = Math.max(lo[i], innerLo[i]), b = Math.min(hi[i], innerHi[i]);
            if (b >= a) v -= b - a + 1;
        }
        return v;
    }

    /** Tight bounds of the filled columns. */
    public Box bounds() {
        // Only the outer intervals count, so holes never shrink the bounds; null when every column
        // is empty.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE,
                maxZ = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < lo.length; i++) {
            if (hi[i] < lo[i]) continue;
            minX = Math.min(minX, x(i));
            maxX = Math.max(maxX, x(i));
            minZ = Math.min(minZ, z(i));
            maxZ = Math.max(maxZ, z(i));
            minY = Math.min(minY, lo[i]);
            maxY = Math.max(maxY, hi[i]);
        }
        return minX > maxX ? null : new Box(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** An estimated block count of a shape before it is built. */
    public static double estimate(String kind, int a, int b, int c, int h) {
        // Continuous volumes with the builders' half-block padding; for a pyramid, a=3 gives
        // 25·3/3 + 9 = 34.
        double ea = a + 0.5, eb = b + 0.5, ec = c + 0.5;
        int len = Math.max(1, Math.abs(h));
        return switch (kind) {
            case "sphere" -> 4.0 / 3.0 * Math.PI * ea * eb * ec;
            case "cone" -> Math.PI * ea * ea * len / 3;
            case "cyl" -> Math.PI * ea * ec * len;
            case "pyramid" -> {
                double s = Math.max(1, a);
                yield (2 * s - 1) * (2 * s - 1) * s / 3 + s * s;
            }
            default -> throw new IllegalArgumentException(kind);
        };
    }
}
