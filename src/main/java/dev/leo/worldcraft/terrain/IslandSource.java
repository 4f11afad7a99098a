/*
 * Rasterises an island plan. The constructor gives each column one lo..hi span that covers its
 * body, plus its root level when a hanging painter is set and its tree blocks when a log painter
 * is set. cell then picks a state per level and only ever writes into open space.
 */
package dev.leo.worldcraft.terrain;

import java.util.Arrays;
import java.util.Map;

/** The rasteriser over a generated {@link IslandShape.Plan}, composing it as a region source. */
public final class IslandSource extends ColumnSource {

    private final IslandShape.Plan plan;
    private final Style.Painter painter;
    private final Masks masks;
    private final double span;

    public IslandSource(IslandShape.Plan plan, Style.Painter painter, Masks masks, boolean skin) {
        super(plan.rect(), skin);
        this.plan = plan;
        this.painter = painter;
        this.masks = masks;
        // At least 1 so the painter's height fraction never divides by zero.
        this.span = Math.max(1, plan.maxY() - plan.minY());

        int[] treeLo = new int[lo.length], treeHi = new int[lo.length];
        Arrays.fill(treeLo, Integer.MAX_VALUE);
        Arrays.fill(treeHi, Integer.MIN_VALUE);
        if (painter.log != null) for (long k : plan.trees().keySet()) {
            // Reverses IslandShape.key: each shift pair moves a field to the top bits and back
            // with sign extension, so y = -1, packed as twelve one bits, reads back as -1.
            int x = (int) (k >> 38), z = (int) ((k << 26) >> 38), y = (int) ((k << 52) >> 52);
            if (x < x0 + width && z < z0 + depth && x >= x0 && z >= z0) {
                int i = index(x, z);
                treeLo[i] = Math.min(treeLo[i], y);
                treeHi[i] = Math.max(treeHi[i], y);
            }
        }
        for (int i = 0; i < lo.length; i++) {
            int a = Integer.MAX_VALUE, b = Integer.MIN_VALUE;
            if (plan.top()[i] != HeightField.NONE) {
                a = plan.bottom()[i];
                b = plan.top()[i];
                if (plan.root()[i] != HeightField.NONE && painter.hanging != null) a = Math.min(a, plan.root()[i]);
            }
            a = Math.min(a, treeLo[i]);
            b = Math.max(b, treeHi[i]);
            // A column with neither island nor tree blocks keeps a > b and gets no span.
            if (a <= b) {
                lo[i] = a;
                hi[i] = b;
            }
        }
    }

    @Override
    protected int cell(int i, int x, int y, int z, int current) {
        if (!masks.open(current)) return -1;
        int top = plan.top()[i];
        if (top != HeightField.NONE && y <= top && y >= plan.bottom()[i])
            return painter.pick(x, y, z, top - y, (y - plan.minY()) / span, plan.slope()[i]);
        if (top != HeightField.NONE && y == plan.root()[i] && painter.hanging != null)
            return painter.hanging.apply(x, y, z, painter.seed());
        // Tree blocks are found by exact packed coordinate; without a log painter they are
        // skipped.
        Byte t = painter.log == null ? null : plan.trees().get(IslandShape.key(x, y, z));
        if (t == null) return -1;
        return (t == IslandShape.LOG ? painter.log : painter.leaves).apply(x, y, z, painter.seed());
    }

    @Override
    protected int solidTop(int i) {
        return plan.top()[i];
    }

    @Override
    protected int solidBottom(int i) {
        return plan.bottom()[i];
    }

    public Map<Long, Byte> trees() {
        return plan.trees();
    }
}
