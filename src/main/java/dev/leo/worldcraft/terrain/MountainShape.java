/*
 * Computes a mountain as an elevation per footprint cell, then turns it into new column tops over
 * a HeightField. heights evaluates raw at every cell, scales the results so the tallest cell
 * reaches height, and applies the crater. plan adds the elevations to a base level and keeps only
 * columns lifted above their ground. peakList fixes the bumps from the seed, and raw combines them
 * with warping, edge falloff, ridges and roughness.
 */
package dev.leo.worldcraft.terrain;

import java.util.Random;

/**
 * A mountain: a main summit and scattered auxiliary peaks, a noise-warped outline, ridged noise
 * modulating the elevation, and a smoothstep edge bringing the flank to zero. An optional crater
 * caps the centre into a bowl.
 */
public record MountainShape(int radius, int height, int peaks, double roughness,
                            double ridges, double sharpness, double crater, long seed) {

    /** The computed mountain before stamping: resulting tops, the slope sheet, and the band. */
    public record Plan(int[] newTop, float[] slope, int base, int peak) {}

    /**
     * Elevation (in blocks) for every cell of a {@code width × depth} footprint with the centre at
     * {@code (cx0, cz0)}; 0 where nothing rises.
     */
    public double[] heights(int width, int depth, int cx0, int cz0) {
        double[] out = new double[width * depth];
        double[][] pk = peakList();
        Noise n = new Noise(seed);
        // Starts just above 0 so an all-zero footprint divides without error and stays 0.
        double max = 1e-9;
        for (int z = 0; z < depth; z++)
            for (int x = 0; x < width; x++) {
                double e = raw(n, pk, (x - cx0) / (double) radius, (z - cz0) / (double) radius);
                out[x + z * width] = e;
                max = Math.max(max, e);
            }
        for (int i = 0; i < out.length; i++) {
            double h = height * out[i] / max;
            if (crater > 0) {
                // Crater: cap the height inside the crater radius into a bowl.
                double u = ((i % width) - cx0) / (double) radius, v = ((i / width) - cz0) / (double) radius;
                double d = Math.sqrt(u * u + v * v);
                if (d < crater) {
                    // The cap runs from half height at the centre to full height at the crater
                    // rim; crater 0.3 at d 0.15 gives f 0.5 and a cap of 0.625 * height.
                    double f = d / crater, g = 1 - 0.5 * (1 - f * f);
                    h = Math.min(h, height * g);
                }
            }
            out[i] = h;
        }
        return out;
    }

    /**
     * Reshape the footprint: {@code newTop[i]} the mountain's top where it rises above the ground,
     * NONE elsewhere; the slope sheet is taken over the resulting surface.
     */
    public Plan plan(HeightField f, int cx, int cz, int base0, int maxY) {
        int ci = f.contains(cx, cz) ? f.index(cx, cz) : -1;
        // The base is the ground at the centre column when known, otherwise base0.
        int base = ci >= 0 && f.ground(ci) != HeightField.NONE ? f.ground(ci) : base0;
        double[] h = heights(f.width, f.depth, cx - f.x0, cz - f.z0);
        int[] top = new int[f.size()], surface = new int[f.size()];
        int peak = base;
        for (int i = 0; i < top.length; i++) {
            int g = f.ground(i);
            int t = base + (int) Math.round(h[i]);
            t = Math.min(t, maxY);
            // A hard-obstacle column is never raised.
            boolean grows = h[i] >= 0.5 && f.obstacle(i) != HeightField.HARD && (g == HeightField.NONE || t > g);
            top[i] = grows ? t : HeightField.NONE;
            // The slope sheet mixes new tops with the unchanged ground beside them, so flank
            // slopes are measured against their neighbours.
            surface[i] = grows ? t : g;
            if (grows) peak = Math.max(peak, t);
        }
        return new Plan(top, HeightField.slopes(surface, f.width, f.depth), base, peak);
    }

    double[][] peakList() {
        Random r = new Random(seed ^ 0x5DEECE66DL);
        // Each entry is {u, v, height, radius} in radius units, and at least one peak is always
        // kept.
        double[][] out = new double[Math.max(1, peaks)][];
        // Peak 0 is the main summit at the centre; the others scatter around it.
        out[0] = new double[]{0, 0, 1, 1};
        double a0 = r.nextDouble() * Math.PI * 2;
        for (int k = 1; k < out.length; k++) {
            // Auxiliary peaks sit at even angles with up to 0.45 radians of jitter. With one peak
            // the loop never runs, so the division by length - 1 is never reached.
            double a = a0 + k * (2 * Math.PI / (out.length - 1)) + (r.nextDouble() - 0.5) * 0.9;
            double d = 0.3 + r.nextDouble() * 0.3;
            out[k] = new double[]{Math.cos(a) * d, Math.sin(a) * d, 0.5 + r.nextDouble() * 0.3, 0.45 + r.nextDouble() * 0.2};
        }
        return out;
    }

    private double raw(Noise n, double[][] pk, double u, double v) {
        if (u * u + v * v > 2.2) return 0; // far outside the outline
        double wu = u + 0.22 * n.fbm(u * 1.7 + 3.1, v * 1.7, 3);
        double wv = v + 0.22 * n.fbm(u * 1.7 - 4.2, v * 1.7 - 5.3, 3);
        double d = Math.sqrt(wu * wu + wv * wv);
        if (d >= 1) return 0;
        double e = 0;
        for (double[] p : pk) {
            double du = wu - p[0], dv = wv - p[1];
            // s is the squared distance over the squared peak radius: a height-1 peak at distance
            // 0.5 gives s 0.25 and a bump of 0.5625.
            double s = (du * du + dv * dv) / (p[3] * p[3]);
            if (s < 1) e = Math.max(e, p[2] * (1 - s) * (1 - s)); // the highest peak bump wins
        }
        // The edge factor rises from 0 at the warped outline to 1 once the point is 0.3 inside it.
        double edge = smooth(Math.min(1, (1 - d) / 0.3));
        e *= edge;
        if (e <= 0) return 0;
        double r = n.derive(1).ridged(wu * 2.3 + 11, wv * 2.3 - 7, 5);
        e *= 1 + this.ridges * (0.75 * r - 0.5);
        e += this.roughness * 0.1 * Math.sqrt(e) * n.derive(2).fbm(u * 7, v * 7, 4);
        return Math.pow(Math.max(0, e), this.sharpness);
    }

    static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        // Clamped smoothstep: 0 at t ≤ 0, 1 at t ≥ 1, and 0.5 at t = 0.5.
        return t * t * (3 - 2 * t);
    }
}
