/*
 * Selects the columns inside a polygon of x/z vertices and gives each the same y interval. A
 * column belongs to it when its centre passes the even-odd test or when it lies on the rasterised
 * outline, one column per step along each edge's longer axis. The outline keeps one- and
 * two-vertex, collinear and thin polygons whole, and puts the boundary inside. Columns caches the
 * intervals and derives walls and faces from them.
 */
package dev.leo.worldcraft.region;

import java.util.List;

/**
 * A polygonal prism: every column inside the polygon runs from minY to maxY.
 */
public final class Polygon extends Columns {
    private final int[] xs, zs;
    private final int minY, maxY;

    /**
     * @param xz the vertices as {x, z}, at least one. */
    public Polygon(List<int[]> xz, int yLo, int yHi) {
        super(box(xz, yLo, yHi));
        xs = xz.stream().mapToInt(p -> p[0]).toArray();
        zs = xz.stream().mapToInt(p -> p[1]).toArray();
        // Box.of has ordered the heights.
        minY = bounds.minY();
        maxY = bounds.maxY();
    }

    private static Box box(List<int[]> xz, int yLo, int yHi) {
        int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (int[] p : xz) {
            x0 = Math.min(x0, p[0]); z0 = Math.min(z0, p[1]);
            x1 = Math.max(x1, p[0]); z1 = Math.max(z1, p[1]);
        }
        return Box.of(x0, yLo, z0, x1, yHi, z1);
    }

    @Override
    protected int[] compute(int x, int z) {
        boolean inside = false;
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            int ax = xs[j], az = zs[j], bx = xs[i], bz = zs[i];
            boolean edge = Math.abs(bx - ax) >= Math.abs(bz - az) ? on(x, z, ax, az, bx, bz) : on(z, x, az, ax, bz, bx);
            if (edge) return new int[] {minY, maxY};
            // Even-odd: count the edges crossed by a ray from the centre toward +x.
            if ((az > z) != (bz > z) && x < ax + (double) (z - az) * (bx - ax) / (bz - az)) inside = !inside;
        }
        return inside ? new int[] {minY, maxY} : null;
    }

    /** Whether (a, b) is the raster column of the edge at step a, with a its longer axis. */
    private static boolean on(int a, int b, int a1, int b1, int a2, int b2) {
        if (a < Math.min(a1, a2) || a > Math.max(a1, a2)) return false;
        // A single-point edge has a1 equal to a2, and then b1 equal to b2 too.
        return b == b1 + (a1 == a2 ? 0 : Math.round((double) (a - a1) * (b2 - b1) / (a2 - a1)));
    }

    @Override
    public String kind() {
        return "poly";
    }
}
