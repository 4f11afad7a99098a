/*
 * Builds a column-wise edit for a ColumnSource: at construction a Range fixes each column's y span
 * over the rectangle, and during the walk a Rule maps every cell in that span to a new state or
 * KEEP. The static factories return ready-made rules and ranges; naturalize and firstSolid keep
 * per-column state in anonymous classes and detect a new column by a change of x or z, so they
 * rely on each column's cells arriving together and top-down. snow and aboveTop read column tops
 * from a TopScan.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.pattern.Pattern;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.terrain.ColumnSource;

import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

/**
 * A column-wise edit as a {@link ColumnSource}: a {@link Range} picks the
 * y span of each column, a {@link Rule} decides each cell in it.
 */
public final class ColumnEdit extends ColumnSource {

    /** Cell within a column being written. */
    public interface Rule {

        /** New state for this cell, or {@link EditSource#KEEP} to leave it. */
        int at(int x, int y, int z, int current);
    }

    /** A column's y span; a max below the min empties it. */
    public interface Range {

        /** {@code [minY, maxY]}, or null to skip the column. */
        int[] of(int x, int z);
    }

    /**
     * Called once per visited cell through cell(); it may keep state between calls, as naturalize
     * and firstSolid do.
     */
    private final Rule rule;

    public ColumnEdit(Box rect, Range range, Rule rule) {
        super(rect, false);
        this.rule = rule;
        for (int z = rect.minZ(); z <= rect.maxZ(); z++) {
            for (int x = rect.minX(); x <= rect.maxX(); x++) {
                int i = index(x, z);
                int[] r = range.of(x, z);
                // A null range or a reversed span empties the column, so a factory can skip a
                // column either way.
                if (r == null || r[1] < r[0]) {
                    empty(i);
                } else {
                    lo[i] = r[0];
                    hi[i] = r[1];
                }
            }
        }
    }

    @Override
    protected int cell(int i, int x, int y, int z, int current) {
        return rule.at(x, y, z, current);
    }

    @Override
    protected int solidTop(int i) {
        // Integer.MIN_VALUE is returned for every column, since these columns record no solid top.
        return Integer.MIN_VALUE;   // no solid top for these columns
    }

    /**
     * Turn the first natural cell of each column into grass, the next three
     * below it into dirt and the rest into stone. Assumes cells are visited
     * top-down; non-natural cells are kept.
     *
     * @param natural states that count as natural terrain
     */
    public static Rule naturalize(IntPredicate natural, int grass, int dirt, int stone) {
        return new Rule() {
            // Per-column state: lastX and lastZ detect a column change, and start holds the
            // surface y once found.
            int lastX = Integer.MIN_VALUE;
            int lastZ = Integer.MIN_VALUE;
            int start = Integer.MIN_VALUE;   // surface y of the current column

            @Override
            public int at(int x, int y, int z, int current) {
                if (x != lastX || z != lastZ) {
                    lastX = x;
                    lastZ = z;
                    start = Integer.MIN_VALUE;
                }
                // Non-natural cells are kept and do not set the surface, so cells above the first
                // natural one are left alone.
                if (!natural.test(current)) {
                    return EditSource.KEEP;
                }
                if (start == Integer.MIN_VALUE) {
                    start = y;
                }
                // Example: a surface at y=64 gives grass at 64, dirt at 63 down to 61, and stone
                // from 60 down.
                int depth = start - y;
                return depth == 0 ? grass : depth <= 3 ? dirt : stone;
            }
        };
    }

    /**
     * A range from {@code from} blocks relative to the column's top up to
     * one above the top. Columns without a top are skipped.
     */
    public static Range aboveTop(TopScan scan, int from) {
        // Example: top 70 with from -3 gives [67, 71]; a from above 1 yields a reversed span,
        // which the constructor treats as an empty column.
        return (x, z) -> {
            int t = scan.top(x, z);
            // TopScan.NONE from the scan means the column has no top, so the column is
            // skipped.
            return t == TopScan.NONE ? null : new int[]{t + from, t + 1};
        };
    }

    /**
     * Paint {@code pattern} into every cell whose current state passes
     * {@code open}; other cells are kept.
     */
    public static Rule overlay(IntPredicate open, Pattern.Compiled pattern, long seed) {
        return (x, y, z, current) ->
                open.test(current) ? pattern.apply(x, y, z, current, seed) : EditSource.KEEP;
    }

    /**
     * Snow cover: at the column top a water source becomes ice; above it,
     * air becomes snow when the top is sturdy and not a water source.
     */
    public static Rule snow(TopScan scan, IntPredicate waterSource, IntPredicate sturdy,
                            IntPredicate air, int ice, int snow) {
        return (x, y, z, current) -> {
            int t = scan.top(x, z);
            // Only the top cell itself can freeze; every other cell in the range is judged by the
            // top's state instead.
            if (y == t) {
                return waterSource.test(current) ? ice : EditSource.KEEP;
            }
            // Any cell other than the top is judged this way: air turns to snow when the top state
            // is sturdy and not a water source.
            return air.test(current) && sturdy.test(scan.topState(x, z))
                    && !waterSource.test(scan.topState(x, z)) ? snow : EditSource.KEEP;
        };
    }

    /**
     * Apply {@code change} to the first non-air cell of each column and keep
     * the rest. A new column is detected by a change of x or z.
     */
    public static Rule firstSolid(IntPredicate air, IntUnaryOperator change) {
        return new Rule() {
            int lastX = Integer.MIN_VALUE;
            int lastZ = Integer.MIN_VALUE;
            // Set once the first non-air cell of the current column is handled, so every later
            // cell in that column is kept.
            boolean done;

            @Override
            public int at(int x, int y, int z, int current) {
                if (x != lastX || z != lastZ) {
                    lastX = x;
                    lastZ = z;
                    done = false;
                }
                if (done || air.test(current)) {
                    return EditSource.KEEP;
                }
                done = true;
                int t = change.applyAsInt(current);
                // An unchanged state maps to KEEP so the job does not count or report a no-op
                // change.
                return t == current ? EditSource.KEEP : t;
            }
        };
    }
}
