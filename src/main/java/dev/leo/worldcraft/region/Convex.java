/*
 * A region shaped as the convex hull of given points. Hull supplies the bounding box and a y
 * interval for each column, and Columns caches those intervals and answers all queries.
 */
package dev.leo.worldcraft.region;

import java.util.List;

/**
 * The convex hull of a point set, one y-range per column. A cavity inside the points is solid. */
public final class Convex extends Columns {

    public final Hull hull;

    /**
     * @param points the points to enclose. */
    public Convex(List<int[]> points) {
        this(Hull.of(points));
    }

    private Convex(Hull hull) {
        super(hull.bounds());
        this.hull = hull;
    }

    @Override
    protected int[] compute(int x, int z) {
        int[] c = hull.column(x, z);
        if (c == null) return null;
        // Clamping to the bounds' Y keeps every cached interval inside the box the table was sized
        // from.
        int a = Math.max(c[0], bounds.minY()), b = Math.min(c[1], bounds.maxY());
        return b < a ? null : new int[]{a, b};
    }

    @Override
    public String kind() {
        return "convex";
    }
}
