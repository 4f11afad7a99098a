/*
 * Answers where a body two blocks tall can stand or fit within one block column, given only a
 * World that reports passability and a height range. Every routine works on feet Y values: free
 * needs the feet block and the one above it passable inside the range, and floor needs a solid
 * block under the feet. The public methods scan the column up or down from a start Y and return
 * the Y found, or null when the scan runs out. ascend and descend chain several scans, each
 * starting from the previous result, and only thru moves across columns.
 */
package dev.leo.worldcraft.region;

/**
 * Finds feet positions a body two blocks tall can stand at, by scanning single
 * block columns of a {@link World}.
 */
public final class Spots {
    private Spots() {}

    /**
     * The world as the routines read it: whether a block can be passed through,
     * and the height range of the column.
     */
    public interface World {
        /**
         * Every solid-block test in this class is the negation of this call.
         */
        boolean passable(int x, int y, int z);

        /**
         * Both bounds are inclusive: free accepts a head at maxY and floor accepts a floor block
         * at minY.
         */
        int minY();

        int maxY();
    }

    /** Two passable blocks from a feet Y upward, inside the world's height range. */
    private static boolean free(World w, int x, int y, int z) {
        // The range is checked before passable, so this method never asks about a feet Y below
        // minY or a head above maxY; with maxY 319, feet 319 fails because the head would be at
        // 320.
        return y >= w.minY() && y + 1 <= w.maxY() && w.passable(x, y, z) && w.passable(x, y + 1, z);
    }

    /** A solid block directly under a feet Y. */
    private static boolean floor(World w, int x, int y, int z) {
        // Short-circuits so passable is never asked below minY; a feet Y at minY therefore never
        // has a floor.
        return y - 1 >= w.minY() && !w.passable(x, y - 1, z);
    }

    /**
     * Climbs n times from a feet Y, each time to the next spot above with
     * headroom and a floor.
     *
     * @return the feet Y of the last spot reached, or null when none was found.
     */
    public static Integer ascend(World w, int x, int y, int z, int n) {
        // at stays null until a step succeeds, so n of zero or less returns null.
        Integer at = null;
        int from = y;
        for (int k = 0; k < n; k++) {
            Integer next = null;
            // The scan starts one above the previous spot, so a spot is never returned twice, and
            // it stops below maxY because free needs yy + 1 in range.
            for (int yy = from + 1; yy < w.maxY(); yy++) {
                if (free(w, x, yy, z) && floor(w, x, yy, z)) {
                    next = yy;
                    break;
                }
            }
            if (next == null) {
                // A failed step returns the last spot reached, so a climb of fewer than n steps
                // still yields a Y; null comes only when the first step fails.
                return at;
            }
            at = next;
            from = next;
        }
        return at;
    }

    /**
     * Descends n times from a feet Y, each time to the next spot below with
     * headroom and a floor that is separated from the previous spot by a solid
     * block.
     *
     * @return the feet Y of the last spot reached, or null when none was found.
     */
    public static Integer descend(World w, int x, int y, int z, int n) {
        Integer at = null;
        int from = y;
        for (int k = 0; k < n; k++) {
            Integer next = null;
            // The scan starts one below the previous spot and stops above minY because floor needs
            // yy - 1 in range.
            for (int yy = from - 1; yy > w.minY(); yy--) {
                // Example: from feet 70 with 69 solid and 63 solid under open 64 to 68, candidate
                // 64 passes because the block at 69 lies in the range 66 to 69 that blockedBetween
                // tests.
                if (free(w, x, yy, z) && floor(w, x, yy, z) && blockedBetween(w, x, yy, from, z)) {
                    next = yy;
                    break;
                }
            }
            if (next == null) {
                return at;
            }
            at = next;
            from = next;
        }
        return at;
    }

