/*
 * Pairs a ToolKind with an option map of plain text, carried on an item as flat text. ToolParser
 * builds it; encode writes kind=id followed by ;key=value parts, and decode reads that back,
 * skipping malformed parts and clamping numbers to the caps in force. Accessors fall back when a
 * value is missing or bad: number uses defaultNumber, and formula uses DEFAULT_DEFORM. with
 * returns an edited copy, and describe renders one line for display.
 */
package dev.leo.worldcraft.tool;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Everything needed to rebuild one tool or brush, small enough to live on an item.
 *
 * <p>The spec is flat key/value text so it can be stored on an item and read back.
 */
public record ToolSpec(ToolKind kind, Map<String, String> opts) {
    /**
     * The two limits a definition is checked against.
     */
    public record Caps(int brushMaxRadius, int maxRange) {
        public static final Caps DEFAULTS = new Caps(16, 32);
    }

    /** The flags a butcher brush answers to. */
    public static final Set<String> BUTCHER_FLAGS = Set.of("pets", "npcs", "golems",
            "animals", "ambient", "water", "named", "armorstands", "friendly");

    /** Default terrain bend, for a deform brush typed without a formula. */
    public static final String DEFAULT_DEFORM = "y-=0.2";

    /**
     * The map is copied and wrapped as unmodifiable, which keeps insertion order; later changes to
     * the caller's map do not reach the spec, and every edit goes through with().
     */
    public ToolSpec {
        opts = Collections.unmodifiableMap(new LinkedHashMap<>(opts));
    }

    public String text(String key) {
        return opts.get(key);
    }

