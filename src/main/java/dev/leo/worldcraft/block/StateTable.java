/*
 * Interns full block-state strings such as "minecraft:oak_stairs[facing=north,half=top]" as dense
 * ids from 0, in the order first seen, so that callers can index arrays by state. Each new state is
 * split once on interning into its material and its property map, which material and properties
 * then hand out. The static parseProperties and withProperties take a state string apart and put
 * one together, for code that works on the text form.
 */
package dev.leo.worldcraft.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * The one table of block states for the server's lifetime; ids never change or go away. Used
 * from the main thread only.
 */
public final class StateTable {

    /** The three lists are indexed by id; ids maps each state back to its index. */
    private final List<String> states = new ArrayList<>();
    private final List<String> materials = new ArrayList<>();
    private final List<Map<String, String>> properties = new ArrayList<>();
    private final Map<String, Integer> ids = new HashMap<>();

    /** The id of the state, the next free one on first sight. */
    public int intern(String state) {
        Integer i = ids.get(state);
        if (i != null) return i;
        int n = states.size();
        states.add(state);
        int b = state.indexOf('[');
        materials.add(b < 0 ? state : state.substring(0, b));
        properties.add(Collections.unmodifiableMap(parseProperties(state)));
        ids.put(state, n);
        return n;
    }

    /** The state exactly as it was interned. */
    public String state(int id) {
        return states.get(id);
    }

    /** The block id before the bracket: "minecraft:oak_stairs" for any stairs state. */
    public String material(int id) {
        return materials.get(id);
    }

    /** The state's properties in written order; read-only, callers copy to change them. */
    public Map<String, String> properties(int id) {
        return properties.get(id);
    }

    /**
     * The properties in the brackets of a state, in written order with keys and values trimmed;
     * empty when there is no '['. A part without '=' is left out.
     */
    public static Map<String, String> parseProperties(String state) {
        Map<String, String> out = new LinkedHashMap<>();
        int open = state.indexOf('['), close = state.lastIndexOf(']');
        if (open < 0) return out;
        // Example: "x[ facing = north ,half=top]" gives facing=north, half=top.
        for (String part : state.substring(open + 1, close > open ? close : state.length()).split(",")) {
            int eq = part.indexOf('=');
            if (eq >= 0) out.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        return out;
    }

    /** {@code material[k=v,...]} in the map's order, or the bare material for an empty map. */
    public static String withProperties(String material, Map<String, String> props) {
        if (props.isEmpty()) return material;
        StringJoiner j = new StringJoiner(",", material + "[", "]");
        props.forEach((k, v) -> j.add(k + "=" + v));
        return j.toString();
    }
}
