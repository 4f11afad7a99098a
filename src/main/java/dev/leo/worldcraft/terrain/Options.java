/*
 * Options for the mountain and island tools live here: each option's allowed range, the text
 * options, and size words. Their main job is turning one command into final settings. resolve
 * reads a TerrainSettings: it rejects unknown keys, sorts bare words into size, radius or style,
 * and picks a Style. It then layers numbers from tool defaults, style, size, a bare radius and the
 * command line, later layers winning. Finally it range-checks and rounds each key and returns a
 * Resolved record. The record's integer and number getters read those values.
 */
package dev.leo.worldcraft.terrain;

import dev.leo.worldcraft.config.Issues;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The options of the terrain tools - the names, their safe ranges, and the parsing and layering of them. */
public final class Options {
    private Options() {}

    public enum Tool {
        MOUNTAIN, ISLAND;
        /**
         * The lowercased name is the key used to look up this tool's entries in the defaults and
         * sizes tables.
         */
        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    /** One option and the range it is allowed to take (anything else is refused). */
    public record Key(String name, double min, double max, boolean integer, String help) {}

    /**
     * Insertion order is kept, so it sets the order of the range and missing-value checks in
     * resolve and the order of names().
     */
    public static final Map<String, Key> MOUNTAIN = keys(
            new Key("radius", 4, 512, true, "radius in blocks"),
            new Key("height", 4, 384, true, "height of the top above the foot"),
            new Key("peaks", 1, 7, true, "how many peaks"),
            new Key("roughness", 0, 1, false, "small bumps"),
            new Key("ridges", 0, 1, false, "how deep the ridges cut"),
            new Key("sharpness", 0.5, 3, false, "above 1: sharper top, steeper slopes"),
            new Key("crater", 0, 0.6, false, "crater size (0 = none)"),
            new Key("seed", -9.223372036854776E18, 9.223372036854776E18, true, "the same seed gives the same result"));

    public static final Map<String, Key> ISLAND = keys(
            new Key("radius", 4, 512, true, "radius in blocks"),
            new Key("depth", 0.2, 2, false, "how deep the underside hangs, compared to the radius"),
            new Key("relief", 0, 0.3, false, "hills on top, compared to the radius"),
            new Key("spikes", 0, 1, false, "how many stalactites hang below"),
            new Key("roots", 0, 1, false, "hanging roots at the edge"),
            new Key("trees", 0, 12, true, "small trees on top"),
            new Key("seed", -9.223372036854776E18, 9.223372036854776E18, true, "the same seed gives the same result"));

    /** Options that take a text value, not a number. */
    public static final List<String> TEXT_KEYS = List.of("style", "at", "world");
    /** Size names from the sizes section; they can be given as bare words. */
    public static final List<String> SIZES = List.of("small", "medium", "large", "huge");

    /**
     * Any tool other than MOUNTAIN gets the island table.
     */
    public static Map<String, Key> of(Tool t) {
        return t == Tool.MOUNTAIN ? MOUNTAIN : ISLAND;
    }

    private static Map<String, Key> keys(Key... ks) {
        Map<String, Key> m = new LinkedHashMap<>();
        // A repeated name would replace the earlier key while keeping its first position.
        for (Key k : ks) m.put(k.name, k);
        return m;
    }

    /** Everything this tool accepts - for did-you-mean hints. */
    public static List<String> names(Tool t) {
        // Lists the numeric option names first, then the text ones.
        List<String> out = new ArrayList<>(of(t).keySet());
        out.addAll(TEXT_KEYS);
        return out;
    }

    /** One command's worth of settings with every layer folded in. */
    public record Resolved(Map<String, Double> values, long seed, Style style, String size,
                           String at, String world) {
        /**
         * resolve guarantees a value for every key except seed, so these getters work for those
         * names. Whole-number keys are already rounded there.
         */
        public int integer(String k) { return (int) Math.round(values.get(k)); }
        public double number(String k) { return values.get(k); }
    }

