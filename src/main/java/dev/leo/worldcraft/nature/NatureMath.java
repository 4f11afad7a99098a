package dev.leo.worldcraft.nature;

import dev.leo.worldcraft.edit.PointsSource;
import dev.leo.worldcraft.edit.Snapshot;
import dev.leo.worldcraft.pattern.Pattern;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * Where nature grows — planting positions computed from the shape and a
 * snapshot of the blocks.
 */
public final class NatureMath {

    private NatureMath() {
    }

    /** Deterministic pick in [0,1) for a position, from Pattern.mix. */
    static double chance(int x, int y, int z, long seed) {
        return (Pattern.mix(x, y, z, seed) >>> 11) * 0x1.0p-53;
    }

    /**
     * The surface columns inside the shape: per column, the topmost block
     * that is not free space, kept only when the block directly above it is
     * free space. {@code free} says which block ids count as free space.
     * @return one {x, topY, z} entry per surface column
     */
    static List<int[]> surface(Snapshot snap, Region region, IntPredicate free) {
        List<int[]> out = new ArrayList<>();
        Box b = region.bounds();
        for (int x = b.minX(); x <= b.maxX(); x++)
            for (int z = b.minZ(); z <= b.maxZ(); z++) {
                int[] span = region.span(x, z);
                if (span == null) continue;
                for (int y = Math.min(span[1], snap.box.maxY() - 1);
                     y >= Math.max(span[0], snap.box.minY()); y--) {
                    int s = snap.get(x, y, z);
                    if (s < 0 || free.test(s)) continue;   // unknown or free: keep looking below
                    int above = snap.get(x, y + 1, z);
                    if (above >= 0 && free.test(above))
                        out.add(new int[]{x, y, z});
                    break;                                  // matched or occupied: column handled
                }
            }
        return out;
    }

    /** Surface columns where {@code soil} succeeds and the chance roll wins,
     * up to {@code max} — the planting position is the cell above the soil. */
    public static long[] spots(Snapshot snap, Region region, IntPredicate soil,
                               IntPredicate free, double density, long seed, int max) {
        List<Long> out = new ArrayList<>();
        for (int[] p : surface(snap, region, free)) {
            if (!soil.test(snap.get(p[0], p[1], p[2]))) continue;
            if (chance(p[0], p[1], p[2], seed) < density / 100.0) {
                out.add(PointsSource.pack(p[0], p[1] + 1, p[2]));
                if (out.size() >= max) break;
            }
        }
        return out.stream().mapToLong(Long::longValue).toArray();
    }

    /** A planted spot: the position, whether it sits on sand, and whether
     * the four cells beside it are free space. */
    public record Plant(int x, int y, int z, boolean onSand, boolean sidesFree) {
    }

    /**
     * Plant spots on grass or sand: the chance roll decides whether a plant
     * grows (density = plants per 100 surface blocks). Sides are tested
     * against the snapshot.
     */
    public static List<Plant> flora(Snapshot snap, Region region, IntPredicate grass,
                                    IntPredicate sand, IntPredicate free,
                                    double density, long seed) {
        List<Plant> out = new ArrayList<>();
        for (int[] p : surface(snap, region, free)) {
            int ground = snap.get(p[0], p[1], p[2]);
            boolean onGrass = grass.test(ground), onSand = sand.test(ground);
            if (!onGrass && !onSand) continue;
            int y = p[1] + 1;                               // the plant's own cell
            if (snap.get(p[0], y, p[2]) < 0) continue;      // outside the snapshot
            if (chance(p[0], p[1], p[2], seed ^ 0x9E3779B97F4A7C15L) >= density / 100.0)
                continue;
            boolean sides = isFree(snap, free, p[0] + 1, y, p[2])
                    && isFree(snap, free, p[0] - 1, y, p[2])
                    && isFree(snap, free, p[0], y, p[2] + 1)
                    && isFree(snap, free, p[0], y, p[2] - 1);
            out.add(new Plant(p[0], y, p[2], onSand, sides));
        }
        return out;
    }

    private static boolean isFree(Snapshot snap, IntPredicate free, int x, int y, int z) {
        int s = snap.get(x, y, z);
        return s < 0 || free.test(s);
    }

    /** Pumpkin patches: a pumpkin above each grass column that wins the
     * chance roll, plus 2–4 leaf blocks on hash-picked neighbouring grass
     * columns of the same surface height.
     * @return packed world cell → block id (pumpkin or leaves)
     */
    public static Map<Long, Integer> pumpkins(Snapshot snap, Region region,
            IntPredicate grass, IntPredicate free, double density, long seed,
            int pumpkin, int leaves) {
        Map<Long, Integer> out = new LinkedHashMap<>();
        Map<Long, Integer> top = new HashMap<>();
        List<int[]> surf = surface(snap, region, free);
        for (int[] p : surf) top.put(PointsSource.pack(p[0], 0, p[2]), p[1]);
        int[][] around = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{-1,-1},{1,-1},{-1,1}};
        for (int[] p : surf) {
            if (!grass.test(snap.get(p[0], p[1], p[2]))) continue;
            if (chance(p[0], p[1], p[2], seed ^ 0x51ED27L) >= density / 100.0) continue;
            long at = PointsSource.pack(p[0], p[1] + 1, p[2]);
            if (out.containsKey(at)) continue;              // cell already taken
            long h = Pattern.mix(p[0], p[1], p[2], seed);
            out.put(at, pumpkin);
            int want = 2 + (int) Math.floorMod(h >>> 8, 3L);
            int put = 0;
            for (int k = 0; k < around.length && put < want; k++) {
                int[] d = around[(int) Math.floorMod((h >>> 16) + k, (long) around.length)];
                int nx = p[0] + d[0], nz = p[2] + d[1];
                Integer ny = top.get(PointsSource.pack(nx, 0, nz));
                // only where the same ground height sits, on grass
                if (ny == null || ny != p[1] || !grass.test(snap.get(nx, ny, nz))) continue;
                long leaf = PointsSource.pack(nx, ny + 1, nz);
                if (out.containsKey(leaf)) continue;
                out.put(leaf, leaves);
                put++;
            }
        }
        return out;
    }

    /** Overlays several trees: first placement wins, except that a log
     * replaces an earlier non-log block. */
    public static Map<Long, Integer> merge(List<Map<Long, Integer>> trees,
                                           IntPredicate isLog) {
        Map<Long, Integer> out = new LinkedHashMap<>();
        for (var t : trees)
            for (var e : t.entrySet()) {
                Integer prev = out.get(e.getKey());
                if (prev == null || (isLog.test(e.getValue()) && !isLog.test(prev)))
                    out.put(e.getKey(), e.getValue());
            }
        return out;
    }
}
