/*
 * Selects the columns whose block centres fall inside the ellipse around (cx, cz) and gives each
 * the same y interval. Columns caches those intervals, so walls and faces come from the shared
 * neighbour test.
 */
package dev.leo.worldcraft.region;

/**
 * An elliptic cylinder: every column inside the ellipse runs the full height from minY to maxY.
 **/
public final class Cylinder extends Columns {

    // The ellipse radii are rx+0.5 and rz+0.5, tested at block centres.
    public final int cx, cz, rx, rz, minY, maxY;

    public Cylinder(int cx, int cz, int rx, int rz, int minY, int maxY) {
        // Box.of accepts the heights in either order, and the minY and maxY fields are ordered the
        // same way.
        super(Box.of(cx - rx, minY, cz - rz, cx + rx, maxY, cz + rz));
        if (rx < 0 || rz < 0) throw new IllegalArgumentException("negative radius");
        this.cx = cx;
        this.cz = cz;
        this.rx = rx;
        this.rz = rz;
        this.minY = Math.min(minY, maxY);
        this.maxY = Math.max(minY, maxY);
    }

    @Override
    protected int[] compute(int x, int z) {
        double ea = rx + 0.5, ec = rz + 0.5, dx = x - cx, dz = z - cz;
        // Example with rx 2 and rz 1: dx 2, dz 1 gives 0.64 + 0.44 > 1, so that corner column is
        // excluded.
        return dx / ea * (dx / ea) + dz / ec * (dz / ec) > 1.0 ? null : new int[]{minY, maxY};
    }

    @Override
    public String kind() {
        return "cyl";
    }
}
