/*
 * Seeded 3-D noise for the formula functions perlin, ridgedmulti and voronoi, and for the cave
 * fields. at is gradient noise: every lattice corner gets one of twelve edge gradients from
 * BrushMath.hash01, so it crosses zero between corners and needs no table. perlin and ridged sum
 * octaves of it, voronoi measures the distance to the nearest feature point. The three take
 * formula arguments unchecked, so octaves are held to 1..MAX_OCTAVES; NaN or infinite input gives
 * NaN or a plain number, never an exception or an endless loop.
 */
package dev.leo.worldcraft.formula;

import dev.leo.worldcraft.tool.BrushMath;

/** 3-D noise fields from one seed; the same seed and point always give the same value. */
public final class Noise3 {
    /** The most octaves perlin and ridged sum, whatever the formula asks. */
    static final int MAX_OCTAVES = 16;

    private final long seed;

    public Noise3(long seed) {
        this.seed = seed;
    }

    /** Gradient noise in about [-1, 1]: 0 on every integer lattice point, smooth between. */
    public double at(double x, double y, double z) {
        // floor, rather than a cast, sends negative coordinates to the lower corner.
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double dx = x - x0, dy = y - y0, dz = z - z0;
        double fx = fade(dx), fy = fade(dy), fz = fade(dz);
        double v = 0;
        for (int i = 0; i < 8; i++) {
            int ix = i & 1, iy = (i >> 1) & 1, iz = (i >> 2) & 1;
            double w = (ix == 1 ? fx : 1 - fx) * (iy == 1 ? fy : 1 - fy) * (iz == 1 ? fz : 1 - fz);
            v += w * grad(x0 + ix, y0 + iy, z0 + iz, dx - ix, dy - iy, dz - iz);
        }
        return v;
    }

    /**
     * Fractal sum: each octave doubles the frequency and multiplies the weight by persistence;
     * the sum is divided by the total weight, so it stays in about [-1, 1].
     */
    public double perlin(double x, double y, double z, double frequency, int octaves,
            double persistence) {
        double sum = 0, total = 0, amp = 1, f = frequency;
        for (int o = 0; o < octaves(octaves); o++) {
            sum += amp * at(x * f, y * f, z * f);
            // The first weight is 1, so the total is never 0.
            total += Math.abs(amp);
            amp *= persistence;
            f *= 2;
        }
        return sum / total;
    }

    /** Ridged sum in [0, 1]: 1 along the zero lines of each octave, sharp crests. */
    public double ridged(double x, double y, double z, double frequency, int octaves) {
        double sum = 0, total = 0, amp = 1, f = frequency;
        for (int o = 0; o < octaves(octaves); o++) {
            double r = 1 - Math.abs(at(x * f, y * f, z * f));
            sum += amp * r * r;
            total += amp;
            amp *= 0.5;
            f *= 2;
        }
        return sum / total;
    }

    /**
     * Cell noise: the distance, in cells, from the point to the nearest feature point, one of
     * which sits at a hashed place in every unit cell. 0 on a feature point, rarely above 1.
     */
    public double voronoi(double x, double y, double z, double frequency) {
        x *= frequency;
        y *= frequency;
        z *= frequency;
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double best = Double.POSITIVE_INFINITY;
        // The nearest point always lies in this cell or one of its 26 neighbours.
        for (int cx = x0 - 1; cx <= x0 + 1; cx++)
            for (int cy = y0 - 1; cy <= y0 + 1; cy++)
                for (int cz = z0 - 1; cz <= z0 + 1; cz++) {
                    double px = cx + BrushMath.hash01(cx, cy, cz, seed) - x;
                    double py = cy + BrushMath.hash01(cx, cy, cz, seed + 1) - y;
                    double pz = cz + BrushMath.hash01(cx, cy, cz, seed + 2) - z;
                    // Math.min passes NaN on, so a NaN point gives NaN.
                    best = Math.min(best, px * px + py * py + pz * pz);
                }
        return Math.sqrt(best);
    }

    /** octaves from a formula: (int) of any double, held to 1..MAX_OCTAVES. */
    private static int octaves(int n) {
        return Math.max(1, Math.min(MAX_OCTAVES, n));
    }

    /** The dot product of the corner's gradient, one of the 12 cube edges, with the offset. */
    private double grad(int x, int y, int z, double dx, double dy, double dz) {
        int h = (int) (BrushMath.hash01(x, y, z, seed) * 16);
        double u = h < 8 ? dx : dy;
        double v = h < 4 ? dy : h == 12 || h == 14 ? dx : dz;
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }

    /** Quintic fade, 6t⁵−15t⁴+10t³: flat at both ends in slope and curvature. */
    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }
}