    /** Whether a solid block lies above the head of the lower spot and below the higher feet Y. */
    private static boolean blockedBetween(World w, int x, int lowFeet, int highFeet, int z) {
        // The range runs from the lower spot's head + 1 to just under the higher feet; when
        // highFeet is at most lowFeet + 2 the loop is empty and the answer is false.
        for (int yy = lowFeet + 2; yy < highFeet; yy++) {
            if (!w.passable(x, yy, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The feet Y right under the first solid block above a feet Y, lowered by
     * {@code clearance} more blocks, or null when that is not above the start or
     * no solid block is found.
     */
    public static Integer ceil(World w, int x, int y, int z, int clearance) {
        // The scan starts at y + 2, just above the head at y + 1, which is itself not tested.
        for (int yy = y + 2; yy <= w.maxY(); yy++) {
            if (!w.passable(x, yy, z)) {
                // Negative clearance counts as zero. Example: start 64 and first solid block at 70
                // give feet 68 with clearance 0 and 66 with clearance 2, while clearance 4 gives
                // 64, not above the start, so null.
                int feet = yy - 2 - Math.max(0, clearance);
                return feet > y ? feet : null;
            }
        }
        return null;
    }

    /** A feet Y n blocks up from a Y, or null when the blocks on the way are not all passable. */
    public static Integer up(World w, int x, int y, int z, int n) {
        if (n < 1) {
            return null;
        }
        // Every block from y + 1 through the target head at y + n + 1 must be passable; y 64 and n
        // 3 test 65 to 68 and return 67.
        for (int yy = y + 1; yy <= y + n + 1; yy++) {
            if (yy > w.maxY() || !w.passable(x, yy, z)) {
                return null;
            }
        }
        return y + n;
    }

    /** The lowest free feet Y from a feet Y up, or null. */
    public static Integer unstuck(World w, int x, int y, int z) {
        // A start below minY is lifted to it; no floor is required, and the start itself qualifies
        // when free.
        for (int yy = Math.max(y, w.minY()); yy < w.maxY(); yy++) {
            if (free(w, x, yy, z)) {
                return yy;
            }
        }
        return null;
    }

    /**
     * The first free spot past a wall in a direction: steps forward until a
     * blocked step is met, then on until a free spot follows it.
     *
     * @return {x, feet, z}, or null when {@code max} steps or the height range run out first.
     */
    public static int[] thru(World w, int x, int y, int z, int dx, int dy, int dz, int max) {
        // wall flips on the first blocked step and never resets; before that no free spot counts,
        // so any result lies beyond at least one blocked step.
        boolean wall = false;
        for (int k = 1; k <= max; k++) {
            int cx = x + dx * k;
            int cy = y + dy * k;
            int cz = z + dz * k;
            // Leaving the height range ends the search at once, even with steps left.
            if (cy < w.minY() || cy > w.maxY()) {
                return null;
            }
            // Moving up only the head cell cy + 1 counts as blocking, moving down only the feet
            // cell cy, and level movement either of the two.
            boolean blocked = dy > 0 ? !w.passable(cx, cy + 1, cz)
                    : dy < 0 ? !w.passable(cx, cy, cz)
                            : !w.passable(cx, cy, cz) || !w.passable(cx, cy + 1, cz);
            if (!wall) {
                if (blocked) {
                    wall = true;
                }
            } else if (free(w, cx, cy, cz)) {
                // Example: from x 0 with dx 1 and dy 0, x 1 open and x 2 blocked sets wall, then a
                // free x 3 returns {3, y, z}; a further blocked step after the wall is simply
                // passed over.
                return new int[] {cx, cy, cz};
            }
        }
        return null;
    }

    /** The first free feet Y above a hit block, or null. */
    public static Integer onTop(World w, int x, int hitY, int z) {
        // Starts one above the hit block and needs no floor, so the hit block need not be directly
        // under the spot returned.
        for (int yy = hitY + 1; yy < w.maxY(); yy++) {
            if (free(w, x, yy, z)) {
                return yy;
            }
        }
        return null;
    }
}
