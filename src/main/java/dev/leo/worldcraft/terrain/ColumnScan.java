/*
 * Walks each column of the rectangle top-down and receives each block's state back through take.
 * It records into a HeightField the first ground block, that block's surface state and the block
 * beneath it, plus cover heights and obstacle marks above the ground. next and take share index, y
 * and phase, so each position's state must reach take before next is called again. Once ground is
 * found, y jumps to just below it so that only one more block is read, and then the column ends.
 * target returns -1 for every cell.
 */
package dev.leo.worldcraft.terrain;

import dev.leo.worldcraft.edit.EditJob;
import dev.leo.worldcraft.edit.EditSource;
import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.ChunkOrder;
import dev.leo.worldcraft.region.Shape;

import java.util.function.IntPredicate;

/** Top-down single pass over each column that fills a {@link HeightField}. */
public final class ColumnScan implements EditSource, EditJob.Capture {
    private final HeightField field;
    private final ChunkOrder columns;
    private final Mask.Compiled ground;
    private final Mask.Compiled cover;
    private final Mask.Compiled buryable;
    private final IntPredicate air;
    private final int[] col = new int[3];
    private int index = -1;
    private int y;
    private int phase; // 0 = walking down from the top, 1 = reading the block under the ground, 2 = next column
    private boolean done;

    public ColumnScan(Box rect, int top, int bottom, Mask.Compiled ground, Mask.Compiled cover,
                      Mask.Compiled buryable, IntPredicate air) {
        this.field = new HeightField(rect, top, bottom);
        this.columns = new ChunkOrder(new Box(rect.minX(), 0, rect.minZ(), rect.maxX(), 0, rect.maxZ()), Shape.FILL);
        this.ground = ground;
        this.cover = cover;
        this.buryable = buryable;
        this.air = air;
        // Starting in phase 2 makes the first next call open the first column.
        this.phase = 2;
    }

    public HeightField field() {
        return field;
    }

    @Override
    public boolean next(int[] p) {
        if (done) {
            return false;
        }
        // A column also ends when the walk passes field.bottom without finding ground.
        if (phase == 2 || y < field.bottom) {
            if (!columns.next(col)) {
                done = true;
                return false;
            }
            index = field.index(col[0], col[2]);
            y = field.top;
            phase = 0;
        }
        p[0] = col[0];
        p[1] = y;
        p[2] = col[2];
        // y is decremented ahead of time, and take may reset it.
        y--;
        return true;
    }

    @Override
    public void take(int x, int posY, int z, int state, byte[] tile) {
        int i = index;
        if (phase == 1) {
            // the block below the ground: kept when it is ground too, else the surface stands in
            field.under[i] = ground.test(state) ? state : field.surface[i];
            phase = 2;
            return;
        }
        // Air above the ground is skipped with no effect.
        if (air.test(state)) {
            return;
        }
        if (ground.test(state)) {
            field.ground[i] = posY;
            field.surface[i] = state;
            field.under[i] = state;
            phase = posY > field.bottom ? 1 : 2; // at the floor there is nothing below to read
            if (phase == 1) {
                // The next position returned is the block directly beneath the ground, which take
                // reads in phase 1.
                y = posY - 1;
            }
            return;
        }
        if (cover.test(state)) {
            // A block that is neither air nor ground is either cover or an obstacle.
            field.cover(i, posY);
        } else {
            field.mark(i, buryable.test(state) ? HeightField.BURYABLE : HeightField.HARD);
        }
    }

    @Override
    public int target(int x, int y, int z, int current) {
        return -1;
    }

    @Override
    public long volume() {
        // This counts the full height of every column even though scanning stops early at ground,
        // so it is an upper bound.
        return (long) field.size() * (field.top - field.bottom + 1);
    }

    @Override
    public Box bounds() {
        return new Box(field.x0, field.bottom, field.z0, field.x0 + field.width - 1,
                field.top, field.z0 + field.depth - 1);
    }
}
