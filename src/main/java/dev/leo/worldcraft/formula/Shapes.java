/*
 * Runs a formula over every block of a region, or over a list of packed cells, producing packed
 * positions. Each entry point creates one Formula.Run from the seed with the Work deadline. It
 * converts world coordinates to formula coordinates through Space and calls Work.at before each
 * evaluation, so progress and the current block can be watched. generate and cells keep positive
 * results, optionally reduced to a shell. deform instead reads back the inputs the formula left
 * and pairs each block with a source position. All results are collected in Longs buffers.
 */
package dev.leo.worldcraft.formula;

import dev.leo.worldcraft.edit.PointsSource;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Region;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

/** Shape-style evaluation: the formula is tested at every block of a region. */
public final class Shapes {
    private Shapes() {
    }

    /** Progress of a running evaluation: how many sites were judged and where it is now. */
    public static final class Work {
        public final long deadline;
        /**
         * These fields are volatile, so a reader on another thread sees recent writes.
         */
        public volatile long evaluated;
        public volatile int x, y, z; // the block being judged now

        public Work(long deadline) {
            this.deadline = deadline;
        }

        /** Called once per site, before it is judged. */
        public void at(int px, int py, int pz) {
            this.x = px;
            this.y = py;
            this.z = pz;
            evaluated++;
        }
    }

    /** Keeps the points whose formula is above zero; hollow keeps only their shell. */
    public static long[] generate(Region region, Formula f, Space sp, boolean hollow, long seed, Work work) {
        // One Run serves the whole region, so any state it holds carries from block to block in
        // scan order.
        Formula.Run run = f.run(seed).deadline(work.deadline);
        Box b = region.bounds();
        if (!hollow) {
            Longs out = new Longs();
            for (int x = b.minX(); x <= b.maxX(); x++)
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    // span gives the y range to scan for this column, or null to skip the column.
                    // contains then filters single blocks inside that range.
                    int[] span = region.span(x, z);
                    if (span == null) continue;
                    for (int y = span[0]; y <= span[1]; y++) {
                        if (!region.contains(x, y, z)) continue;
                        work.at(x, y, z);
                        if (run.eval(sp.lx(x), sp.ly(y), sp.lz(z)) > 0) out.add(PointsSource.pack(x, y, z));
                    }
                }
            return out.toArray();
        }

