/*
 * Tallies block states over a snapshot region, a clipboard or, as an edit job's capture, every
 * position that job visits. Each call to take drops absent cells and cells the mask rejects, then
 * bumps a per-state counter, the running total and the min/max corners of what passed. The over
 * methods feed take and return this so calls can be chained, while top and groups read the
 * counters afterwards and resolve names through the StateTable only at that point.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.block.StateTable;
import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read job: tallies what is in a region. A {@link EditJob.Capture}, so it
 * can ride the same job as an edit while touching nothing.
 *
 * <p>Counts are kept per state ID and turned into names only when the
 * histogram is asked for. Histogram and bounds of what passed the mask
 * come out the other end.
 */
public final class Census implements EditJob.Capture {

    /** One histogram line. */
    public record Row(String name, long count, double percent) {
    }

    private final Mask.Compiled mask;
    private final Mask.Neighbors near;
    private final long seed;
    private final boolean byState;          // state vs material
    private final StateTable table;
    /**
     * Single-slot arrays let a count be bumped in place after one map lookup, with no re-put of a
     * boxed Long.
     */
    private final Map<Integer, long[]> perState = new HashMap<>();   // long[]{count}
    private long total;
    /**
     * The min corner starts at MAX_VALUE and the max at MIN_VALUE so the first passing cell sets
     * both; they mean nothing while total is zero.
     */
    private int ax = Integer.MAX_VALUE;
    private int ay = Integer.MAX_VALUE;
    private int az = Integer.MAX_VALUE;
    private int bx = Integer.MIN_VALUE;
    private int by = Integer.MIN_VALUE;
    private int bz = Integer.MIN_VALUE;

    public Census(Mask.Compiled mask, Mask.Neighbors near, long seed, boolean byState, StateTable table) {
        this.mask = mask;
        this.near = near;
        this.seed = seed;
        this.byState = byState;
        this.table = table;
    }

    @Override
    public void take(int x, int y, int z, int state, byte[] tile) {
        // Negative states are absent cells, such as the -1 of an unfilled clipboard cell, and are
        // neither counted nor bounded.
        if (state < 0) return;
        if (mask != null && !mask.test(x, y, z, state, near, seed)) return;
        total++;
        perState.computeIfAbsent(state, k -> new long[1])[0]++;
        if (x < ax) ax = x;
        if (y < ay) ay = y;
        if (z < az) az = z;
        if (x > bx) bx = x;
        if (y > by) by = y;
        if (z > bz) bz = z;
    }

    /**
     * Snapshot read, one plane at a time.
     */
    public Census over(Snapshot snap, Region region) {
        var box = region.bounds();
        // A Box fills its own bounds, so the per-cell contains test is needed only for other
        // region shapes.
        boolean all = region instanceof Box;
        for (int y = box.minY(); y <= box.maxY(); y++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                for (int x = box.minX(); x <= box.maxX(); x++) {
                    if (all || region.contains(x, y, z)) {
                        take(x, y, z, snap.get(x, y, z), null);
                    }
                }
            }
        }
        return this;
    }

    /** Clipboard content, absent cells skipped. */
    public Census over(Clipboard clip) {
        int[] st = clip.rawStates();
        int w = clip.width();
        int d = clip.depth();
        for (int i = 0; i < st.length; i++) {
            // Decodes the clipboard's index (y*d + z)*w + x back into coordinates relative to its
            // minimum corner: with w=4, d=3 and i=17 this gives x=1, y=1, z=1. The mask and the
            // bounds therefore see these relative coordinates, not world ones.
            take(i % w, i / (w * d), (i / w) % d, st[i], null);
        }
        return this;
    }

    public long total() {
        return total;
    }

    /** Bounds of what passed the mask, null if nothing did. */
    public Box bounds() {
        return total == 0 ? null : new Box(ax, ay, az, bx, by, bz);
    }

    /**
     * The top {@code n} lines. Percentages are of what passed the mask.
     */
    public List<Row> top(int n) {
        // several states can share a name; a census line is a name
        Map<String, Long> grouped = new HashMap<>();
        for (var e : perState.entrySet()) {
            String name = byState ? table.state(e.getKey()) : table.material(e.getKey());
            // Names that differ only by the minecraft: prefix merge into one line.
            grouped.merge(name.replace("minecraft:", ""), e.getValue()[0], Long::sum);
        }
        List<Row> rows = new ArrayList<>();
        for (var e : grouped.entrySet()) {
            rows.add(new Row(e.getKey(), e.getValue(), total == 0 ? 0 : 100.0 * e.getValue() / total));
        }
        // Largest count first and ties by name, so equal counts always list in the same order.
        rows.sort((a, b) -> a.count() != b.count()
                ? Long.compare(b.count(), a.count())
                : a.name().compareTo(b.name()));
        // Returns every row when there are at most n; otherwise a subList view of the sorted list.
        return rows.size() <= n ? rows : rows.subList(0, n);
    }

    public int groups() {
        // Distinct names are counted as top groups them: several states can collapse into one
        // name, and names that differ only by the minecraft: prefix are one group.
        Set<String> m = new HashSet<>();
        for (int s : perState.keySet()) {
            String name = byState ? table.state(s) : table.material(s);
            m.add(name.replace("minecraft:", ""));
        }
        return m.size();
    }
}
