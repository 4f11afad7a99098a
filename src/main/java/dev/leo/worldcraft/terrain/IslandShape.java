/*
 * Builds a floating island as column sheets. For each column inside a noise-distorted circle it
 * computes a top and a bottom. It then deepens bottoms with random spikes, marks a hanging level
 * under some thin outer columns, and stamps trees as packed block coordinates. The per column
 * outline distance is kept in dd so the root pass can pick outer columns.
 */
package dev.leo.worldcraft.terrain;

import dev.leo.worldcraft.region.Box;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A floating island: a noise-outlined disc with a relief top and a cone-shaped underside, deepened by
 * stalactites, with hanging growth under some thin outer columns and a few trees on top.
 *
 * <p>The shape carries the height sheets (top and bottom, with NONE outside the outline), the
 * packed-coordinate tree set, and a slope sheet for the painter. Rasterisation is {@link IslandSource}.
 */
public record IslandShape(int radius, double depth, double relief,
                          double spikes, double roots, int trees, long seed) {

    public static final byte LOG = 1;
    public static final byte LEAVES = 2;

    /** The generated field: top/bottom/root underside, tree marks, slope, and the vertical extent. */
    public record Plan(Box rect, int[] top, int[] bottom, int[] root,
                       Map<Long, Byte> trees, float[] slope, int minY, int maxY) {

        public int index(int x, int z) {
            return (x - rect.minX()) + (z - rect.minZ()) * rect.width();
        }
    }

    /** Pack a coordinate for the tree set: 26 bits each for x and z, 12 for y. */
    public static long key(int x, int y, int z) {
        // Each part keeps only its low bits, so negative coordinates survive in two's complement
        // and IslandSource restores them with sign-extending shifts. y is limited to 12 bits,
        // which gives -2048..2047 after that restore.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /**
     * Generate the floating island's field centred on {@code (cx, cy, cz)}, clamped between the two
     * level bounds.
     */
    public Plan plan(int cx, int cy, int cz, int worldMin, int worldMax) {
        // Margin beyond the radius for the noise-widened outline: radius 10 gives half 16 and a 33
        // by 33 footprint.
        int half = (int) Math.ceil(radius * 1.3) + 3;
        Box rect = new Box(cx - half, 0, cz - half, cx + half, 0, cz + half);
        int w = rect.width(), d = rect.depth(), n = w * d;
        int[] top = new int[n], bottom = new int[n], root = new int[n];
        Arrays.fill(top, HeightField.NONE);
        Arrays.fill(bottom, HeightField.NONE);
        Arrays.fill(root, HeightField.NONE);

        Noise noise = new Noise(seed);
        Noise ridgeNoise = noise.derive(3);
        Noise reliefNoise = noise.derive(4);
        Noise outline = noise.derive(5);
        double[] dd = new double[n];

        for (int i = 0; i < n; i++) {
            int x = rect.minX() + i % w, z = rect.minZ() + i / w;
            double u = (x - cx) / (double) radius, v = (z - cz) / (double) radius;
            // Dividing by the outline noise stretches or shrinks the disc per direction; a column
            // with r < 1 is inside the island.
            double r = Math.sqrt(u * u + v * v) / (1 + 0.28 * outline.fbm(u * 1.3 + 5, v * 1.3 - 2, 3));
            dd[i] = r;
            if (r >= 1) continue;
            double rise = radius * relief * (0.6 * (1 - r * r) + 0.5 * reliefNoise.fbm(u * 2.4, v * 2.4, 3));
            // The smoothstep term lowers the top by up to 2 blocks across the rim, where r goes
            // from 0.82 to 1.
            int t = cy + (int) Math.round(rise - 2 * MountainShape.smooth((r - 0.82) / 0.18));
            double cone = depth * radius * (1 - Math.pow(r, 1.7)) * (0.8 + 0.5 * ridgeNoise.ridged(u * 3, v * 3, 4));
            // Thickness is at least 2, or 1 at the very rim. bottom = t - thick + 1, so top 100
            // with thick 5 spans 96..100.
            int thick = Math.max(r > 0.9 ? 1 : 2, (int) Math.round(cone));
            top[i] = Math.min(t, worldMax);
            bottom[i] = Math.max(t - thick + 1, worldMin);
        }

        // Stalactites: random spikes that deepen the underside.
        Random rnd = new Random(seed ^ 0x2545F4914F6CDD1DL);
        // Example: spikes 1 and radius 20 give round(3 + 400 / 40) = 13 spikes.
        int count = (int) Math.round(spikes * (3 + radius * radius / 40.0));
        for (int k = 0; k < count; k++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The square root spreads spike centres evenly over the disc's area, out to 0.7 of the
            // radius.
            double rr = Math.sqrt(rnd.nextDouble()) * 0.7;
            double sx = cx + Math.cos(a) * rr * radius, sz = cz + Math.sin(a) * rr * radius;
            double rs = 1 + rnd.nextDouble() * 1.6, len = (0.25 + 0.45 * rnd.nextDouble()) * depth * radius;
            for (int x = (int) Math.floor(sx - rs); x <= (int) Math.ceil(sx + rs); x++)
                for (int z = (int) Math.floor(sz - rs); z <= (int) Math.ceil(sz + rs); z++) {
                    int i = (x - rect.minX()) + (z - rect.minZ()) * w;
                    if (x < rect.minX() || z < rect.minZ() || x > rect.maxX() || z > rect.maxZ()) continue;
                    if (top[i] == HeightField.NONE) continue;
                    double q = Math.hypot(x + 0.5 - sx, z + 0.5 - sz);
                    if (q >= rs) continue;
                    // Extra depth tapers from len at the spike centre to 0 at its radius rs, and
                    // the deepened bottom is held at worldMin.
                    int extra = (int) Math.round(len * Math.pow(1 - q / rs, 1.5));
                    bottom[i] = Math.max(worldMin, Math.min(bottom[i], bottom[i] - extra));
                }
        }

        // Hanging growth under some thin outer columns (and never below the world floor).
        for (int i = 0; i < n; i++) {
            // Only columns at most 4 blocks thick with outline distance at least 0.55 qualify.
            // Among them, a hash below roots * 0.6 picks which ones get a root.
            if (top[i] == HeightField.NONE || top[i] - bottom[i] > 3 || dd[i] < 0.55) continue;
            if (Noise.hash01(rect.minX() + i % w, rect.minZ() + i / w, seed + 91) >= roots * 0.6) continue;
            if (bottom[i] - 1 >= worldMin) root[i] = bottom[i] - 1;
        }

        float[] slope = HeightField.slopes(top, w, d);

        // Trees: spaced apart on gentle slopes, recorded as packed coordinates.
        Map<Long, Byte> treeBlocks = new HashMap<>();
        List<int[]> placed = new ArrayList<>();
        // Attempts are capped at 40 per requested tree, so steep or crowded islands may end up
        // with fewer trees.
        for (int tries = 0; placed.size() < trees && tries < trees * 40; tries++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double rr = Math.sqrt(rnd.nextDouble()) * 0.55 * radius;
            int tx = cx + (int) Math.round(Math.cos(a) * rr), tz = cz + (int) Math.round(Math.sin(a) * rr);
            int i = (tx - rect.minX()) + (tz - rect.minZ()) * w;
            // Trunks lie within 0.55 of the radius. They need a slope of at most 35 degrees and a
            // Manhattan distance of at least 5 from every placed trunk.
            if (top[i] == HeightField.NONE || slope[i] > 35) continue;
            boolean near = false;
            for (int[] p : placed) if (Math.abs(p[0] - tx) + Math.abs(p[1] - tz) < 5) near = true;
            if (near) continue;
            placed.add(new int[]{tx, tz});
            tree(treeBlocks, tx, top[i] + 1, tz, 4 + rnd.nextInt(3), rnd, worldMax);
        }

        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) if (top[i] != HeightField.NONE) {
            // minY counts the root level where one exists; with no island column the bounds stay
            // at MAX_VALUE and MIN_VALUE.
            minY = Math.min(minY, Math.min(bottom[i], root[i] == HeightField.NONE ? bottom[i] : root[i]));
            maxY = Math.max(maxY, top[i]);
        }
        return new Plan(rect, top, bottom, root, treeBlocks, slope, minY, maxY);
    }

    private static void tree(Map<Long, Byte> out, int x, int y, int z, int height, Random rnd, int worldMax) {
        int crown = y + height - 1;
        // A tree whose top leaf layer would pass worldMax is dropped whole.
        if (crown + 1 > worldMax) return;
        // Leaves fill layers crown - 2 to crown + 1, with radius 2 on the lower two layers and
        // radius 1 on the upper two. Height 4 at y 71 gives logs 71..74 and leaves 72..75.
        for (int dy = -2; dy <= 1; dy++) {
            int r = dy <= -1 ? 2 : 1;
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    boolean corner = Math.abs(dx) == r && Math.abs(dz) == r;
                    // top-layer corners are always left out, lower corners at random
                    if (corner && (dy == 1 || rnd.nextBoolean())) continue;
                    // putIfAbsent keeps blocks from earlier trees. Logs are written afterwards
                    // with put, so a trunk replaces any leaves in its path.
                    out.putIfAbsent(key(x + dx, crown + dy, z + dz), LEAVES);
                }
        }
        for (int yy = y; yy <= crown; yy++) out.put(key(x, yy, z), LOG);
    }
}