    /**
     * A formula travels base64-encoded, so an operator can never collide with the
     * {@code key=value;} delimiters the encoded form sits inside.
     */
    public static String encodeText(String text) {
        // The URL-safe alphabet without padding produces no ';' or '=', so encode's stripping
        // never alters a formula and decode's split on the first '=' keeps it whole.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public String formula() {
        // A missing formula, or one that is not valid base64, reads as the default bend.
        String v = opts.get("formula");
        if (v == null) {
            return DEFAULT_DEFORM;
        }
        try {
            return new String(Base64.getUrlDecoder().decode(v), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return DEFAULT_DEFORM;
        }
    }

    public String pattern() {
        return opts.get("pattern");
    }

    public String mask() {
        return opts.get("mask");
    }

    public boolean flag(String key) {
        return "true".equals(opts.get(key));
    }

    public int number(String key) {
        // A missing or non-integer value falls back to the kind's default, so a SPHERE with no
        // radius reports 2.
        String v = opts.get(key);
        if (v != null) {
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultNumber(kind, key);
    }

    public int radius() {
        return number("radius");
    }

    /**
     * What a tool uses when a number is left out.
     */
    static int defaultNumber(ToolKind kind, String key) {
        // Only radius depends on the kind; any key not listed defaults to 0.
        return switch (key) {
            case "radius" -> switch (kind) {
                case SPHERE, CYL, SET, SPLATTER -> 2;
                case ROCK -> 10;
                default -> 5;
            };
            case "distance", "decay", "height" -> 1;
            case "sphericity" -> 100;
            case "frequency" -> 30;
            case "amplitude" -> 50;
            case "points", "density" -> 5;
            case "range" -> 5;
            default -> 0;
        };
    }

    /** The enabled butcher flags, in alphabetical order so descriptions never jitter. */
    public Set<String> butcherFlags() {
        // Stored names not in BUTCHER_FLAGS are skipped, so hand-edited text cannot enable an
        // unknown flag.
        Set<String> out = new TreeSet<>();
        String v = opts.get("flags");
        if (v != null) {
            for (String f : v.split(",")) {
                if (BUTCHER_FLAGS.contains(f)) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    /**
     * Flat text for the item stack. Semicolons in values are dropped rather than escaped.
     */
    public String encode() {
        StringBuilder sb = new StringBuilder("kind=").append(kind.id());
        for (Map.Entry<String, String> e : opts.entrySet()) {
            // Stripping ';' from values keeps decode's split aligned, so a pattern "a;b" is stored
            // as "ab"; '=' inside a value survives because decode splits at the first '='.
            sb.append(';').append(e.getKey()).append('=').append(e.getValue().replace(";", ""));
        }
        return sb.toString();
    }

    /**
     * Parse a stored item back into a spec, clamping every number to the caps that are live now.
     */
    public static ToolSpec decode(String s, Caps caps) {
        // Null text, or text whose kind cannot be resolved, gives null.
        if (s == null) {
            return null;
        }
        ToolKind kind = null;
        Map<String, String> opts = new LinkedHashMap<>();
        for (String part : s.split(";")) {
            int eq = part.indexOf('=');
            // A part with no '=' or an empty key is skipped; a repeated key keeps its last value,
            // and the last kind= part decides the kind.
            if (eq <= 0) {
                continue;
            }
            String k = part.substring(0, eq);
            String v = part.substring(eq + 1);
            if (k.equals("kind")) {
                // Brush ids are tried before tool ids.
                kind = parseAny(v);
            } else {
                opts.put(k, v);
            }
        }
        if (kind == null) {
            return null;
        }
        // Out-of-range numbers are clamped rather than rejected, so an item made under larger caps
        // still loads: a radius of 20 reads back as 16 under Caps.DEFAULTS.
        clamp(opts, "radius", 0, caps.brushMaxRadius());
        clamp(opts, "height", 1, 2 * caps.brushMaxRadius() + 1);
        clamp(opts, "range", 1, caps.maxRange());
        clamp(opts, "decay", 1, 10);
        clamp(opts, "points", 1, 500);
        clamp(opts, "distance", 0, 32);
        clamp(opts, "sphericity", 1, 100);
        clamp(opts, "frequency", 1, 100);
        clamp(opts, "amplitude", 0, 100);
        clamp(opts, "density", 0, 100);
        return new ToolSpec(kind, opts);
    }

    private static ToolKind parseAny(String id) {
        ToolKind k = ToolKind.parse(id, true);
        return k != null ? k : ToolKind.parse(id, false);
    }

    private static void clamp(Map<String, String> opts, String key, int lo, int hi) {
        String v = opts.get(key);
        if (v == null) {
            return;
        }
        try {
            // A value below the bound rises to it: -3 for radius becomes 0.
            opts.put(key, String.valueOf(Math.max(lo, Math.min(hi, Integer.parseInt(v)))));
        } catch (NumberFormatException e) {
            // Non-integer text is dropped, so number() falls back to the default.
            opts.remove(key);
        }
    }

    public ToolSpec with(String key, String value) {
        Map<String, String> m = new LinkedHashMap<>(opts);
        // A null value removes the key, which is how update clears a mask.
        if (value == null) {
            m.remove(key);
        } else {
            m.put(key, value);
        }
        return new ToolSpec(kind, m);
    }

    /** One line of what the item does, for lore and chat. */
    public String describe() {
        // Parts are joined with " · "; a SET spec with no stored shape shows sphere.
        StringBuilder sb = new StringBuilder(kind.id());
        switch (kind) {
            case SET -> sb.append(" · ").append(opts.getOrDefault("shape", "sphere")).append(" · ").append(pattern());
            case LRBUILD -> sb.append(" · left ").append(opts.get("left")).append(" · right ").append(opts.get("right"));
            case CYCLER -> {
                if (opts.containsKey("property")) {
                    sb.append(" · ").append(opts.get("property"));
                }
            }
            case TREE, FOREST -> sb.append(" · ").append(opts.getOrDefault("type", "oak"));
            case DEFORM -> sb.append(" · ").append(formula());
            default -> {
                if (pattern() != null) {
                    sb.append(" · ").append(pattern());
                }
            }
        }
        // radius() supplies the kind's default when no radius is stored, so the line always shows
        // a number.
        if (kind.hasRadius()) {
            sb.append(" · radius ").append(radius());
        }
        switch (kind) {
            case CYL -> sb.append(" · height ").append(number("height"));
            case SPLATTER -> sb.append(" · decay ").append(number("decay"));
            case ROCK -> sb.append(" · sphericity ").append(number("sphericity"))
                    .append(" · frequency ").append(number("frequency"))
                    .append(" · amplitude ").append(number("amplitude"));
            case FOREST -> sb.append(" · density ").append(number("density")).append("%");
            case SCATTER -> sb.append(" · ").append(number("points")).append(" points, ").append(number("distance")).append(" apart");
            case FLOODFILL -> sb.append(" · range ").append(number("range"));
            default -> {
            }
        }
        // Flags are listed in this fixed order, whatever order they were typed in.
        for (String f : new String[]{"hollow", "air", "origin", "overlay", "full", "raw", "offset"}) {
            if (flag(f)) {
                sb.append(" · ").append(f.equals("full") ? "to the top" : f.equals("air") ? "with air" : f);
            }
        }
        if (kind == ToolKind.BUTCHER && !butcherFlags().isEmpty()) {
            sb.append(" · ").append(String.join(", ", butcherFlags()));
        }
        if (mask() != null) {
            sb.append(" · only on ").append(mask());
        }
        return sb.toString();
    }
}
