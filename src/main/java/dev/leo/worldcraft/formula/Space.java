/*
 * Converts between world block coordinates and the coordinates a formula sees, using an origin
 * subtracted and a unit divided per axis. of builds the space for a mode from a region's bounds.
 * lx, ly and lz map world to local before evaluation, and wx, wy and wz invert that for
 * deformation results.
 */
package dev.leo.worldcraft.formula;

import dev.leo.worldcraft.region.Box;

import java.util.Locale;

/** The coordinate space a formula sees: origin (zx, zy, zz) and unit (ux, uy, uz) per axis. */
public record Space(Space.Mode mode, double zx, double zy, double zz, double ux, double uy, double uz) {
    /** How world coordinates are turned into formula coordinates. */
    public enum Mode {
        /** coordinates in [-1, 1] across the region */
        NORMAL,
        /** the world coordinates themselves */
        RAW,
        /** distance from the given origin */
        OFFSET,
        /** distance from the region centre */
        CENTER;

        public String flag() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** from is the origin used by OFFSET, in world coordinates. */
    public static Space of(Mode mode, Box box, int[] from) {
        // A centre can fall on a half block: x from 0 to 9 gives 4.5.
        double ccx = (box.minX() + box.maxX()) / 2.0;
        double ccy = (box.minY() + box.maxY()) / 2.0;
        double ccz = (box.minZ() + box.maxZ()) / 2.0;
        return switch (mode) {
            // Example: x from 0 to 10 gives centre 5 and unit 5, so x = 0 maps to -1 and x = 10
            // maps to 1.
            case NORMAL -> new Space(mode, ccx, ccy, ccz,
                    unit(box.maxX() - ccx), unit(box.maxY() - ccy), unit(box.maxZ() - ccz));
            case RAW -> new Space(mode, 0, 0, 0, 1, 1, 1);
            // Only OFFSET reads from, which must then hold at least three values.
            case OFFSET -> new Space(mode, from[0], from[1], from[2], 1, 1, 1);
            case CENTER -> new Space(mode, ccx, ccy, ccz, 1, 1, 1);
        };
    }

    /** A flat axis gets unit 1 instead of a division by zero. */
    private static double unit(double half) {
        return half == 0 ? 1 : half;
    }

    public double lx(double x) {
        return (x - zx) / ux;
    }
    public double ly(double y) {
        return (y - zy) / uy;
    }
    public double lz(double z) {
        return (z - zz) / uz;
    }

    /** A local coordinate back to a world block coordinate. */
    public int wx(double v) { return world(v * ux + zx); }
    public int wy(double v) { return world(v * uy + zy); }
    public int wz(double v) { return world(v * uz + zz); }

    /** A non-finite or out-of-range result gives Integer.MIN_VALUE. */
    private static int world(double w) {
        // Rounds halves upward: 2.5 gives 3 and -2.5 gives -2. NaN and infinities fail the
        // comparison and also give Integer.MIN_VALUE.
        return Math.abs(w) < 3.0e7 ? (int) Math.floor(w + 0.5) : Integer.MIN_VALUE;
    }
}
