/*
 * Each tree kind has a Paper TreeType name and the spellings users may type, the first of which is
 * its id. parse lowercases the input, removes "minecraft:" and returns the first constant in
 * declaration order that lists the result. If nothing matches, it throws with a message that lists
 * every id. pick turns RANDOM into one of the SURFACE kinds, and extraSoil names soil that some
 * kinds need on top of the default.
 */
package dev.leo.worldcraft.nature;

import dev.leo.worldcraft.config.Issues;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Tree kinds by their Paper TreeType name, with the names they can be
 * written as.
 */
public enum TreeKind {
    OAK("TREE", "oak", "tree", "regular"),
    BIG_OAK("BIG_TREE", "big_oak", "big", "bigtree", "fancy_oak"),
    SPRUCE("REDWOOD", "spruce", "redwood", "sw"),
    TALL_SPRUCE("TALL_REDWOOD", "tall_spruce", "tallredwood", "tallspruce"),
    MEGA_SPRUCE("MEGA_REDWOOD", "mega_spruce", "megaredwood", "megaspruce"),
    MEGA_PINE("MEGA_PINE", "mega_pine", "pine", "megapine"),
    BIRCH("BIRCH", "birch"),
    TALL_BIRCH("TALL_BIRCH", "tall_birch", "tallbirch"),
    JUNGLE("JUNGLE", "jungle", "bigjungle", "big_jungle"),
    SMALL_JUNGLE("SMALL_JUNGLE", "small_jungle", "smalljungle", "shortjungle"),
    JUNGLE_BUSH("JUNGLE_BUSH", "jungle_bush", "junglebush"),
    COCOA("COCOA_TREE", "cocoa", "cocoa_tree"),
    SWAMP("SWAMP", "swamp", "swamptree"),
    ACACIA("ACACIA", "acacia"),
    DARK_OAK("DARK_OAK", "dark_oak", "darkoak"),
    CHERRY("CHERRY", "cherry"),
    AZALEA("AZALEA", "azalea"),
    MANGROVE("MANGROVE", "mangrove"),
    TALL_MANGROVE("TALL_MANGROVE", "tall_mangrove", "tallmangrove"),
    PALE_OAK("PALE_OAK", "pale_oak", "paleoak"),
    PALE_OAK_CREAKING("PALE_OAK_CREAKING", "pale_oak_creaking"),
    RED_MUSHROOM("RED_MUSHROOM", "red_mushroom", "redmushroom"),
    BROWN_MUSHROOM("BROWN_MUSHROOM", "brown_mushroom", "brownmushroom"),
    CRIMSON_FUNGUS("CRIMSON_FUNGUS", "crimson_fungus", "crimson"),
    WARPED_FUNGUS("WARPED_FUNGUS", "warped_fungus", "warped"),
    CHORUS("CHORUS_PLANT", "chorus", "chorus_plant"),
    /** Random pick from the surface kinds, see {@link #pick}. */
    RANDOM(null, "random");

    /** The Paper TreeType name; null for RANDOM. */
    public final String paper;
    /**
     * Every constant lists at least one name, so names[0] always exists for id().
     */
    private final String[] names;

    TreeKind(String paper, String... names) {
        this.paper = paper;
        this.names = names;
    }

    public String id() {
        return names[0];
    }

    /** Plant soil (tag/ids) the kind needs beyond the default. */
    public String extraSoil() {
        return switch (this) {
            case CRIMSON_FUNGUS, WARPED_FUNGUS -> "#nylium";
            case CHORUS -> "end_stone";
            default -> "";
        };
    }

    /** The kinds RANDOM picks from. */
    private static final TreeKind[] SURFACE = {
        OAK, BIG_OAK, SPRUCE, TALL_SPRUCE, BIRCH, TALL_BIRCH,
        SMALL_JUNGLE, ACACIA, DARK_OAK, CHERRY, SWAMP
    };

    /** Collapses RANDOM to one concrete kind; other kinds pass through. */
    public TreeKind pick(Random r) {
        // SURFACE holds 11 kinds, so nextInt returns 0 to 10; for example, 2 picks SPRUCE.
        return this == RANDOM ? SURFACE[r.nextInt(SURFACE.length)] : this;
    }

    public static TreeKind parse(String s) {
        // The replace removes "minecraft:" wherever it appears, so "Minecraft:Big_Oak" becomes
        // "big_oak" and parses as BIG_OAK.
        String t = s.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        // Matching is exact against the listed spellings, with no trimming and no prefix matching.
        for (TreeKind k : values())
            if (Arrays.asList(k.names).contains(t)) return k;
        throw new IllegalArgumentException("Unknown tree '" + s + "'"
                + Issues.hint(t, ids())
                + ". Trees: " + String.join(", ", ids()));
    }

    public static List<String> ids() {
        // There is one id per constant, in declaration order, and it includes "random", so RANDOM
        // appears in hints and error listings.
        return Arrays.stream(values()).map(TreeKind::id).toList();
    }
}
