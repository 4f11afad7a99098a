/*
 * Declares quarter-turn and mirror operations on numeric states and supplies a vertical flip that
 * works on a state's text form. The flip parses the bracketed properties, swaps the paired values
 * each known key uses, and rebuilds the string.
 */
package dev.leo.worldcraft.block;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turning and mirroring of block states.
 */
public interface StateOps {

    /** Quarter turn clockwise, viewed from above. */
    int rotate90(int state);

    /** Mirrors a state along the given axis. */
    int flip(int state, char axis);

    /**
     * A vertical flip of one state, done by rewriting its properties.
     */
    static String flipY(String state) {
        Map<String, String> props = StateTable.parseProperties(state);
        // A state without properties has nothing to flip and is returned unchanged.
        if (props.isEmpty()) return state;
        Map<String, String> out = new LinkedHashMap<>();
        for (var e : props.entrySet()) {
            String v = e.getValue();
            // Each known key swaps its pair and keeps any other value, so facing=north stays while
            // half=bottom becomes half=top.
            out.put(e.getKey(), switch (e.getKey()) {
                case "half", "type" -> v.equals("top") ? "bottom" : v.equals("bottom") ? "top"
                        : v.equals("upper") ? "lower" : v.equals("lower") ? "upper" : v;
                case "face", "attach_face" -> v.equals("floor") ? "ceiling" : v.equals("ceiling") ? "floor" : v;
                case "facing", "vertical_direction" -> v.equals("up") ? "down" : v.equals("down") ? "up" : v;
                case "attachment" -> v.equals("floor") ? "ceiling" : v.equals("ceiling") ? "floor" : v;
                default -> v;
            });
        }
        // A state with both up and down properties swaps their values.
        if (props.containsKey("up") && props.containsKey("down")) { out.put("up", props.get("down")); out.put("down", props.get("up")); }
        // The name before the bracket is kept, and the properties are written back in the order
        // they were parsed.
        int open = state.indexOf('[');
        return StateTable.withProperties(state.substring(0, open), out);
    }
}
