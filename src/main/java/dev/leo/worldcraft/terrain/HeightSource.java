/*
 * Turns a per column target top into the span of levels each column rewrites and the state chosen
 * at each level. The constructor derives every column's lo..hi span from the new top, the field's
 * ground and the mode. cell is then asked per level with the current state and answers through the
 * masks, returning -1 where it may not replace that state.
 */
package dev.leo.worldcraft.terrain;

/**
 * A {@link ColumnSource} over a reshaped footprint: the tops arrive per column (from a heightmap or a
 * {@link MountainShape}), the fill state by height, and the silhouette is filtered by {@link Masks}.
 *
 * <p>{@code GENERATE} fills the span above the existing ground up to the new top; {@code PRESERVE}
 * raises or lowers the existing surface to the new top; {@code PAINT} keeps the height and repaints a
 * band below the ground.
 */
public final class HeightSource extends ColumnSource {

    /** How a heightmap's result meets what was already there. */
    public enum Mode {
        /** Fill from above the ground (or the field bottom on a hole) up to the new top. */
        GENERATE,
        /** Raise or lower the existing ground to the new top. */
        PRESERVE,
        /** Keep the height, repaint the band below the ground. */
        PAINT
    }

    private final HeightField field;
    private final int[] newTop;
    private final Mode mode;
    private final Style.Painter painter;
    private final float[] slope;
    /** Base level for the painter's height gradient. */
    private final int base;
    private final double height;
    private final Masks masks;
    private final int paintDepth;
    private final int air;

    /**
     * @param newTop  per column resulting top, {@link HeightField#NONE} untouched
     * @param paintDepth repaint depth below the ground for {@code PAINT}
     * @param air     the state placed where ground is carved away
     */
    public HeightSource(HeightField field, int[] newTop, Mode mode, Style.Painter painter,
                        float[] slope, int base, double height, Masks masks, int paintDepth, int air,
                        boolean skin) {
        super(field.rect(), skin);
        this.field = field;
        this.newTop = newTop;
        this.mode = mode;
        this.painter = painter;
        this.slope = slope;
        this.base = base;
        // Clamped to at least 1 so the painter's gradient (y - base) / height stays finite.
        this.height = Math.max(1, height);
        this.masks = masks;
        this.paintDepth = Math.max(1, paintDepth);
        this.air = air;
        for (int i = 0; i < newTop.length; i++) {
            int t = newTop[i], g = field.ground(i);
            if (t == HeightField.NONE) continue;
            switch (mode) {
                case GENERATE -> {
                    // Only the span above the existing ground is filled; a top at or below it changes nothing.
                    int from = g == HeightField.NONE ? field.bottom : g + 1;
                    // Example: ground 64 and new top 70 fill 65..70, and a hole fills from the
                    // field bottom.
                    if (t >= from) {
                        lo[i] = from;
                        hi[i] = t;
                    }
                }
                case PRESERVE -> {
                    if (g == HeightField.NONE || t == g) break;
                    if (t > g) {
                        // Raising starts at the old ground itself so raise can turn the old top
                        // into the under state; ground 64 raised to 67 rewrites 64..67.
                        lo[i] = g;
                        hi[i] = t;
                    } else {
                        // Lowering starts one below the new top, so the level under the new
                        // surface is repainted with the under state too.
                        lo[i] = t - 1;
                        hi[i] = Math.max(g, field.cover(i)); // also reach up to a recorded cleared-air top
                    }
                }
                case PAINT -> {
                    if (g == HeightField.NONE) break;
                    // Example: paint depth 3 over ground 64 repaints 62..64.
                    lo[i] = g - this.paintDepth + 1;
                    hi[i] = g;
                }
            }
        }
    }

    @Override
    protected int cell(int i, int x, int y, int z, int current) {
        int t = newTop[i];
        int g = field.ground(i);
        return switch (mode) {
            // The fourth painter argument is the depth below the new top, so the level y == t
            // passes 0.
            case GENERATE -> masks.fillable(current) ? painter.pick(x, y, z, t - y, (y - base) / height, slope[i]) : -1;
            case PRESERVE -> t > g ? raise(i, y, t, g, current) : lower(i, y, t, g, current);
            case PAINT -> masks.ground(current) ? painter.pick(x, y, z, g - y, (y - base) / height, slope[i]) : -1;
        };
    }

    private int raise(int i, int y, int t, int g, int current) {
        // At the old ground level only existing ground is replaced, and it becomes under because a
        // new surface goes above it.
        if (y == g) return masks.ground(current) ? field.under(i) : -1;
        if (!masks.open(current)) return -1;                 // only air or cover is filled
        return y == t ? field.surface(i) : field.under(i);
    }

    private int lower(int i, int y, int t, int g, int current) {
        if (y > g)  // above the old ground only non-air cover is cleared
            return masks.cover().test(current) && !masks.air().test(current) ? air : -1;
        // Between the new top and the old ground, both ground and cover are carved to the air
        // state.
        if (y > t) {
            if (!(masks.ground(current) || masks.cover().test(current))) return -1;
            return air;
        }
        // At and below the new top only ground is repainted: surface at t, under at t - 1.
        if (!masks.ground(current)) return -1;
        return y == t ? field.surface(i) : field.under(i);
    }

    /** The new top where the column is reshaped, otherwise the existing ground. */
    @Override
    protected int solidTop(int i) {
        int t = newTop[i];
        // PAINT never changes height, so its top is always the existing ground, as is that of a
        // column left empty (hi < lo), such as a GENERATE top at or below the ground.
        return t == HeightField.NONE || mode == Mode.PAINT || hi[i] < lo[i] ? field.ground(i) : t;
    }
}
