/*
 * Computes one brush stamp over a HeightField window and only returns arrays, never writing
 * anything itself. apply first selects the cells that lie inside the circle, have ground, have no
 * obstacle and pass the surface mask, and gives each a falloff weight and a core weight. It then
 * applies the mode's height rule: a Gaussian blur, repeated relaxation passes, a scaled offset, a
 * pull toward a target height, or a seeded random pick. Results are clamped to the build window,
 * and changes that end up equal to the old ground are dropped. margin tells callers how wide a
 * window to load; smoothArea is a separate 3x3 smoother for a whole box.
 */
package dev.leo.worldcraft.terrain;

import dev.leo.worldcraft.region.Box;

import java.util.Arrays;
import java.util.function.IntPredicate;

/**
 * Applies one brush stamp to a {@link HeightField}: returns each affected cell's new ground,
 * leaving everything else untouched.
 */
public final class Brush {
    private Brush() {
    }

    /** New ground per cell (HeightField order), {@link Integer#MIN_VALUE} = unchanged; plus the ground band touched. */
    public record Result(int[] newTop, int base, int span) {
    }

    /** Horizontal margin needed around the brush AABB so smoothing/erosion neighbours are loaded. */
    public static int margin(BrushSettings.Mode mode, int radius) {
        return switch (mode) {
            // This matches the blur kernel reach of ceil(2*sigma) cells; for example, radius 10
            // gives sigma 4 and margin 9.
            case SMOOTH -> (int) Math.ceil(2 * sigma(radius)) + 1;
            case ERODE -> 2;
            default -> 0;
        };
    }

    private static double sigma(int radius) {
        // Small brushes never blur below sigma 1; for example, radius 2 gives 0.8, which is raised
        // to 1.
        return Math.max(1.0, radius / 2.5);
    }

    public static Result apply(BrushSettings b, HeightField f, int cx, int cz, int centerY,
                               IntPredicate surfaceAllowed, long seed) {
        int n = f.size();
        int[] out = new int[n];
        Arrays.fill(out, Integer.MIN_VALUE);
        boolean[] in = new boolean[n];
        double[] fall = new double[n];
        double[] core = new double[n];
        int r = b.radius();
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            // Dividing by r+0.5 keeps a cell exactly r blocks away inside the brush; for example,
            // r=5 and offset 5 give d=0.91.
            double d = Math.hypot(f.x(i) - cx, f.z(i) - cz) / (r + 0.5);
            if (d >= 1.0 || f.ground(i) == HeightField.NONE || f.obstacle(i) != HeightField.CLEAR) {
                continue; // outside the brush, no ground, or blocked
            }
            if (surfaceAllowed != null && !surfaceAllowed.test(f.surface(i))) {
                continue; // outside the user's mask
            }
            in[i] = true;
            // For example, d=0.5 gives (0.75)^2 = 0.5625, and the value reaches 0 at d=1.
            fall[i] = (1 - d * d) * (1 - d * d);           // smooth edge falloff: never a cliff ring
            core[i] = MountainShape.smooth((1 - d) / 0.6); // firm core, soft outer rim
            // lo and hi track the ground band of brushed cells only.
            lo = Math.min(lo, f.ground(i));
            hi = Math.max(hi, f.ground(i));
        }
        double s = b.strength();
        // ci is -1 when the brush centre lies outside the field; FLATTEN then falls back to
        // centerY.
        int ci = f.contains(cx, cz) ? f.index(cx, cz) : -1;