        // hollow: keep passing cells with a 6-neighbour that fails the formula or lies outside the box
        if (b.volume() > Integer.MAX_VALUE - 8)
            throw new IllegalArgumentException("The selection is too big for a hollow shape");
        // Cells are indexed with x fastest, then z, then y, and the volume check above keeps every
        // index within int range.
        int w = b.width(), d = b.depth();
        BitSet in = new BitSet((int) b.volume());
        for (int x = b.minX(); x <= b.maxX(); x++)
            for (int z = b.minZ(); z <= b.maxZ(); z++) {
                int[] span = region.span(x, z);
                if (span == null) continue;
                for (int y = span[0]; y <= span[1]; y++) {
                    if (!region.contains(x, y, z)) continue;
                    work.at(x, y, z);
                    if (run.eval(sp.lx(x), sp.ly(y), sp.lz(z)) > 0)
                        in.set(((y - b.minY()) * d + (z - b.minZ())) * w + (x - b.minX()));
                }
            }
        Longs out = new Longs();
        for (int i = in.nextSetBit(0); i >= 0; i = in.nextSetBit(i + 1)) {
            // Inverts the index. With w = 3 and d = 2, index 16 gives x offset 16 % 3 = 1, z
            // offset (16 / 3) % 2 = 1 and y offset 16 / 3 / 2 = 2.
            int x = b.minX() + i % w, z = b.minZ() + (i / w) % d, y = b.minY() + (i / w / d);
            // A passing cell is kept when any of its six neighbours failed, was never evaluated,
            // or lies outside the bounding box. Passing cells on the box faces are therefore
            // always part of the shell.
            if (!(inside(in, b, x + 1, y, z) && inside(in, b, x - 1, y, z) && inside(in, b, x, y + 1, z)
                    && inside(in, b, x, y - 1, z) && inside(in, b, x, y, z + 1) && inside(in, b, x, y, z - 1)))
                out.add(PointsSource.pack(x, y, z));
        }
        return out.toArray();
    }

    private static boolean inside(BitSet in, Box b, int x, int y, int z) {
        // The box check runs first, so an outside neighbour never forms an index that could wrap
        // into another row or fall out of range.
        return b.contains(x, y, z)
                && in.get(((y - b.minY()) * b.depth() + (z - b.minZ())) * b.width() + (x - b.minX()));
    }

    /** A deformation mapping: target position ← the source position read by the formula. */
    public record Mapping(long[] targets, long[] sources, Box sourceBounds) {
        /**
         * targets and sources are parallel arrays: the block at targets[i] takes what is at
         * sources[i].
         */
        public int size() {
            return targets.length;
        }
    }

    /** Maps each region block to the position the formula leaves in its x, y, z inputs. */
    public static Mapping deform(Region region, Formula f, Space sp, long seed, Work work) {
        Formula.Run run = f.run(seed).deadline(work.deadline);
        Box b = region.bounds();
        Longs to = new Longs(), from = new Longs();
        // The minimum and maximum source x, y and z across kept pairs.
        int minX = Integer.MAX_VALUE, minY = minX, minZ = minX, maxX = Integer.MIN_VALUE, maxY = maxX, maxZ = maxX;
        for (int x = b.minX(); x <= b.maxX(); x++)
            for (int z = b.minZ(); z <= b.maxZ(); z++) {
                int[] span = region.span(x, z);
                if (span == null) continue;
                for (int y = span[0]; y <= span[1]; y++) {
                    if (!region.contains(x, y, z)) continue;
                    work.at(x, y, z);
                    run.eval(sp.lx(x), sp.ly(y), sp.lz(z));
                    // After evaluation, the values the formula left in inputs 0, 1 and 2 are
                    // converted back to world blocks through Space.
                    int sx = sp.wx(run.input(0)), sy = sp.wy(run.input(1)), sz = sp.wz(run.input(2));
                    if (sx == Integer.MIN_VALUE || sy == Integer.MIN_VALUE || sz == Integer.MIN_VALUE
                            || sx == x && sy == y && sz == z || sy < -2048 || sy > 2047) continue; // no pull / unpackable
                    to.add(PointsSource.pack(x, y, z));
                    from.add(PointsSource.pack(sx, sy, sz));
                    minX = Math.min(minX, sx);
                    minY = Math.min(minY, sy);
                    minZ = Math.min(minZ, sz);
                    maxX = Math.max(maxX, sx);
                    maxY = Math.max(maxY, sy);
                    maxZ = Math.max(maxZ, sz);
                }
            }
        long[] targets = to.toArray();
        // With no pairs the bounds are null, since the min and max trackers still hold their
        // starting extremes.
        return new Mapping(targets, from.toArray(), targets.length == 0 ? null : new Box(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /**
     * Tests each packed cell at its position offset by 1.5 and keeps those above zero;
     * hollow keeps only cells missing a kept neighbour 4 blocks away on some axis.
     */
    public static long[] cells(long[] cells, Formula f, Space sp, boolean hollow, long seed, Work work) {
        Formula.Run run = f.run(seed).deadline(work.deadline);
        Longs out = new Longs();
        for (long cell : cells) {
            int x = PointsSource.unpackX(cell), y = PointsSource.unpackY(cell), z = PointsSource.unpackZ(cell);
            work.at(x, y, z);
            if (run.eval(sp.lx(x + 1.5), sp.ly(y + 1.5), sp.lz(z + 1.5)) > 0) out.add(cell);
        }
        long[] in = out.toArray();
        if (!hollow) return in;
        // A hash set of the kept cells makes each neighbour lookup constant-time on average.
        Set<Long> set = new HashSet<>();
        for (long c : in) set.add(c);
        Longs shell = new Longs();
        for (long c : in) {
            int x = PointsSource.unpackX(c), y = PointsSource.unpackY(c), z = PointsSource.unpackZ(c);
            if (!(set.contains(PointsSource.pack(x + 4, y, z)) && set.contains(PointsSource.pack(x - 4, y, z))
                    && set.contains(PointsSource.pack(x, y + 4, z)) && set.contains(PointsSource.pack(x, y - 4, z))
                    && set.contains(PointsSource.pack(x, y, z + 4)) && set.contains(PointsSource.pack(x, y, z - 4))))
                shell.add(c);
        }
        return shell.toArray();
    }

    public static final class Longs {
        /**
         * a may hold unused capacity beyond n, and only the first n entries are valid.
         */
        public long[] a = new long[64];
        public int n;

        public void add(long v) {
            // Capacity doubles when full, starting from 64.
            if (n == a.length) a = Arrays.copyOf(a, n * 2);
            a[n++] = v;
        }

        public long[] toArray() {
            return Arrays.copyOf(a, n);
        }
    }
}
