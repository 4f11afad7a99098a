/*
 * Turns user-typed template names into namespaced resource keys, lists and filters the known keys
 * for display and suggestions, and converts a template's block list into a Clipboard. key rejects
 * names that fail the pattern or have empty, "." or ".." path segments. filter and hint show
 * minecraft: keys without their prefix, so matching and hints both use that short form.
 * toClipboard does not depend on the name helpers.
 */
package dev.leo.worldcraft.structure;

import dev.leo.worldcraft.config.Issues;
import dev.leo.worldcraft.edit.Clipboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

public final class Templates {
    /**
     * The namespace and path allow lowercase letters, digits, underscore, dot and hyphen, and only
     * the path may contain slashes, so a valid key has exactly one colon.
     */
    private static final Pattern KEY = Pattern.compile("^[a-z0-9_.-]+:[a-z0-9_./-]+$");

    private Templates() {
    }

    /** Lowercases and namespaces a user template name, or null when it cannot be a valid resource key. */
    public static String key(String name) {
        String n = name.trim().toLowerCase(Locale.ROOT);
        // A name with no namespace gets minecraft:, so " Village/House " becomes
        // "minecraft:village/house".
        if (!n.contains(":")) {
            n = "minecraft:" + n;
        }
        if (!KEY.matcher(n).matches()) {
            return null;
        }
        String path = n.substring(n.indexOf(':') + 1);
        // The pattern allows slashes anywhere in the path, so empty segments are rejected here:
        // "a//b" or "a/" returns null.
        if (path.startsWith("/") || path.endsWith("/") || path.contains("//")) {
            return null;
        }
        // Dot segments pass the pattern but are rejected here, so "x:../y" returns null.
        for (String part : path.split("/")) {
            if (part.equals("..") || part.equals(".")) {
                return null;
            }
        }
        return n;
    }

    /** Sorts and filters template keys by a typed substring; minecraft: names show without the prefix. */
    public static List<String> filter(Collection<String> all, String filter) {
        // The prefix is also removed from the filter, so typing "minecraft:stone" matches the
        // shown form "stone"; a null or empty filter keeps every key.
        String f = filter == null ? "" : filter.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        List<String> out = new ArrayList<>();
        for (String k : all) {
            // 10 is the length of "minecraft:".
            String shown = k.startsWith("minecraft:") ? k.substring(10) : k;
            if (shown.contains(f)) {
                out.add(shown);
            }
        }
        out.sort(null);
        return out;
    }

    /** Builds a hint for an unknown name from the available keys. */
    public static String hint(String name, Collection<String> all) {
        List<String> shown = filter(all, "");
        // The name and the candidates are both compared without the minecraft: prefix.
        return Issues.hint(name.toLowerCase(Locale.ROOT).replace("minecraft:", ""), shown);
    }

    /** One block of a template, relative to its origin. */
    public record Block(int x, int y, int z, int state, byte[] tile) {
    }

    /**
     * Makes a clipboard of size (w,h,d) from the given blocks; blocks outside it are skipped.
     * Jigsaw blocks become air and their tiles are dropped.
     */
    public static Clipboard toClipboard(int w, int h, int d, List<Block> blocks, IntPredicate jigsaw, int air) {
        // The flat layout has x varying fastest, then z, then y; cells that no block sets stay -1.
        int[] states = new int[w * h * d];
        Arrays.fill(states, -1);
        Map<Integer, byte[]> tiles = new HashMap<>();
        for (Block b : blocks) {
            if (b.x() < 0 || b.y() < 0 || b.z() < 0 || b.x() >= w || b.y() >= h || b.z() >= d) {
                continue;
            }
            // For example, with w=4 and d=3, block (1,2,2) lands at (2*3+2)*4+1 = 33.
            int i = (b.y() * d + b.z()) * w + b.x();
            boolean j = jigsaw.test(b.state());
            states[i] = j ? air : b.state();
            if (!j && b.tile() != null) {
                // Tiles are keyed by the same flat index as states.
                tiles.put(i, b.tile());
            }
        }
        return Clipboard.of(w, h, d, 0, 0, 0, states, tiles);
    }
}