        switch (b.mode()) {
            case SMOOTH -> {
                double[] blur = blur(f, sigma(r));
                // Strength 0.8 or more blends the core fully to the blurred height; for example,
                // s=0.5 gives k=0.625.
                double k = Math.min(1.0, s * 1.25);
                for (int i = 0; i < n; i++) {
                    if (in[i]) {
                        out[i] = (int) Math.round(f.ground(i) + (blur[i] - f.ground(i)) * k * core[i]);
                    }
                }
            }
            case ERODE -> {
                double[] h = new double[n];
                for (int i = 0; i < n; i++) {
                    // Cells without ground become NaN, but they are never marked in, so erodePass
                    // never reads them.
                    h[i] = f.ground(i) == HeightField.NONE ? Double.NaN : f.ground(i);
                }
                // For example, s=0.5 gives 6 passes and s=1 gives 10.
                int passes = 2 + (int) Math.round(s * 8);
                for (int p = 0; p < passes; p++) {
                    erodePass(f, h, in, fall);
                }
                for (int i = 0; i < n; i++) {
                    if (in[i]) {
                        out[i] = (int) Math.round(h[i]);
                    }
                }
            }
            case RAISE, LOWER -> {
                // This is the peak offset at the centre and is at least one block; for example,
                // s=0.5 and r=5 give round(1.5)=2. fall then scales it down toward the rim.
                double amount = Math.max(1, Math.round(s * r * 0.6)) * (b.mode() == BrushSettings.Mode.RAISE ? 1 : -1);
                for (int i = 0; i < n; i++) {
                    if (in[i]) {
                        out[i] = f.ground(i) + (int) Math.round(amount * fall[i]);
                    }
                }
            }
            case FLATTEN -> {
                // The target is the current ground under the brush centre, or centerY when the
                // centre is outside the field or has no ground.
                int target = ci >= 0 && f.ground(ci) != HeightField.NONE ? f.ground(ci) : centerY;
                for (int i = 0; i < n; i++) {
                    if (in[i]) {
                        // With s=1 and a core weight of 1, the cell lands exactly on the target.
                        out[i] = (int) Math.round(f.ground(i) + (target - f.ground(i)) * s * core[i]);
                    }
                }
            }
            case PAINT -> {
                // marks cells at their current height: only the surface material changes, the shape never does
                for (int i = 0; i < n; i++) {
                    // Full strength paints every brushed cell. Otherwise a cell is picked when its
                    // position-and-seed hash is below s*(0.5+0.5*core), so the pick is denser
                    // toward the core.
                    if (in[i] && (s >= 0.999 || Noise.hash01(f.x(i), f.z(i), seed) < s * (0.5 + 0.5 * core[i]))) {
                        out[i] = f.ground(i);
                    }
                }
            }
            default -> {
            }
        }
        // PAINT is excluded because its cells deliberately keep their current height and would
        // otherwise be dropped here as unchanged.
        if (b.mode() != BrushSettings.Mode.PAINT) {
            // clamp inside the build window; clamping can erase a change at the band edges
            for (int i = 0; i < n; i++) {
                if (out[i] != Integer.MIN_VALUE) {
                    // The allowed range is bottom+1 through top.
                    out[i] = Math.max(f.bottom + 1, Math.min(f.top, out[i]));
                    if (out[i] == f.ground(i)) {
                        out[i] = Integer.MIN_VALUE;
                    }
                }
            }
        }
        // lo > hi only when no cell was brushed.
        if (lo > hi) {
            lo = hi = centerY; // no cell in reach; fall back to the centre height
        }
        return new Result(out, lo, Math.max(1, hi - lo));
    }

    /**
     * Weighted 3x3 smooth of the ground heights, repeated {@code passes} times. Unusable cells
     * neither spread nor move; only cells inside the inner box are returned as changed.
     */
    public static int[] smoothArea(HeightField f, Box inner, int passes) {
        int n = f.size();
        double[] h = new double[n];
        for (int i = 0; i < n; i++) {
            h[i] = f.ground(i);
        }
        // The outer product gives weight 4 to the centre, 2 to edge neighbours and 1 to corners.
        // Missing neighbours are skipped, and the sum is renormalised by ws.
        int[] k = {1, 2, 1};
        for (int p = 0; p < passes; p++) {
            // next starts as a copy, so unusable cells keep their height, and reads come only from
            // h, so each pass updates all cells at once.
            double[] next = h.clone();
            for (int i = 0; i < n; i++) {
                if (!usable(f, i)) {
                    continue;
                }
                int x = i % f.width;
                int z = i / f.width;
                double sum = 0;
                double ws = 0;
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx;
                        int zz = z + dz;
                        if (xx < 0 || zz < 0 || xx >= f.width || zz >= f.depth) {
                            continue;
                        }
                        int j = xx + zz * f.width;
                        if (!usable(f, j)) {
                            continue;
                        }
                        double w = k[dx + 1] * k[dz + 1];
                        sum += w * h[j];
                        ws += w;
                    }
                }
                // ws is never zero, because the cell itself is usable and contributes weight 4.
                next[i] = sum / ws;
            }
            h = next;
        }
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            out[i] = Integer.MIN_VALUE;
            // only cells inside the inner box are written
            if (!usable(f, i) || !inner.contains(f.x(i), inner.minY(), f.z(i))) {
                continue;
            }
            // The smoothed height is rounded and clamped to bottom+1 through top, and a result
            // equal to the current ground leaves the cell at MIN_VALUE.
            int t = Math.max(f.bottom + 1, Math.min(f.top, (int) Math.round(h[i])));
            if (t != f.ground(i)) {
                out[i] = t;
            }
        }
        return out;
    }

    /** Separable Gaussian blur of the ground heights; unusable cells do not contribute. */
    static double[] blur(HeightField f, double sigma) {
        // This is the kernel half-width; for example, sigma 2 gives k=4 with weights exp(-i^2/8).
        int k = (int) Math.ceil(2 * sigma);
        double[] w = new double[k + 1];
        for (int i = 0; i <= k; i++) {
            w[i] = Math.exp(-(i * i) / (2 * sigma * sigma));
        }
        int n = f.size();
        double[] tmp = new double[n];
        // wt keeps the row weight actually used at each cell, so the column pass can divide by the
        // true 2D weight sum.
        double[] wt = new double[n];
        double[] out = new double[n];
        for (int i = 0; i < n; i++) { // rows
            int x = i % f.width;
            int z = i / f.width;
            double sum = 0, ws = 0;
            for (int d = -k; d <= k; d++) {
                int xx = x + d;
                if (xx < 0 || xx >= f.width) {
                    continue;
                }
                int j = xx + z * f.width;
                if (!usable(f, j)) {
                    continue;
                }
                sum += w[Math.abs(d)] * f.ground(j);
                ws += w[Math.abs(d)];
            }
            // Row results are kept unnormalised so that the column pass can combine them with
            // their weights.
            tmp[i] = sum;
            wt[i] = ws;
        }
        for (int i = 0; i < n; i++) { // columns
            int x = i % f.width;
            int z = i / f.width;
            double sum = 0, ws = 0;
            for (int d = -k; d <= k; d++) {
                int zz = z + d;
                if (zz < 0 || zz >= f.depth) {
                    continue;
                }
                int j = x + zz * f.width;
                // Columns need no usability check here, since tmp and wt already hold only the
                // contributions of usable cells.
                sum += w[Math.abs(d)] * tmp[j];
                ws += w[Math.abs(d)] * wt[j];
            }
            // unchanged where nothing was usable around
            out[i] = ws > 0 ? sum / ws : f.ground(i);
        }
        return out;
    }

    private static boolean usable(HeightField f, int i) {
        return f.ground(i) != HeightField.NONE && f.obstacle(i) == HeightField.CLEAR;
    }

    /** One relaxation pass: tall cells shed material to their lower brushed neighbours. */
    private static void erodePass(HeightField f, double[] h, boolean[] in, double[] fall) {
        double[] delta = new double[h.length];
        for (int i = 0; i < h.length; i++) {
            if (!in[i]) {
                continue;
            }
            int x = i % f.width;
            int z = i / f.width;
            // Only the four edge neighbours exchange material.
            int[][] nb = {{x + 1, z}, {x - 1, z}, {x, z + 1}, {x, z - 1}};
            for (int[] c : nb) {
                if (c[0] < 0 || c[1] < 0 || c[0] >= f.width || c[1] >= f.depth) {
                    continue;
                }
                int j = c[0] + c[1] * f.width;
                if (!in[j]) {
                    continue;
                }
                // Each pair is seen from both sides, but only the higher cell sends material, so
                // material moves downhill once per pair per pass.
                double diff = h[i] - h[j];
                if (diff > 1.0) {
                    // only slopes steeper than 1 move; cells near the brush edge (fall ~ 0) barely give
                    double move = (diff - 1) * 0.2 * Math.min(fall[i], fall[j] + 0.2);
                    // Material is conserved: what leaves i arrives at j. For example, diff 3 with
                    // both fall values at 1 moves 2*0.2*1 = 0.4.
                    delta[i] -= move;
                    delta[j] += move;
                }
            }
        }
        // Deltas are applied only after every pair has been read, so visiting order does not bias
        // the result.
        for (int i = 0; i < h.length; i++) {
            if (in[i]) {
                h[i] += delta[i];
            }
        }
    }
}
