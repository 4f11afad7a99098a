/*
 * For each column of the box, computes a y interval centred on cy whose half-height shrinks as the
 * column moves away from (cx, cz). Columns caches the intervals and derives walls and faces from
 * them.
 */
package dev.leo.worldcraft.region;

/**
 * An ellipsoid around (cx, cy, cz); {@code sphere} only changes the reported kind.
 **/
public final class Ellipsoid extends Columns {
    public final int cx, cy, cz, rx, ry, rz;
    private final boolean sphere;

    public Ellipsoid(int cx, int cy, int cz, int rx, int ry, int rz, boolean sphere) {
        super(new Box(cx - rx, cy - ry, cz - rz, cx + rx, cy + ry, cz + rz));
        if (rx < 0 || ry < 0 || rz < 0) throw new IllegalArgumentException("negative radius");
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        this.rx = rx;
        this.ry = ry;
        this.rz = rz;
        this.sphere = sphere;
    }

    @Override
    protected int[] compute(int x, int z) {

        // The +.5 radii test block centres, so the shape is symmetric about the centre column.
        double ea = rx + 0.5, eb = ry + 0.5, ec = rz + 0.5, dx = x - cx, dz = z - cz;
        // q is what remains of the unit ellipse after the horizontal offset; a negative q puts the
        // column outside.
        double q = 1 - dx / ea * (dx / ea) - dz / ec * (dz / ec);
        if (q < 0) return null;

        // Half-height of the column, never past the box.
        int h = Math.min(ry, (int) Math.floor(eb * Math.sqrt(q)));
        return new int[]{cy - h, cy + h};
    }

    @Override
    public String kind() {
        return sphere ? "sphere" : "ellipsoid";
    }
}
