/*
 * Maps block ids to RGB colors, keeping each color's CIELAB value so lookups compare colors by
 * perceived difference. The table comes from a caller's map or from builtin, which reads a bundled
 * resource line by line. nearest memoizes the best block for each 24-bit color, and darker and
 * lighter search the same entries for a nearby shade. Static helpers parse, mix, desaturate and
 * format 0xRRGGBB values independently of any table.
 */
package dev.leo.worldcraft.color;

import dev.leo.worldcraft.config.Issues;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A table of block colors, matched against pixel colors by distance in CIELAB space.
 */
public final class BlockColors {

    /**
     * rgb keeps only the low 24 bits of the table value; lab is computed once here so lookups
     * never convert entries again.
     */
    public record Entry(String id, int rgb, Lab lab) {}

    /** The sixteen dye colors by name. */
    public static final Map<String, Integer> NAMED;

    static {
        Map<String, Integer> colors = new LinkedHashMap<>();
        colors.put("white", 0xE9ECEC);
        colors.put("orange", 0xF07613);
        colors.put("magenta", 0xBD44B3);
        colors.put("light_blue", 0x3AAFD9);
        colors.put("yellow", 0xF8C527);
        colors.put("lime", 0x70B919);
        colors.put("pink", 0xED8DAC);
        colors.put("gray", 0x3E4447);
        colors.put("light_gray", 0x8E8E86);
        colors.put("cyan", 0x158991);
        colors.put("purple", 0x792AAC);
        colors.put("blue", 0x35399D);
        colors.put("brown", 0x724728);
        colors.put("green", 0x546D1B);
        colors.put("red", 0xA02722);
        colors.put("black", 0x141519);
        NAMED = Collections.unmodifiableMap(colors);
    }

    private final List<Entry> entries;
    /**
     * Maps an id to its position in entries, so colorOf and shade find an entry without scanning.
     */
    private final Map<String, Integer> index = new HashMap<>();
    /**
     * Keyed by the 24-bit color, so pixels differing only in alpha share one result; nothing
     * clears it.
     */
    private final ConcurrentHashMap<Integer, Integer> cache = new ConcurrentHashMap<>();

    /** A table of the given block colors. */
    public BlockColors(Map<String, Integer> table) {
        List<Entry> list = new ArrayList<>();
        for (var e : table.entrySet()) {
            // The position is recorded before the add, so it equals the entry's index in the list.
            index.put(e.getKey(), list.size());
            list.add(new Entry(e.getKey(), e.getValue() & 0xFFFFFF, Lab.of(e.getValue())));
        }
        // An empty table is rejected, so nearest always has entry 0 to fall back on.
        if (list.isEmpty()) throw new IllegalArgumentException("the color table is empty");
        entries = List.copyOf(list);
    }

    /** @return The table bundled as {@code block-colors.yml}. */
    public static Map<String, Integer> builtin() {
        Map<String, Integer> out = new LinkedHashMap<>();
        try (InputStream in = BlockColors.class.getResourceAsStream("/block-colors.yml")) {
            if (in == null) throw new IllegalStateException("block-colors.yml is missing from the jar");
            String line;
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            while ((line = r.readLine()) != null) {
                line = line.trim();
                // Blank lines, lines starting with # and lines without a colon are skipped.
                if (line.isEmpty() || line.startsWith("#")) continue;
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String id = line.substring(0, colon).trim();
                String v = line.substring(colon + 1).trim().replace("\"", "");
                // The text before the first colon is the id and the rest, unquoted, goes through
                // parse: a line stone: "#7D7D7D" maps minecraft:stone to 0x7D7D7D. A later line
                // for the same id replaces the earlier one, and a bad value throws from parse.
                out.put(id.contains(":") ? id : "minecraft:" + id, BlockColors.parse(v));
            }
        } catch (IOException e) {
            throw new IllegalStateException("could not read block-colors.yml: " + e.getMessage(), e);
        }
        return out;
    }

    public List<Entry> entries() { return entries; }

    public List<String> ids() {
        List<String> out = new ArrayList<>();
        for (Entry e : entries) out.add(e.id);
        return out;
    }

    public int size() { return entries.size(); }

    /**
     * @param argb A pixel color.
     * @return The index of the block closest to it.
     */
    public int nearest(int argb) {
        // Entries are compared with a strict less-than, so the earlier entry wins a tie.
        return cache.computeIfAbsent(argb & 0xFFFFFF, key -> {
            Lab lab = Lab.of(key);
            int best = 0;
            double bestD = Double.MAX_VALUE;
            for (int i = 0; i < entries.size(); i++) {
                double d = entries.get(i).lab.distance2(lab);
                if (d < bestD) { bestD = d; best = i; }
            }
            return best;
        });
    }

    /** The id of the block closest to a color. */
    public String nearestId(int argb) {
        return entries.get(nearest(argb)).id;
    }

