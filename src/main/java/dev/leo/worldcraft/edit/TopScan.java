/*
 * Finds the highest matching block in each selected column of a box. next() hands out positions
 * column by column from maxY downward, and take() receives the block states. The first state
 * passing stop records the column's top and ends that column, because next() then moves on.
 * Columns never matched keep NONE, and nothing is changed, since target() always answers KEEP.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.ChunkOrder;
import dev.leo.worldcraft.region.Shape;

/**
 * Scans each selected column of a box from the top down and records the first block
 * that matches {@code stop}: its y and its state.
 */
public final class TopScan implements EditSource, EditJob.Capture {

    /** The top of a column in which no stop block was found. */
    public static final int NONE = Integer.MIN_VALUE;

    private final Box box;
    private final java.util.function.IntPredicate stop;
    private final Columns columns;
    private final ChunkOrder order;
    private final int[] top;
    /** The state of the block recorded in {@code top}. */
    private final int[] topState;

    private final int[] col = new int[3];
    private int index = -1, y;
    /**
     * found starts true so the first next() fetches a column; done keeps the exhausted order from
     * being asked again.
     */
    private boolean found = true, done;

    public TopScan(Box box, java.util.function.IntPredicate stop, Columns columns) {
        this.box = box;
        this.stop = stop;
        this.columns = columns;
        // A flat box: the order walks the columns, y is stepped here.
        this.order = new ChunkOrder(new Box(box.minX(), 0, box.minZ(), box.maxX(), 0, box.maxZ()), Shape.FILL);
        // Indexed x first, then z, as in index(); topState stays 0 where top is NONE.
        this.top = new int[box.width() * box.depth()];
        this.topState = new int[top.length];
        java.util.Arrays.fill(top, NONE);
    }

    /** Chooses which columns are scanned. */
    public interface Columns { boolean test(int x, int z); }

    public int index(int x, int z) { return (x - box.minX()) + (z - box.minZ()) * box.width(); }
    public int top(int x, int z) { return top[index(x, z)]; }
    public int topState(int x, int z) { return topState[index(x, z)]; }

    @Override public boolean next(int[] p) {
        if (done) return false;
        // Moves to a new column when the current one had a match or ran below minY without one;
        // columns rejected by the Columns test are skipped unscanned.
        while (found || y < box.minY()) {
            if (!order.next(col)) { done = true; return false; }
            if (!columns.test(col[0], col[2])) continue;
            index = index(col[0], col[2]);
            y = box.maxY();
            found = false;
        }
        p[0] = col[0]; p[1] = y--; p[2] = col[2];
        return true;
    }

    @Override public void take(int x, int py, int z, int state, byte[] tile) {
        // Only the first match in a column counts; the blocks above it already failed stop.
        if (found || !stop.test(state)) return;
        top[index] = py;
        topState[index] = state;
        found = true;
    }

    @Override public int target(int x, int y, int z, int current) { return KEEP; }
    /**
     * The whole box, also counting columns that are skipped or that end early.
     */
    @Override public long volume() { return box.volume(); }
    @Override public Box bounds() { return box; }
}
