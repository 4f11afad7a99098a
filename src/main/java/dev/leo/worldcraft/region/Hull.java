/*
 * Builds the convex hull of clicked blocks and answers the y interval it covers in each block
 * column. The hull is taken over the eight corners of every clicked block, so one point, a line or
 * a flat layer still gives a solid. Corners are doubled to odd integers relative to the first
 * point, which keeps every test exact in long arithmetic. The hull grows one corner at a time:
 * the faces a corner sees are removed and their horizon edges joined to it. Each face is kept as
 * a plane n·p <= d, and a column's interval is where the vertical line through its centre meets
 * all of them, boundary included.
 */
package dev.leo.worldcraft.region;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The convex hull of a set of blocks, as planes. The points are copied when it is built.
 */
public final class Hull {
    private final Box bounds;
    private final int ox, oy, oz;
    // {nx, ny, nz, d} per face, in doubled coordinates relative to (ox, oy, oz).
    private final List<long[]> planes = new ArrayList<>();

    private Hull(Box bounds, int[] origin) {
        this.bounds = bounds;
        ox = origin[0];
        oy = origin[1];
        oz = origin[2];
    }

    /**
     * @param points the clicked blocks as {x, y, z}, at least one. */
    public static Hull of(List<int[]> points) {
        int[] o = points.get(0).clone();
        int x0 = o[0], y0 = o[1], z0 = o[2], x1 = o[0], y1 = o[1], z1 = o[2];
        long[][] c = new long[points.size() * 8][];
        for (int i = 0; i < points.size(); i++) {
            int[] q = points.get(i);
            x0 = Math.min(x0, q[0]); y0 = Math.min(y0, q[1]); z0 = Math.min(z0, q[2]);
            x1 = Math.max(x1, q[0]); y1 = Math.max(y1, q[1]); z1 = Math.max(z1, q[2]);
            // Bits 0, 1 and 2 of k pick the -½ or +½ side on x, y and z.
            for (int k = 0; k < 8; k++)
                c[i * 8 + k] = new long[] {2L * (q[0] - o[0]) + (k & 1) * 2 - 1,
                        2L * (q[1] - o[1]) + (k >> 1 & 1) * 2 - 1, 2L * (q[2] - o[2]) + (k >> 2 & 1) * 2 - 1};
        }
        Hull h = new Hull(new Box(x0, y0, z0, x1, y1, z1), o);
        // Four corners of the first block span a tetrahedron; each face turns away from the fourth.
        int[] t = {0, 1, 2, 4};
        List<int[]> faces = new ArrayList<>();
        for (int k = 0; k < 4; k++) {
            int[] f = {t[(k + 1) % 4], t[(k + 2) % 4], t[(k + 3) % 4]};
            if (side(c, f, c[t[k]]) > 0) f = new int[] {f[1], f[0], f[2]};
            faces.add(f);
        }
        for (int i = 0; i < c.length; i++) {
            // The directed edges of the faces this corner sees; one whose reverse is missing lies
            // on the horizon, and keeps its direction in the new face.
            Set<Long> edges = new HashSet<>();
            List<int[]> keep = new ArrayList<>();
            for (int[] f : faces) {
                if (side(c, f, c[i]) <= 0) keep.add(f);
                else for (int e = 0; e < 3; e++) edges.add(edge(f[e], f[(e + 1) % 3]));
            }
            for (long e : edges)
                if (!edges.contains(edge((int) e, (int) (e >> 32)))) keep.add(new int[] {(int) (e >> 32), (int) e, i});
            faces = keep;
        }
        for (int[] f : faces) {
            long[] n = normal(c, f);
            h.planes.add(new long[] {n[0], n[1], n[2], n[0] * c[f[0]][0] + n[1] * c[f[0]][1] + n[2] * c[f[0]][2]});
        }
        return h;
    }

    private static long edge(int a, int b) {
        return (long) a << 32 | b;
    }

    private static long[] normal(long[][] c, int[] f) {
        long[] a = c[f[0]], b = c[f[1]], d = c[f[2]];
        long ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2], vx = d[0] - a[0], vy = d[1] - a[1], vz = d[2] - a[2];
        return new long[] {uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx};
    }

    /** Positive when p lies outside the face's plane. */
    private static long side(long[][] c, int[] f, long[] p) {
        long[] n = normal(c, f), a = c[f[0]];
        return n[0] * (p[0] - a[0]) + n[1] * (p[1] - a[1]) + n[2] * (p[2] - a[2]);
    }

    public Box bounds() {
        return bounds;
    }

    /** {lo, hi} of the blocks whose centres lie in the hull in this column, or null. */
    public int[] column(int x, int z) {
        long cx = 2L * (x - ox), cz = 2L * (z - oz), lo = Long.MIN_VALUE, hi = Long.MAX_VALUE;
        for (long[] p : planes) {
            // The plane leaves ny·y2 <= r, with y2 = 2·(y - oy) even.
            long r = p[3] - p[0] * cx - p[2] * cz;
            if (p[1] > 0) hi = Math.min(hi, Math.floorDiv(r, 2 * p[1]));
            else if (p[1] < 0) lo = Math.max(lo, -Math.floorDiv(-r, 2 * p[1]));
            else if (r < 0) return null;
        }
        return lo > hi ? null : new int[] {(int) (oy + lo), (int) (oy + hi)};
    }
}
