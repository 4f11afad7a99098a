/*
 * Base for edit sources that walk a rectangle column by column, emitting each column's cells from
 * hi down to lo and asking the subclass for every new state through cell. Subclasses fill lo and
 * hi and report solid extents through solidTop and solidBottom. With skin set, only cells that
 * visible judges exposed are emitted. volume and bounds are computed once from lo and hi and then
 * cached, so lo, hi and the solid extents must be settled before either is first called.
 */
package dev.leo.worldcraft.terrain;

import dev.leo.worldcraft.edit.EditSource;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.ChunkOrder;
import dev.leo.worldcraft.region.Shape;

import java.util.Arrays;

public abstract class ColumnSource implements EditSource {
    protected final int x0;
    protected final int z0;
    protected final int width;
    protected final int depth;
    protected final int[] lo;
    /**
     * lo and hi are indexed by index(x, z); a column with hi < lo is empty.
     */
    protected final int[] hi;

    /** When set, only cells visible on the shell are emitted. */
    private final boolean skin;
    private final ChunkOrder columns;
    private final int[] col = new int[3];
    private int index = -1;
    private int y;
    private int yLo;
    private boolean started;
    private long volume = -1;
    private Box bounds;

    /** {@code lo}/{@code hi} default to empty columns: subclasses set exactly the real ranges. */
    protected ColumnSource(Box rect, boolean skin) {
        this.x0 = rect.minX();
        this.z0 = rect.minZ();
        this.width = rect.width();
        this.depth = rect.depth();
        this.skin = skin;
        this.lo = new int[width * depth];
        this.hi = new int[width * depth];
        // lo=1 with hi=0 is the empty-column sentinel.
        Arrays.fill(lo, 1);
        this.columns = new ChunkOrder(new Box(rect.minX(), 0, rect.minZ(), rect.maxX(), 0, rect.maxZ()), Shape.FILL);
    }

    /** New desired state of the cell at (x, y, z) in column {@code index}. */
    protected abstract int cell(int index, int x, int y, int z, int current);

    /** Highest material cell in a column; {@link Integer#MIN_VALUE} when none. */
    protected abstract int solidTop(int index);

    /** Lowest material run bottom; {@link Integer#MIN_VALUE} when none. */
    protected int solidBottom(int index) {
        return Integer.MIN_VALUE;
    }

    protected final int index(int x, int z) {
        // x varies fastest; for example, with width 16, (x0+3, z0+2) gives 35.
        return x - x0 + (z - z0) * width;
    }

    /** A cell shows on a shell when it is at or above a column's top, an exposed run bottom, or open to the grid outside. */
    protected boolean visible(int index, int y) {
        int top = solidTop(index);
        int bottom = solidBottom(index);
        if (top == Integer.MIN_VALUE || y > top) {
            return true;
        }
        // the column's top cell is always visible
        if (y == top) {
            return true;
        }
        if (bottom != Integer.MIN_VALUE && y <= bottom) {
            return true;
        }
        int x = index % width;
        int z = index / width;
        int[][] n = {{x + 1, z}, {x - 1, z}, {x, z + 1}, {x, z - 1}};
        for (int[] c : n) {
            if (c[0] < 0 || c[1] < 0 || c[0] >= width || c[1] >= depth) {
                // The edge of the grid counts as open.
                return true;
            }
            int j = c[0] + c[1] * width;
            int t = solidTop(j);
            // A neighbour that is empty, or that ends below y, exposes this cell's side.
            if (t == Integer.MIN_VALUE || y > t) {
                return true;
            }
            int b = solidBottom(j);
            // A neighbour run that starts above y also exposes the cell.
            if (b != Integer.MIN_VALUE && y < b) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean next(int[] p) {
        while (true) {
            // The walk continues while y >= yLo, so an empty column (hi < lo) is passed over at
            // once.
            if (started && index >= 0 && y >= yLo) {
                int cy = y--;
                // Hidden cells are consumed without being emitted, and the loop moves on.
                if (!skin || visible(index, cy)) {
                    p[0] = col[0];
                    p[1] = cy;
                    p[2] = col[2];
                    return true;
                }
                continue;
            }
            started = true;
            if (!columns.next(col)) {
                index = -1;
                return false;
            }
            index = index(col[0], col[2]);
            y = hi[index];
            yLo = lo[index];
        }
    }

    @Override
    public final int target(int x, int y, int z, int current) {
        // The column is found from x and z rather than from the walk's current index, so any
        // position inside the rectangle is resolved.
        return cell(index(x, z), x, y, z, current);
    }

    @Override
    public long volume() {
        if (volume < 0) {
            long v = 0;
            for (int i = 0; i < lo.length; i++) {
                if (hi[i] < lo[i]) {
                    continue;
                }
                if (!skin) {
                    v += hi[i] - lo[i] + 1;
                } else {
                    // The skin count uses the same visible test as next, so it matches exactly
                    // what next emits.
                    for (int yy = lo[i]; yy <= hi[i]; yy++) {
                        if (visible(i, yy)) {
                            v++;
                        }
                    }
                }
            }
            volume = v;
        }
        return volume;
    }

    @Override
    public Box bounds() {
        if (bounds == null) {
            int a = Integer.MAX_VALUE;
            int b = Integer.MIN_VALUE;
            for (int i = 0; i < lo.length; i++) {
                if (hi[i] >= lo[i]) {
                    a = Math.min(a, lo[i]);
                    b = Math.max(b, hi[i]);
                }
            }
            // When every column is empty, the vertical range collapses to 0..0.
            if (a > b) {
                a = b = 0;
            }
            bounds = new Box(x0, a, z0, x0 + width - 1, b, z0 + depth - 1);
        }
        return bounds;
    }

    protected final void empty(int i) {
        // Uses the same empty sentinel as the constructor, so next, volume and bounds all skip the
        // column.
        lo[i] = 1;
        hi[i] = 0;
    }
}