    /** The table's color for a block the table owns; -1 for one it does not know. */
    public int colorOf(String material) {
        Integer i = index.get(material);
        // The stored rgb is already masked to 24 bits.
        return i == null ? -1 : entries.get(i).rgb;
    }

    /**
     * The table's block that is a little darker than {@code material} and closest to it in hue,
     * measured in CIELAB; null when the material is unknown or nothing fits.
     */
    public String darker(String material) {
        return shade(material, -1);
    }

    /** The table's nearest one step up the value axis - see {@link #darker}. */
    public String lighter(String material) {
        return shade(material, 1);
    }

    private String shade(String material, int sign) {
        Integer i = index.get(material);
        if (i == null) return null;
        Lab c = entries.get(i).lab;
        String best = null;
        double bestScore = Double.MAX_VALUE;
        for (Entry e : entries) {
            if (e.id.equals(material)) continue;
            // The lightness step, signed by direction, must be 3 to 25. Score adds the squared a
            // and b gaps to half the squared distance from a step of 10: with equal a and b, a
            // base at L 50 scores 2 against L 62 and rejects L 52 outright.
            double dl = (e.lab.l() - c.l()) * sign;
            if (dl < 3 || dl > 25) continue;
            double da = e.lab.a() - c.a(), db = e.lab.b() - c.b();
            double score = da * da + db * db + 0.5 * (dl - 10) * (dl - 10);
            if (score < bestScore) { bestScore = score; best = e.id; }
        }
        return best;
    }

    /** The channels multiplied, each scaled back to 0..255. */
    public static int multiply(int a, int b) {
        // Integer division rounds down and alpha is dropped: 0xFF8000 times 0x808080 gives 128, 64
        // and 0, that is 0x804000.
        int r = ((a >> 16) & 0xFF) * ((b >> 16) & 0xFF) / 255;
        int g = ((a >> 8) & 0xFF) * ((b >> 8) & 0xFF) / 255;
        int bl = (a & 0xFF) * (b & 0xFF) / 255;
        return (r << 16) | (g << 8) | bl;
    }

    /** Each channel averaged. */
    public static int average(int a, int b) {
        // Each sum is halved with rounding down, so channels 1 and 2 average to 1.
        int r = (((a >> 16) & 0xFF) + ((b >> 16) & 0xFF)) / 2;
        int g = (((a >> 8) & 0xFF) + ((b >> 8) & 0xFF)) / 2;
        int bl = ((a & 0xFF) + (b & 0xFF)) / 2;
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * A color pulled toward its gray luminance by the given percent - percent 0 is the input
     * unchanged, 100 is gray, and anything between is a mix.
     *
     * @param rgb     The base color, {@code 0xRRGGBB}.
     * @param percent 0..100, clamped.
     */
    public static int desaturate(int rgb, double percent) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // The fixed weights give a luminance per pixel. For 0xFF0000 at 50 percent, luma is 76.5,
        // red moves to 165.75 and green and blue to 38.25, which round to 0xA62626.
        double luma = 0.3 * r + 0.59 * g + 0.11 * b;
        double factor = Math.max(0, Math.min(100, percent)) / 100.0;
        return (clamp(r + factor * (luma - r)) << 16)
                | (clamp(g + factor * (luma - g)) << 8)
                | clamp(b + factor * (luma - b));
    }

    /**
     * Rounds to the nearest integer, then limits the value to one channel's 0..255 range.
     */
    private static int clamp(double v) { return (int) Math.max(0, Math.min(255, Math.round(v))); }

    /**
     * @param text A dye name or a hex color.
     * @return The color as {@code 0xRRGGBB}.
     */
    public static int parse(String text) {
        // Lowercasing lets "RED" and "#ABC" through, and dye names are tried before hex.
        String t = text.trim().toLowerCase(Locale.ROOT);
        Integer named = NAMED.get(t);
        if (named != null) return named;
        String hex = t.startsWith("#") ? t.substring(1) : t;
        // The hash is optional, and three digits are doubled, so "#abc" becomes aabbcc and
        // 0xAABBCC.
        if (hex.matches("[0-9a-f]{3}")) hex = "" + hex.charAt(0) + hex.charAt(0)
                + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        if (hex.matches("[0-9a-f]{6}")) return Integer.parseInt(hex, 16);
        // The hint is null when no dye name is close enough, and the message then omits the
        // suggestion.
        String hint = closest(t, NAMED.keySet());
        throw new IllegalArgumentException("'" + text.trim() + "' is not a color: write #RRGGBB (like #3a7bd5)"
                + " or a dye color (red, light_blue...)" + (hint == null ? "" : " (did you mean '" + hint + "'?)"));
    }

    /** The color as {@code #RRGGBB} for display. */
    public static String hex(int rgb) {
        // Prints six uppercase digits with zero padding, so 0x3A7BD5 becomes #3A7BD5.
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }

    /** Delegates to {@link Issues#closest}. */
    static String closest(String input, Collection<String> options) {
        return Issues.closest(input, options);
    }
}
