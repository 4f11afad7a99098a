/*
 * Base for regions described by one y interval per column inside a bounding box. Subclasses supply
 * compute, and the first query fills two flat arrays, lo and hi, indexed by dx + dz × width. span,
 * contains, count and ys all read those arrays, so compute runs once per column. Walls and faces
 * are found by comparing a column with its four neighbours. clampY wraps an instance in another
 * Columns that clips each interval.
 */
package dev.leo.worldcraft.region;

/**
 * A solid that is one height interval per column. The interval is computed lazily, once, into a table
 * that all queries read.
 * <p>
 * A column the shape does not touch is stored as {@code lo > hi}. */
abstract public class Columns implements Region {
    /**
     * 4000x4000 columns. */
    public static final long MAX_COLUMNS = 16_000_000L;
    protected final Box bounds;

    // Packed per column - no column object per cell.
    private int[] lo, hi;

    protected Columns(Box bounds) {
        // The product is taken in long so it cannot overflow, and the cap keeps the w × d table
        // arrays within int size.
        if ((long) bounds.width() * bounds.depth() > MAX_COLUMNS) throw new IllegalArgumentException("the selection is too wide");
        this.bounds = bounds;
    }

    /** The solid's interval at this column; null when empty.
     * Runs once per column. */
    abstract protected int[] compute(int x, int z);

    private void table() {
        // A non-null lo means the table is built, which is why lo is assigned last.
        if (lo != null) return;
        int w = bounds.width(), d = bounds.depth();
        int[] a = new int[w * d], b = new int[w * d];
        for (int dz = 0; dz < d; dz++)
            for (int dx = 0; dx < w; dx++) {
                int i = dx + dz * w;
                int[] c = compute(bounds.minX() + dx, bounds.minZ() + dz);
                // Empty columns are stored as lo 1, hi 0, so every reader tests hi < lo.
                if (c == null || c[1] < c[0]) { a[i] = 1; b[i] = 0; } else { a[i] = c[0]; b[i] = c[1]; }
            }
        hi = b;
        lo = a;
    }

    private int index(int x, int z) {
        int dx = x - bounds.minX(), dz = z - bounds.minZ();
        // Returns -1 outside the bounds; span and ys treat this as empty, and inner treats a
        // neighbour at -1 as a boundary.
        return dx < 0 || dz < 0 || dx >= bounds.width() || dz >= bounds.depth() ? -1 : dx + dz * bounds.width();
    }

    @Override
    public int[] span(int x, int z) {
        table();
        int i = index(x, z);
        return i < 0 || hi[i] < lo[i] ? null : new int[]{lo[i], hi[i]};
    }

    @Override
    public Box bounds() {
        return bounds;
    }

    @Override
    public boolean contains(int x, int y, int z) {
        table();
        int i = index(x, z);
        return i >= 0 && y >= lo[i] && y <= hi[i];
    }

    @Override
    public long volume() {
        return count(Shape.FILL);
    }

    // ----------------------------------------------------------------------
    // Walls and faces, exact.
    // ----------------------------------------------------------------------
    // The interior part of column i: covered by all four neighbours and, for faces,
    // not its own top or bottom block. null when the whole column is surface.
    private int[] inner(int i, int x, int z, Shape shape) {
        int a = lo[i], b = hi[i];
        if (shape == Shape.FACES) {
            // For faces, a column's own top and bottom blocks are always surface, so they are
            // removed from the interior before the neighbour test.
            a++;
            b--;
        }
        for (int[] c : new int[][]{{x + 1, z}, {x - 1, z}, {x, z + 1}, {x, z - 1}}) {
            int j = index(c[0], c[1]);
            if (j < 0) return null; // a column on the boundary is all surface
            // An empty neighbour (lo 1, hi 0) forces a ≥ 1 and b ≤ 0, so it makes the whole column
            // surface.
            a = Math.max(a, lo[j]);
            b = Math.min(b, hi[j]);
        }
        return b < a ? null : new int[]{a, b};
    }

    @Override
    public long count(Shape shape) {
        table();
        long n = 0;
        int w = bounds.width();
        for (int i = 0; i < lo.length; i++) {
            if (hi[i] < lo[i]) continue;
            n += hi[i] - lo[i] + 1;
            if (shape != Shape.FILL) {
                // i % w and i / w recover dx and dz from the flat index.
                int[] in = inner(i, bounds.minX() + i % w, bounds.minZ() + i / w, shape);
                if (in != null) n -= in[1] - in[0] + 1;
            }
        }
        return n;
    }

    @Override
    public int[] ys(int x, int z, Shape shape) {
        table();
        int i = index(x, z);
        if (i < 0 || hi[i] < lo[i]) return new int[0];
        int[] in = shape == Shape.FILL ? null : inner(i, x, z, shape);
        if (in == null) return Box.range(lo[i], hi[i]);
        // Keeps the parts below and above the interior. Example: lo 0, hi 9 and interior 2..7 give
        // 0, 1, 8, 9.
        int[] out = new int[hi[i] - lo[i] + 1 - (in[1] - in[0] + 1)];
        int k = 0;
        for (int y = lo[i]; y < in[0]; y++) out[k++] = y;
        for (int y = in[1] + 1; y <= hi[i]; y++) out[k++] = y;
        return out;
    }

    // Cuts the solid to min..max in y; null when nothing is left.
    @Override
    public Region clampY(int min, int max) {
        // When the bounds already fit, the same instance is returned unchanged.
        if (min <= bounds.minY() && max >= bounds.maxY()) return this;
        Columns inner = this;
        var b = bounds.clampY(min, max);
        if (b == null) return null;
        var c = new Columns(b) {
            @Override
            protected int[] compute(int x, int z) {
                // Reads the wrapped solid's cached interval and cuts it to min..max, so the
                // wrapper builds its own table from it.
                int[] s = inner.span(x, z);
                if (s == null) return null;
                int a = Math.max(s[0], min), h = Math.min(s[1], max);
                return h < a ? null : new int[]{a, h};
            }

            @Override
            public String kind() {
                return inner.kind();
            }
        };
        // The clamp may have emptied every column.
        return c.volume() == 0 ? null : c;
    }
}