    /**
     * Folds the layers into one set of settings: tool defaults, the style, the size, a bare number as radius,
     * then {@code key=value} from the command line, each checked against the key's range.
     * {@code seed} is used unless a seed is given.
     */
    public static Resolved resolve(Tool tool, List<String> words, Map<String, String> given,
                                   TerrainSettings cfg, int maxRadius, long seed) throws IllegalArgumentException {
        Map<String, Key> keys = of(tool);
        // Unknown keys are rejected before anything else is read. Text keys pass here and are only
        // read at the end.
        for (String k : given.keySet())
            if (!keys.containsKey(k) && !TEXT_KEYS.contains(k))
                throw new IllegalArgumentException("Unknown option '" + k + "='" + Issues.hint(k, names(tool)));

        // A bare style word read in the loop below replaces a style= value.
        String size = null, styleName = given.get("style");
        Double radius = null;
        // Words are lowercased, so "Large" counts as a size. Only plain digits count as a radius,
        // so "-5" and "3.5" end in the error. If a kind repeats, the last word wins.
        for (String w : words) {
            String lw = w.toLowerCase(Locale.ROOT);
            if (SIZES.contains(lw)) size = lw;
            else if (lw.matches("\\d+")) radius = Double.parseDouble(lw);
            else if (cfg.styles().containsKey(lw)) styleName = lw;
            else {
                List<String> options = new ArrayList<>(SIZES);
                options.addAll(cfg.styles().keySet());
                throw new IllegalArgumentException("'" + w + "' is not a size or a style"
                        + Issues.hint(lw, options) + ". Sizes: " + String.join(", ", SIZES)
                        + "; see /wc styles");
            }
        }

        Map<String, Object> defaults = cfg.defaults().getOrDefault(tool.id(), Map.of());
        // With no style from the command, the tool's default style is used, or the empty string
        // when none is configured.
        if (styleName == null) styleName = String.valueOf(defaults.getOrDefault("style", ""));
        Style style = cfg.styles().get(styleName.toLowerCase(Locale.ROOT));
        // The error is only raised when style= named a style that does not exist. A default style
        // that is not found falls back to the first style in the styles map.
        if (style == null) {
            if (given.containsKey("style"))
                throw new IllegalArgumentException("Unknown style '" + styleName + "'"
                        + Issues.hint(styleName, cfg.styles().keySet()) + "; see /wc styles");
            style = cfg.styles().values().iterator().next();
        }

        // Each later layer overwrites earlier values for the same key, so the order of the steps
        // below is the priority order.
        Map<String, Double> v = new LinkedHashMap<>();
        // Non-numeric default entries, such as the style name, are skipped.
        for (var e : defaults.entrySet())        // tool defaults (only numeric ones are options)
            if (e.getValue() instanceof Number n) v.put(e.getKey(), n.doubleValue());
        for (var e : style.options().entrySet()) // the style is a named bundle of options
            if (keys.containsKey(e.getKey())) v.put(e.getKey(), e.getValue());
        // Without a size word the "medium" sizes apply. The size itself stays null in the result.
        Map<String, Double> sz = cfg.sizes().getOrDefault(tool.id(), Map.of())
                .get(size == null ? "medium" : size);
        if (sz != null) v.putAll(sz);            // the size
        if (radius != null) {                    // the foot grows, the top follows - going large keeps your steepness
            Map<String, Double> med = cfg.sizes().getOrDefault(tool.id(), Map.of()).get("medium");
            // Height scales with the medium ratio. For example, medium radius 40 and height 60
            // with a bare 100 give round(100·60/40) = 150. A result is never below 4.
            if (tool == Tool.MOUNTAIN && med != null && med.containsKey("height") && med.containsKey("radius"))
                v.put("height", (double) Math.max(4, Math.round(radius * med.get("height") / med.get("radius"))));
            v.put("radius", radius);             // a bare number is read as the foot's size
        }
        long useSeed = seed;

        // Text keys have no Key entry here, so they are skipped.
        for (var e : given.entrySet()) {         // the command line gets the last word
            Key k = keys.get(e.getKey());
            if (k == null) continue;
            if (k.name.equals("seed")) {
                // The seed is read as a long and is not range-checked. It replaces the seed
                // argument and is never stored in the values.
                try { useSeed = Long.parseLong(e.getValue()); }
                catch (NumberFormatException ex) { throw new IllegalArgumentException(
                        "'seed=" + e.getValue() + "' needs a whole number"); }
                continue;
            }
            double d;
            // Whole-number keys still accept decimals here; "peaks=2.6" passes and is rounded to 3
            // below.
            try { d = Double.parseDouble(e.getValue()); }
            catch (NumberFormatException ex) {
                throw new IllegalArgumentException("'" + e.getKey() + "=" + e.getValue()
                        + "' needs a number" + (k.integer ? " (whole)" : ""));
            }
            v.put(k.name, d);
        }
        // Drops any seed that a default, style or size entry put into the values.
        v.remove("seed");

        for (Key k : keys.values()) {            // the safety rail: nothing out of range, whole numbers rounded
            Double d = v.get(k.name);
            if (d == null) continue;
            // The radius cap is the smaller of the key's max and maxRadius. With maxRadius 200,
            // radius 300 fails with range 4..200.
            double max = k.name.equals("radius") ? Math.min(k.max, maxRadius) : k.max;
            if (!(d >= k.min && d <= max))
                throw new IllegalArgumentException(k.name + " " + fmt(d) + " is out of range ("
                        + fmt(k.min) + ".." + fmt(max) + ")");
            // Rounding comes after the check, so peaks=6.6 becomes 7 but peaks=7.4 is refused.
            if (k.integer) v.put(k.name, (double) Math.round(d));
        }
        // Every key except seed must have come from some layer.
        for (Key k : keys.values())
            if (!k.name.equals("seed") && !v.containsKey(k.name))
                throw new IllegalArgumentException("Missing '" + k.name
                        + "' in terrain.yml defaults." + tool.id());
        return new Resolved(v, useSeed, style, size, given.get("at"), given.get("world"));
    }

    /** Prints a whole number without decimals, anything else with two. */
    public static String fmt(double d) {
        // For example, 3.0 prints "3" and 0.5 prints "0.50". Whole values of magnitude 1e15 or
        // more also use the two-decimal form.
        return d == Math.rint(d) && Math.abs(d) < 1e15
                ? String.valueOf((long) d) : String.format(Locale.ROOT, "%.2f", d);
    }
}
