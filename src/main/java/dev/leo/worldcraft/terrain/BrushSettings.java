/*
 * Holds one brush configuration, clamping radius and strength on construction, and converts it to
 * and from a string of key=value entries separated by semicolons. decode starts from DEFAULT and
 * overrides only the keys it can read. A round trip through encode and decode keeps mode, radius
 * and the optional strings (minus any ';'), and strength to two decimals. describe builds a
 * one-line label. Mode lists the brush behaviours in a cycling order.
 */
package dev.leo.worldcraft.terrain;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Brush tunings with a compact encoded form.
 */
public record BrushSettings(Mode mode, int radius, double strength, String style, String pattern, String mask) {
    public enum Mode {
        RAISE, LOWER, SMOOTH, FLATTEN, ERODE, PAINT;

        public String id() {
            return this.name().toLowerCase(Locale.ROOT);
        }

        public Mode next() {
            // The order wraps, so PAINT is followed by RAISE.
            return values()[(ordinal() + 1) % values().length];
        }

        public static Mode parse(String s) {
            for (Mode m : values()) {
                // The match ignores case, and an unknown or null id gives null.
                if (m.id().equalsIgnoreCase(s)) {
                    return m;
                }
            }
            return null;
        }

        public static List<String> ids() {
            return Arrays.stream(values()).map(Mode::id).toList();
        }
    }

    public static final BrushSettings DEFAULT = new BrushSettings(Mode.RAISE, 5, 0.5, null, null, null);

    public BrushSettings {
        // Strength is held in [0.1, 1] and radius is at least 1; for example, strength 0 becomes
        // 0.1 and radius -3 becomes 1.
        strength = Math.max(0.1, Math.min(1, strength));
        radius = Math.max(1, radius);
    }

    /** Compact symbolic form ({@code k=v} entries joined by {@code ;}). */
    public String encode() {
        // The insertion order keeps the output order fixed: mode, radius and strength first, then
        // the optional keys.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("mode", mode.id());
        m.put("radius", String.valueOf(radius));
        // Locale.ROOT keeps a '.' decimal separator, so Double.parseDouble can read the value
        // back.
        m.put("strength", String.format(Locale.ROOT, "%.2f", strength));
        if (style != null) {
            m.put("style", style);
        }
        if (pattern != null) {
            m.put("pattern", pattern);
        }
        if (mask != null) {
            m.put("mask", mask);
        }
        StringBuilder sb = new StringBuilder();
        for (var e : m.entrySet()) {
            if (!sb.isEmpty()) {
                sb.append(';');
            }
            // ';' is stripped from values because it separates entries; '=' can stay, because
            // decode splits at the first '='.
            sb.append(e.getKey()).append('=').append(e.getValue().replace(";", ""));
        }
        return sb.toString();
    }

    public static BrushSettings decode(String s) {
        BrushSettings b = DEFAULT;
        if (s == null) {
            return b;
        }
        Mode mode = b.mode;
        int radius = b.radius;
        double strength = b.strength;
        String style = null;
        String pattern = null;
        String mask = null;
        for (String part : s.split(";")) {
            int eq = part.indexOf('=');
            // Entries with no '=' or an empty key are skipped.
            if (eq <= 0) {
                continue;
            }
            String k = part.substring(0, eq);
            String v = part.substring(eq + 1);
            try {
                switch (k) {
                    // An unrecognised mode keeps the earlier value.
                    case "mode" -> mode = Mode.parse(v) != null ? Mode.parse(v) : mode;
                    case "radius" -> radius = Integer.parseInt(v);
                    case "strength" -> strength = Double.parseDouble(v);
                    case "style" -> style = v;
                    case "pattern" -> pattern = v;
                    case "mask" -> mask = v;
                    default -> {
                    }
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // Building through the constructor clamps any out-of-range decoded radius or strength.
        return new BrushSettings(mode, radius, strength, style, pattern, mask);
    }

    public BrushSettings withMode(Mode m) {
        return new BrushSettings(m, radius, strength, style, pattern, mask);
    }

    /** One display line summarising the settings. */
    public String describe() {
        StringBuilder sb = new StringBuilder(mode.id())
                .append(" · radius ").append(radius)
                .append(" · strength ").append(Math.round(strength * 100)).append('%');
        if (mode == Mode.PAINT) {
            // A pattern takes precedence over a style.
            sb.append(" · ").append(pattern != null ? pattern : style != null ? "style " + style : "default style");
        }
        if (mask != null) {
            sb.append(" · only on ").append(mask);
        }
        return sb.toString();
    }
}
