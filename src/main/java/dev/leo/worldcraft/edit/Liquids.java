/*
 * Builds flood-fill targets and per-cell replacements for draining liquids and for turning flowing
 * water or lava into sources. find picks the nearest matching cell inside a sphere, then hands
 * Flood.connected a pass-through predicate chosen by kind, with fixes capped at the start height.
 * pick supplies the state written for each visited cell and placed names the state each kind
 * writes. All tests go through the StateTable by material name and the waterlogged property.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.block.StateTable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * Liquid tools: draining water and lava, and turning flowing liquid back into sources.
 */
public final class Liquids {
    public enum Kind { DRAIN, FIXWATER, FIXLAVA }

    private final StateTable table;
    private final IntPredicate water;
    private final IntPredicate lava;
    private final IntPredicate wet;
    private final int air;
    private final int waterSource;
    private final int lavaSource;

    public Liquids(StateTable table, int air, int waterSource, int lavaSource) {
        this.table = table;
        this.air = air;
        this.waterSource = waterSource;
        this.lavaSource = lavaSource;
        water = st -> table.material(st).equals("minecraft:water");
        lava = st -> table.material(st).equals("minecraft:lava");
        // Only the literal string "true" counts as waterlogged; a missing property does not.
        wet = st -> "true".equals(table.properties(st).get("waterlogged"));
    }

    /** Cells within r + 0.5 of the centre. */
    public static Flood.Bound sphere(int cx, int cy, int cz, int r) {
        // Compares squared distances against (r + 0.5)², so r = 2 gives 6.25: (2,1,1) at 6 is
        // inside, (2,2,0) at 8 is outside.
        double r2 = (r + 0.5) * (r + 0.5);
        return (x, y, z) -> (double) (x - cx) * (x - cx) + (double) (y - cy) * (y - cy)
                        + (double) (z - cz) * (z - cz)
                <= r2;
    }

    /**
     * The affected cells, or empty when there is nothing to do. The flood fill starts at
     * the nearest matching cell and stays inside the sphere; fixes never rise above the
     * height of that start cell.
     */
    public long[] find(Snapshot snap, Kind kind, int x, int y, int z, int r, boolean waterlogged) {
        Flood.Bound inSphere = sphere(x, y, z, r);
        IntPredicate match = switch (kind) {
            // With waterlogged set, a waterlogged block can itself be the starting cell of a
            // drain.
            case DRAIN -> waterlogged ? water.or(lava).or(wet) : water.or(lava);
            case FIXWATER -> water;
            case FIXLAVA -> lava;
        };
        var start = Flood.nearest(snap, x, y, z, inSphere, match);
        if (start == null) return new long[0];
        Flood.Bound bound = inSphere;
        IntPredicate through;
        if (kind == Kind.DRAIN) {
            // Drain only the liquid the start cell holds.
            int s0 = snap.get(start[0], start[1], start[2]);
            // A lava start drains only lava, never waterlogged blocks; any other start spreads
            // through water and, when asked, waterlogged blocks.
            through = lava.test(s0) ? lava : (waterlogged ? water.or(wet) : water);
        } else {
            through = kind == Kind.FIXWATER ? water : lava;
            int top = start[1];
            // top is captured from the start cell, so a fix cannot climb above where the search
            // began.
            bound = (bx, by, bz) -> by <= top && inSphere.test(bx, by, bz);
        }
        return Flood.connected(snap, start[0], start[1], start[2], bound, through);
    }

    /** The replacement for each state, -1 to leave it unchanged. */
    public PointsSource.Pick pick(Kind kind) {
        return switch (kind) {
            case DRAIN -> (x, y, z, c) -> {
                if (water.test(c) || lava.test(c)) return air;
                if (wet.test(c)) {
                    // The properties are copied before editing so the table's own map is never
                    // altered; the new state is interned to obtain its id.
                    Map<String, String> p = new LinkedHashMap<>(table.properties(c));
                    p.put("waterlogged", "false");
                    return table.intern(StateTable.withProperties(table.material(c), p));
                }
                return -1;
            };
            // Cells already holding the source state return -1, so they are not rewritten.
            case FIXWATER -> (x, y, z, c) -> water.test(c) && c != waterSource ? waterSource : -1;
            case FIXLAVA -> (x, y, z, c) -> lava.test(c) && c != lavaSource ? lavaSource : -1;
        };
    }

    public int placed(Kind kind) {
        return kind == Kind.DRAIN ? air : (kind == Kind.FIXWATER ? waterSource : lavaSource);
    }
}
