/*
 * Steps one property of a block state while every other property is kept. States are strings: a
 * material name, then optional bracketed properties, which are parsed and rebuilt through
 * StateTable. properties and nextProperty pick which property the tool is on. values builds the
 * ordered list of allowed values by rebuilding a key for each candidate and asking the caller's
 * predicate. cycle moves one step through that list. Nothing is stored, and each call parses the
 * state again.
 */
package dev.leo.worldcraft.tool;

import dev.leo.worldcraft.block.StateTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Pure. Stepping the value of one block-state property through its valid possibilities, with all
 * the rest kept (the cycler tool). The candidates are the words and numbers plausibly in play,
 * filtered by the given validity test. Values are exchanged as state keys (see {@code StateTable}).
 */
public final class Cycler {
    private Cycler() {
    }

    /**
     * The value words tried for properties that are neither boolean nor numeric; numeric properties
     * are handled separately in {@link #values}.
     */
    static final List<String> WORDS = List.of(
            "north", "east", "south", "west", "up", "down", "x", "y", "z",
            "bottom", "top", "double", "lower", "upper", "left", "right", "single", "head", "foot",
            "straight", "inner_left", "inner_right", "outer_left", "outer_right",
            "floor", "wall", "ceiling", "single_wall", "double_wall", "none", "low", "tall",
            "side", "north_south", "east_west",
            "ascending_east", "ascending_west", "ascending_north", "ascending_south",
            "south_east", "south_west", "north_west", "north_east", "compare", "subtract", "save", "load",
            "corner", "data",
            // note block instruments
            "harp", "basedrum", "snare", "hat", "bass", "flute", "bell", "guitar", "chime", "xylophone",
            "iron_xylophone", "cow_bell", "didgeridoo", "bit", "banjo", "pling",
            // head instruments
            "zombie", "skeleton", "creeper", "dragon", "wither_skeleton", "piglin", "custom_head",
            // sizes and orientations
            "small", "large", "partial", "full", "tip", "tip_merge", "frustum", "middle", "base",
            "down_east", "down_north", "down_south", "down_west", "up_east", "up_north", "up_south", "up_west",
            "east_up", "north_up", "south_up", "west_up",
            // other block states
            "inactive", "active", "cooldown", "unstable", "tilted", "waiting_for_players",
            "waiting_for_reward_ejection", "ejecting_reward", "ominous", "triggered",
            "start", "end",
            "cracked", "weathered", "exposed", "unaffected", "oxidized", "unpowered", "powered"
    );

    /**
     * Every property of the block's state, in the order parsed.
     */
    public static List<String> properties(String state) {
        return new ArrayList<>(StateTable.parseProperties(state).keySet());
    }

    /**
     * The property after {@code current}, wrapping around; the first one when nothing is current,
     * null when the state has no properties.
     */
    public static String nextProperty(String state, String current) {
        List<String> ps = properties(state);
        if (ps.isEmpty()) {
            return null;
        }
        // A current property that is not on this state gives −1, the same as null, so the first
        // one is chosen. With [facing, half] and current half: (1+1)%2=0, which gives facing.
        int i = current == null ? -1 : ps.indexOf(current);
        return ps.get((i + 1) % ps.size());
    }

    /**
     * The values for one property on one block: the current value plus every candidate whose state
     * {@code valid} accepts. Empty when the state lacks the property.
     */
    public static List<String> values(String state, String prop,
                                      Predicate<String> valid) {
        Map<String, String> p = StateTable.parseProperties(state);
        String cur = p.get(prop);
        if (cur == null) {
            return List.of();
        }

        List<String> cand;
        // The kind of property is guessed from its current value. The regex has to match the whole
        // value, so a negative number falls through to the word list.
        if (cur.equals("true") || cur.equals("false")) {
            cand = List.of("false", "true");
        } else if (cur.matches("\\d+")) {
            // a numeric property: try 0..30, the filter below drops what the block doesn't accept
            cand = new ArrayList<>();
            // Numeric values above 30 are never offered.
            for (int i = 0; i <= 30; i++) {
                cand.add(String.valueOf(i));
            }
        } else {
            cand = WORDS;
        }

        // The material is the text before '[', or the whole key when there is no '['.
        int b = state.indexOf('[');
        String material = b < 0 ? state : state.substring(0, b);
        List<String> out = new ArrayList<>();
        for (String v : cand) {
            // The current value is kept without asking valid, but only when it appears among the
            // candidates. A word missing from WORDS does not appear in the list at all.
            if (v.equals(cur)) {
                out.add(v);
                continue;
            }
            // Each test starts from a fresh copy, so only this one property differs and the order
            // of the rest is unchanged.
            Map<String, String> q = new LinkedHashMap<>(p);
            q.put(prop, v);
            if (valid.test(StateTable.withProperties(material, q))) {
                out.add(v);
            }
        }
        return out;
    }

    /**
     * The state key with {@code prop} stepped one value forward or back (wrapping); {@code null} when
     * the property has fewer than two valid values.
     */
    public static String cycle(String state, String prop, boolean back,
                               Predicate<String> valid) {
        List<String> vs = values(state, prop, valid);
        if (vs.size() < 2) {
            return null;
        }
        Map<String, String> p = new LinkedHashMap<>(StateTable.parseProperties(state));
        // The index wraps with floorMod. For [north, east, south, west] at north stepping back:
        // floorMod(−1, 4)=3, which gives west. If the current value is missing from the list, i is
        // −1, so forward goes to the first value and back to the second-to-last.
        int i = vs.indexOf(p.get(prop));
        p.put(prop, vs.get(Math.floorMod(i + (back ? -1 : 1), vs.size())));
        int b = state.indexOf('[');
        return StateTable.withProperties(state.substring(0, b), p);
    }
}
