/*
 * Converts text components between Gson JSON trees and NBT values: maps for compounds, TagList for
 * lists, and boxed numbers, bytes and strings. toNbt picks NBT types from JSON primitives and
 * fixes up arrays of mixed type. toJson walks back and uses BOOLEANS to turn flag bytes back into
 * booleans by key. A boolean therefore round-trips only under a flag key, and JSON null comes back
 * as an empty string.
 */
package dev.leo.worldcraft.schem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The text component, both dialects: JSON and NBT. */
public final class TextNbt {
    /** The data version from which text components are stored as NBT. */
    public static final int NBT_TEXT_SINCE = 4325;

    private TextNbt() {
    }

    // ─────────────────────────────── JSON → NBT ───────────────────────────────

    /** By NBT types: booleans are bytes, numbers are integers or doubles, never strings. */
    public static Object toNbt(JsonElement e) {
        // JSON null, or no element at all, becomes an empty string.
        if (e == null || e.isJsonNull()) {
            return "";
        }
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return (byte) (p.getAsBoolean() ? 1 : 0);
            }
            if (p.isNumber()) {
                double d = p.getAsDouble();
                // Integral values below Integer.MAX_VALUE in magnitude become Integer, everything
                // else Double. Example: 3.0 gives 3, 2.5 stays 2.5, and 3e10 stays a double.
                return d == Math.rint(d) && Math.abs(d) < Integer.MAX_VALUE
                        ? (Object) Integer.valueOf((int) d) : Double.valueOf(d);
            }
            return p.getAsString();
        }
        if (e.isJsonArray()) {
            List<Object> items = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) {
                items.add(toNbt(x));
            }
            // An empty array gets element type END.
            int type = items.isEmpty() ? Nbt.END : Nbt.typeOf(items.get(0));
            // Every item is compared against the first item's type.
            boolean mixed = items.stream().anyMatch(o -> Nbt.typeOf(o) != type);
            if (mixed) {
                // An NBT list holds one type: whatever is not a compound becomes a text component.
                List<Object> fixed = new ArrayList<>();
                for (Object o : items) {
                    if (o instanceof Map) {
                        fixed.add(o);
                        continue;
                    }
                    var m = new LinkedHashMap<String, Object>();
                    // Example: ["a", 1] becomes two compounds, {text:"a"} and {text:"1"}.
                    // Compounds already in the array are kept as they are.
                    m.put("text", String.valueOf(o));
                    fixed.add(m);
                }
                return new Nbt.TagList(Nbt.COMPOUND, fixed);
            }
            return new Nbt.TagList(type, items);
        }
        var root = e.getAsJsonObject();
        var m = new LinkedHashMap<String, Object>();
        for (var en : root.entrySet()) {
            m.put(en.getKey(), toNbt(en.getValue()));
        }
        return m;
    }

    // ─────────────────────────────── NBT → JSON ───────────────────────────────

    /** Keys whose byte is a flag: the component turns a byte into a boolean, field by field. */
    private static final java.util.Set<String> BOOLEANS = java.util.Set.of(
            "bold", "italic", "underlined", "strikethrough", "obfuscated", "interpret", "bypass_text_filters");

    /**
     * NBT → JSON. A byte travels as a boolean wherever the key names a flag and as a number
     * everywhere else. {@code key} is the field the value hangs from, null for list members
     * (which have none).
     */
    public static JsonElement toJson(Object v, String key) {
        if (v instanceof String s) {
            return new JsonPrimitive(s);
        }
        // Only a byte under a flag key becomes a boolean. List members have a null key, so a byte
        // inside a list stays a number.
        if (v instanceof Byte b && key != null && BOOLEANS.contains(key)) {
            return new JsonPrimitive(b != 0);
        }
        if (v instanceof Number n) {
            return new JsonPrimitive(n);
        }
        if (v instanceof Nbt.TagList l) {
            JsonArray a = new JsonArray();
            for (Object o : l.items()) {
                a.add(toJson(o, null));
            }
            return a;
        }
        if (v instanceof Map) {
            JsonObject o = new JsonObject();
            @SuppressWarnings("unchecked")
            var m = (Map<String, Object>) v;
            for (var e : m.entrySet()) {
                // The entry's own key is passed down so that flag bytes are recognised.
                o.add(e.getKey(), toJson(e.getValue(), e.getKey()));
            }
            return o;
        }
        if (v instanceof int[] a) {
            JsonArray arr = new JsonArray();
            for (int i : a) {
                arr.add(i);
            }
            return arr;
        }
        // Any other value is turned into its String.valueOf text.
        return new JsonPrimitive(String.valueOf(v));
    }
}
