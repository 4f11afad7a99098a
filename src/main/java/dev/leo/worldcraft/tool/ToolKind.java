/*
 * Lists every brush and tool kind. Each constant carries a brush flag and one or more names, and
 * the first name is its id. parse turns a typed word into a kind within one family, and ids lists
 * one family's ids in declaration order.
 */
package dev.leo.worldcraft.tool;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The tool and brush kinds. Each knows the words it is named by and whether it is a brush or a tool.
 */
public enum ToolKind {
    SPHERE(true, "sphere"),
    CYL(true, "cyl", "cylinder"),
    SET(true, "set"),
    CLIPBOARD(true, "clipboard"),
    SPLATTER(true, "splatter"),
    SCATTER(true, "scatter"),
    ROCK(true, "rock", "blob"),
    GRAVITY(true, "gravity", "grav"),
    EXTINGUISH(true, "extinguish", "ex"),
    BUTCHER(true, "butcher", "kill"),
    FOREST(true, "forest"),
    DEFORM(true, "deform"),
    REPL(false, "repl"),
    FLOODFILL(false, "floodfill", "flood"),
    INFO(false, "info"),
    CYCLER(false, "cycler"),
    DELTREE(false, "deltree"),
    FARWAND(false, "farwand"),
    LRBUILD(false, "lrbuild"),
    NAVWAND(false, "navwand"),
    TREE(false, "tree");


    public final boolean brush;
    /**
     * Aliases follow the id and are accepted only by parse.
     */
    private final String[] names;

    ToolKind(boolean brush, String... names) {
        this.brush = brush;
        this.names = names;
    }

    public String id() {
        return names[0];
    }

    /**
     * A brush with a radius (every brush except the clipboard).
     */
    public boolean hasRadius() {
        // Tools, which are not brushes, never report a radius.
        return brush && this != CLIPBOARD;
    }

    /**
     * A brush that places blocks (every brush except butcher, gravity, extinguish and forest).
     */
    public boolean placesBlocks() {
        return brush && this != BUTCHER && this != GRAVITY && this != EXTINGUISH && this != FOREST;
    }

    /**
     * The kind for a word in the tool or brush list, or null.
     */
    public static ToolKind parse(String s, boolean brush) {
        // Lowercasing with Locale.ROOT keeps matching the same under any default locale.
        String t = s.toLowerCase(Locale.ROOT);
        for (ToolKind k : values()) {
            // The flag must match, so a tool word never resolves to a brush and the other way
            // round. The first match in declaration order is returned.
            if (k.brush == brush && Arrays.asList(k.names).contains(t)) {
                return k;
            }
        }
        return null;
    }

    /**
     * The id of every tool or every brush.
     */
    public static List<String> ids(boolean brush) {
        return Arrays.stream(values()).filter(k -> k.brush == brush).map(ToolKind::id).toList();
    }
}
