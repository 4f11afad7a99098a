/*
 * Works out which cells a brush or tool touches, reading a Snapshot and returning positions packed
 * with PointsSource.pack, or for gravity a map from packed position to new state. A negative value
 * from Snapshot.get marks an unloaded cell, and every method refuses to select or write one. What
 * counts as ground, open, air, fixed or tree is passed in as IntPredicate tests on state ids.
 * Random choices come from hash01 per coordinate or from a Random seeded with the given seed, so
 * equal inputs always give equal output.
 */
package dev.leo.worldcraft.tool;

import dev.leo.worldcraft.edit.PointsSource;
import dev.leo.worldcraft.edit.Snapshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.IntPredicate;

/**
 * Pure. Point sets for the splatter, scatter, rock, gravity, deltree and cube tools.
 * Randomness is anchored in the coordinates and a seed, therefore reproducible.
 */
public final class BrushMath {
    private BrushMath() {
    }

    /**
     * Each factor is widened to double before multiplying, so large offsets cannot overflow int.
     */
    private static double dist(int dx, int dy, int dz) {
        return Math.sqrt((double) dx * dx + (double) dy * dy + (double) dz * dz);
    }

    // spray

    public static long[] splatter(Snapshot snap, int cx, int cy, int cz, int r, int decay,
                                  IntPredicate ground, IntPredicate open, long seed) {
        List<Long> out = new ArrayList<>();
        // The half block of slack keeps cells lying exactly on radius r: for r=2, the cell (2,0,0)
        // has d=2 ≤ 2.5 and is kept, while (2,2,0) has d≈2.83 and is dropped.
        double e = r + 0.5;
        for (int dy = -r; dy <= r; dy++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    double d = dist(dx, dy, dz);
                    if (d > e) {
                        continue;
                    }
                    int x = cx + dx, y = cy + dy, z = cz + dz;
                    // Only ground cells with an open cell directly above them are sprayed, so
                    // buried and overhung blocks are skipped.
                    if (!surface(snap, x, y, z, ground, open)) {
                        continue;
                    }
                    // The chance falls from 1 at the centre to 0 at the edge, with decay/2 as the
                    // exponent: for e=2.5, d=1 and decay=2, p=(1−0.4)^1=0.6. A decay of 0 gives
                    // p=1, so every surface cell is taken.
                    double p = Math.pow(Math.max(0, 1 - d / e), decay / 2.0);
                    // The draw depends only on the cell and the seed, so the same cell gets the
                    // same yes or no on every call.
                    if (hash01(x, y, z, seed) < p) {
                        out.add(PointsSource.pack(x, y, z));
                    }
                }
            }
        }
        return toArray(out);
    }

    /**
     * Both the cell and the one above must be loaded before the predicates are asked.
     */
    private static boolean surface(Snapshot snap, int x, int y, int z, IntPredicate ground, IntPredicate open) {
        int s = snap.get(x, y, z), up = snap.get(x, y + 1, z);
        return s >= 0 && up >= 0 && ground.test(s) && open.test(up);
    }

    // scatter

    /**
     * up to {@code points} spots on the surface inside the disc of {@code r}, at least {@code distance} apart; pass
     * {@code overlay} true to take the cell just above the surface.
     */
    public static long[] scatter(Snapshot snap, int cx, int cy, int cz, int r, int points, int distance,
                                 boolean overlay, IntPredicate ground, IntPredicate open, long seed) {
        record P(int x, int y, int z) {
        }
        List<P> cand = new ArrayList<>();
        // The squared radius is compared with the squared offset: for r=2, r2=6.25, so (2,1) at 5
        // is inside and (2,2) at 8 is outside.
        double r2 = (r + 0.5) * (r + 0.5);
        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                if (dx * dx + dz * dz > r2) {
                    continue;
                }
                int x = cx + dx, z = cz + dz;
                // Scanning each column from the top down and breaking at the first hit gives at
                // most one candidate per column, the highest surface. Columns with no surface in
                // the range add nothing.
                for (int y = cy + r; y >= cy - r; y--) {
                    if (surface(snap, x, y, z, ground, open)) {
                        cand.add(new P(x, overlay ? y + 1 : y, z));
                        break;
                    }
                }
            }
        }
        // After the seeded shuffle, candidates are taken greedily in shuffled order. The result
        // can hold fewer than points spots when the spacing rule rejects too many.
        Collections.shuffle(cand, new Random(seed));
        List<P> picked = new ArrayList<>();
        // This is a long, so the squared spacing cannot overflow. A distance of 0 gives d2=0, so
        // no candidate is ever rejected.
        long d2 = (long) distance * distance;
        for (P c : cand) {
            if (picked.size() >= points) {
                break;
            }
            boolean ok = true;
            for (P q : picked) {
                // Spacing is measured only in x and z, so height differences do not count.
                long ddx = c.x - q.x, ddz = c.z - q.z;
                if (ddx * ddx + ddz * ddz < d2) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                picked.add(c);
            }
        }
        long[] out = new long[picked.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = PointsSource.pack(picked.get(i).x, picked.get(i).y, picked.get(i).z);
        }
        return out;
    }

    // blob

    /**
     * A blob: an ellipsoid whose radii and wavy edge are random (anchored in the seed). {@code sphericity} is the
     * percentage of {@code r} each radius is at least; {@code frequency} and {@code amplitude} set how often the edge
     * turns and how far it wanders off the ellipsoid.
     */
    public static long[] rock(int cx, int cy, int cz, int r, int sphericity, int frequency, int amplitude, long seed) {
        Random rnd = new Random(seed);
        double s = sphericity / 100.0;
        // Each radius falls between s·r and r, plus half a block. With sphericity 100 all three
        // equal r+0.5, which is a sphere. For r=4, s=0.5 and a draw of 0.5: 4·(0.5+0.25)+0.5=3.5.
        // The three draws come before nextLong, so reordering them would change every shape
        // produced for a seed.
        double ax = r * (s + (1 - s) * rnd.nextDouble()) + 0.5,
                ay = r * (s + (1 - s) * rnd.nextDouble()) + 0.5,
                az = r * (s + (1 - s) * rnd.nextDouble()) + 0.5;
        // Because noise3 lies in [−1,1], the edge limit stays within 1±amp. For example, amplitude
        // 100 lets the surface move half a radius in or out.
        double amp = amplitude / 200.0;
        double f = frequency / 200.0;
        // m is the half-width of the cube that is scanned: r grown by the amplitude, plus one
        // cell. Cells outside it are never tested.
        int m = (int) Math.ceil(r * (1 + amp)) + 1;
        long noiseSeed = rnd.nextLong();
        List<Long> out = new ArrayList<>();
        for (int dy = -m; dy <= m; dy++) {
            for (int dz = -m; dz <= m; dz++) {
                for (int dx = -m; dx <= m; dx++) {
                    // q is the distance scaled by each axis radius, so q ≤ 1 exactly inside the
                    // plain ellipsoid.
                    double q = Math.sqrt((dx / ax) * (dx / ax) + (dy / ay) * (dy / ay) + (dz / az) * (dz / az));
                    double limit = 1 + (amp == 0 ? 0 : amp * noise3(dx * f, dy * f, dz * f, noiseSeed));
                    if (q <= limit) {
                        out.add(PointsSource.pack(cx + dx, cy + dy, cz + dz));
                    }
                }
            }
        }
        return toArray(out);
    }

    // hash-based 3D value noise, smooth and steady in [-1..1] - feeds the blob's edge

    static double noise3(double x, double y, double z, long seed) {
        // This is value noise. Random values from hash01 sit on the integer lattice and are
        // blended between the 8 corners around the point. floor, rather than a cast, sends
        // negative coordinates to the lower corner. The weights sum to 1, so v stays in [0,1)
        // before it is mapped to [−1,1).
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double fx = smooth(x - x0), fy = smooth(y - y0), fz = smooth(z - z0);
        double v = 0;
        for (int i = 0; i < 8; i++) {
            int ix = i & 1, iy = (i >> 1) & 1, iz = (i >> 2) & 1;
            double w = (ix == 1 ? fx : 1 - fx) * (iy == 1 ? fy : 1 - fy) * (iz == 1 ? fz : 1 - fz);
            v += w * hash01(x0 + ix, y0 + iy, z0 + iz, seed);
        }
        return v * 2 - 1;
    }

    private static double smooth(double t) {
        // Smoothstep, 3t²−2t³, has zero slope at 0 and at 1, so neighbouring lattice cells join
        // without creases. For example, t=0.5 gives 0.5.
        return t * t * (3 - 2 * t);
    }

    // gravity: inside the disc, drop every non-air block down onto the pile below it, column by column,
    // between yLo and yHi. Fixed and unloaded cells stay where they are.

    public static Map<Long, Integer> gravity(Snapshot snap, int cx, int cz, int r, int yLo, int yHi,
                                             IntPredicate air, IntPredicate fixed, int airState) {
        // Insertion order follows the scan, column by column and bottom up within each column.
        // Only cells whose state actually changes are entered.
        Map<Long, Integer> out = new LinkedHashMap<>();
        double r2 = (r + 0.5) * (r + 0.5);
        int n = yHi - yLo + 1;
        // Both buffers are reused for every column. This is safe because every slot of settled is
        // rewritten before it is compared.
        int[] old = new int[n], settled = new int[n];
        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                if (dx * dx + dz * dz > r2) {
                    continue;
                }
                int x = cx + dx, z = cz + dz;
                boolean any = false;
                for (int i = 0; i < n; i++) {
                    old[i] = snap.get(x, yLo + i, z);
                    if (old[i] >= 0) {
                        any = true;
                    }
                }
                // A fully unloaded column is skipped.
                if (!any) {
                    continue;
                }
                // settle the column from the bottom up: fixed and unloaded cells stay, non-air blocks stack
                // down onto the pile below them, the cells left over become air.
                int free = 0; // next write index
                // Example, bottom up, with nothing fixed: [stone, air, sand, air] gives [stone,
                // sand, airState, air]. Only two writes come out: sand into slot 1 and airState
                // into slot 2. Slot 3 keeps its own air.
                for (int i = 0; i < n; i++) {
                    int s = old[i];
                    if (s < 0 || fixed.test(s)) {
                        // an anchor: the gap between the pile and it is filled with air
                        while (free < i) {
                            settled[free] = keepAir(old[free], air, airState);
                            free++;
                        }
                        settled[i] = s;
                        // Blocks above an anchor pile up on top of it and never pass below it.
                        free = i + 1;
                        continue;
                    }
                    if (air.test(s)) {
                        continue; // air: a gap; everything above slides down into it
                    }
                    settled[free++] = s; // a solid block on top of the pile
                }
                while (free < n) {
                    settled[free] = keepAir(old[free], air, airState);
                    free++;
                }
                for (int i = 0; i < n; i++) {
                    // unloaded slots are never written
                    if (old[i] >= 0 && settled[i] != old[i]) {
                        out.put(PointsSource.pack(x, yLo + i, z), settled[i]);
                    }
                }
            }
        }
        return out;
    }

    /**
     * A gap cell that already holds an air state keeps that state and produces no write. Any other
     * gap cell becomes airState.
     */
    private static int keepAir(int old, IntPredicate air, int airState) {
        return (old >= 0 && air.test(old)) ? old : airState;
    }

    // delete tree: from the block pointed at, take the tree blocks connected to it

    public enum TreeStatus {
        /**
         * Every status except OK comes with an empty point list.
         */
        OK, NOT_TREE, GROUNDED, TOO_BIG
    }

    public record Tree(TreeStatus status, long[] points) {
    }

    /**
     * Floods from the block pointed at over the connected tree blocks. Fails with TOO_BIG on reaching unloaded
     * space and with GROUNDED on touching a block that is neither a tree block nor free.
     */
    public static Tree deltree(Snapshot snap, int sx, int sy, int sz, IntPredicate tree, IntPredicate free) {
        int s0 = snap.get(sx, sy, sz);
        if (s0 < 0 || !tree.test(s0)) {
            return new Tree(TreeStatus.NOT_TREE, new long[0]);
        }

        // Cells are marked when they are queued, so each one is queued once. The only limit on
        // size is the loaded region.
        HashSet<Long> seen = new HashSet<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        List<Long> out = new ArrayList<>();
        seen.add(PointsSource.pack(sx, sy, sz));
        queue.add(new int[]{sx, sy, sz});

        int[][] sides = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        while (!queue.isEmpty()) {
            int[] c = queue.poll();
            // Cells are recorded as they are dequeued, so the points come out in breadth-first
            // order starting from the block pointed at.
            out.add(PointsSource.pack(c[0], c[1], c[2]));
            for (int[] d : sides) {
                int x = c[0] + d[0], y = c[1] + d[1], z = c[2] + d[2];
                // All six neighbours of every tree cell are read, free ones included. A tree that
                // touches the edge of loaded space therefore gives TOO_BIG, and the partial result
                // is discarded.
                int s = snap.get(x, y, z);
                if (s < 0) {
                    return new Tree(TreeStatus.TOO_BIG, new long[0]);
                }
                if (tree.test(s)) {
                    if (seen.add(PointsSource.pack(x, y, z))) {
                        queue.add(new int[]{x, y, z});
                    }
                } else if (!free.test(s)) {
                    // something else touches the tree: refuse rather than take it along or leave it hanging
                    return new Tree(TreeStatus.GROUNDED, new long[0]);
                }
            }
        }

        return new Tree(TreeStatus.OK, toArray(out));
    }

    // matching blocks in a cube

    /**
     * The blocks accepted by {@code same} in the cube of radius {@code r} around the centre.
     */
    public static long[] cube(Snapshot snap, int cx, int cy, int cz, int r, IntPredicate same) {
        List<Long> out = new ArrayList<>();
        // The region is a full cube, not a sphere, so it holds (2r+1)³ cells, for example 27 when
        // r=1. Unloaded cells are skipped.
        for (int y = cy - r; y <= cy + r; y++) {
            for (int z = cz - r; z <= cz + r; z++) {
                for (int x = cx - r; x <= cx + r; x++) {
                    int s = snap.get(x, y, z);
                    if (s >= 0 && same.test(s)) {
                        out.add(PointsSource.pack(x, y, z));
                    }
                }
            }
        }
        return toArray(out);
    }

    // reproducible pseudo-random value in [0, 1) from the coordinates and seed, without world state

    public static double hash01(int x, int y, int z, long seed) {
        // Each coordinate is widened to long and multiplied by its own odd constant, so negative
        // coordinates and axis order both affect the result. The xor-shift and multiply rounds
        // that follow spread every input bit across the word.
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (y * 0xC2B2AE3D27D4EB4FL) ^ (z * 0x165667B19E3779B9L);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits are scaled by 2⁻⁵³, which gives a double in [0,1) that represents every
        // such value exactly.
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    private static long[] toArray(List<Long> l) {
        long[] out = new long[l.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = l.get(i);
        }
        return out;
    }
}
