/*
 * Builds the block color table and the ore, cave and image settings from config.yml. Every value
 * falls back to a built-in default when it is absent or invalid, and each problem goes to Issues
 * with the path and often a close-match hint. Masks and block names are parsed with the given
 * Parser when they are read, so a CreateSettings only ever holds text that parsed. colors and load
 * are independent entry points; defaults runs load with no config and a throwaway Issues.
 */
package dev.leo.worldcraft.config;

import dev.leo.worldcraft.block.BlockRegistry;
import dev.leo.worldcraft.color.BlockColors;
import dev.leo.worldcraft.net.LinkPolicy;
import dev.leo.worldcraft.pattern.ParseException;
import dev.leo.worldcraft.pattern.Parser;
import dev.leo.worldcraft.pattern.Pattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;

/**
 * The ore, cave and image settings of config.yml, and the block color
 * table.
 */
public record CreateSettings(
        String oresMask, String deepslateIn, int maxVein, List<Ore> ores,
        String cavesMask, int lavaY,
        String imagesFolder, int imagesMaxSize, int maxFileKb,
        boolean links, List<String> allowedHosts) {

    /** One vein: its blocks, how big, how many per chunk, and its height band. */
    public record Ore(String name, String block, String deepslate,
                      int size, int perChunk, int minY, int maxY) {
    }

    /**
     * Each key list is matched exactly, so a key in another case is reported as unknown.
     */
    static final List<String> COLOR_KEYS = List.of("remove", "add");
    static final List<String> ORE_KEYS = List.of("mask", "deepslate_in", "max_size", "list");
    static final List<String> ORE_FIELDS = List.of("block", "deepslate", "size", "per_chunk", "min_y", "max_y");
    static final List<String> CAVE_KEYS = List.of("mask", "lava_y");
    static final List<String> IMAGE_KEYS = List.of("folder", "max_size", "max_file_kb", "links", "allowed_hosts");

    static final String ORES_MASK = "stone, deepslate, andesite, diorite, granite, tuff";
    static final String DEEPSLATE_IN = "deepslate, tuff";
    static final String CAVES_MASK = "#base_stone_overworld, #dirt, gravel, sand, sandstone, calcite, *_ore";

    /**
     * The built-in veins: { name, block, deepslate, size, per_chunk, min_y,
     * max_y }, used when config.yml has no ore list.
     */
    static final Object[][] ORES = {
            {"coal", "coal_ore", "deepslate_coal_ore", 17, 20, 0, 192},
            {"iron", "iron_ore", "deepslate_iron_ore", 9, 10, -24, 56},
            {"copper", "copper_ore", "deepslate_copper_ore", 10, 16, -16, 112},
            {"gold", "gold_ore", "deepslate_gold_ore", 9, 4, -64, 32},
            {"redstone", "redstone_ore", "deepslate_redstone_ore", 8, 4, -64, 15},
            {"lapis", "lapis_ore", "deepslate_lapis_ore", 7, 2, -64, 64},
            {"diamond", "diamond_ore", "deepslate_diamond_ore", 8, 7, -64, 16},
            {"emerald", "emerald_ore", "deepslate_emerald_ore", 3, 3, -16, 320}};

    /**
     * Every issue in this class is reported against this file name.
     */
    private static final String FILE = "config.yml";

    /**
     * The block color table: the built-in one with {@code colors.remove}
     * taken off and {@code colors.add} block-to-hex entries put on.
     *
     * <p>Entries for blocks the registry does not know are dropped.
     */
    public static BlockColors colors(ConfigurationSection config, BlockRegistry registry, Issues issues) {
        // The built-in table is first cut down to blocks the registry knows, so the result never
        // names a block this server lacks.
        Map<String, Integer> table = new LinkedHashMap<>(BlockColors.builtin());
        Set<String> known = new HashSet<>(registry.blocks());
        table.keySet().retainAll(known);

        ConfigurationSection c = config == null ? null : config.getConfigurationSection("colors");
        if (c != null) {
            for (String k : c.getKeys(false)) {
                if (!COLOR_KEYS.contains(k)) {
                    issues.warn(FILE, "colors." + k, "unknown setting" + Issues.hint(k, COLOR_KEYS));
                }
            }
            Object rm = c.get("remove");
            // A non-list value is reported and ignored; the type test below then skips removal
            // entirely.
            if (rm != null && !(rm instanceof List)) {
                issues.error(FILE, "colors.remove", "'" + rm + "' is not a list: nothing removed");
            }
            if (rm instanceof List<?> l) {
                for (Object o : l) {
                    String id = id(String.valueOf(o));
                    // remove returns null when the id had no entry, so an unknown name or a
                    // repeated entry is warned about.
                    if (table.remove(id) == null) {
                        issues.warn(FILE, "colors.remove", "'" + o + "' is not in the color table"
                                + hintBlock(id, table.keySet()));
                    }
                }
            }
            ConfigurationSection add = c.getConfigurationSection("add");
            // add exists but is not a section, for example a list; nothing is added.
            if (c.get("add") != null && add == null) {
                issues.error(FILE, "colors.add",
                        "write one block per line, like 'gold_block: \"#F9D849\"'");
            }
            if (add != null) {
                for (String k : add.getKeys(false)) {
                    String id = id(k);
                    // Added entries are checked against the full registry, not the trimmed table,
                    // so any known block can be given a color.
                    if (!known.contains(id)) {
                        issues.error(FILE, "colors.add." + k,
                                "unknown block" + hintBlock(id, known) + ": skipped");
                        continue;
                    }
                    try {
                        // The value is turned to text before parsing; a parse failure skips only
                        // this entry.
                        table.put(id, BlockColors.parse(String.valueOf(add.get(k))));
                    } catch (IllegalArgumentException e) {
                        issues.error(FILE, "colors.add." + k, e.getMessage() + ": skipped");
                    }
                }
            }
        }
        // Removing every entry lands here; the rebuilt table is filtered again so it still names
        // only known blocks.
        if (table.isEmpty()) {
            issues.error(FILE, "colors", "the color table is empty: using the built-in one");
            table = new LinkedHashMap<>(BlockColors.builtin());
            table.keySet().retainAll(known);
        }
        return new BlockColors(table);
    }

    /** Blocks are configured by name; anything with no namespace is vanilla. */
    private static String id(String name) {
        // Trims and lowercases, and adds "minecraft:" only when there is no namespace: "
        // Gold_Block " becomes "minecraft:gold_block" and "mod:x" stays as it is.
        String n = name.trim().toLowerCase(Locale.ROOT);
        return n.contains(":") ? n : "minecraft:" + n;
    }

    /** A "did you mean" for a block, with the names stripped down to read. */
    private static String hintBlock(String id, Collection<String> options) {
        String h = Issues.closest(id, options);
        // Returns an empty string when no option is close enough, so callers can always append the
        // result.
        return h == null ? "" : " (did you mean '" + h.replace("minecraft:", "") + "'?)";
    }

    /** A section with nothing in it: all built-in. */
    public static CreateSettings defaults(Parser parser) {
        // The Issues passed here is discarded, so problems in the built-in values are never
        // reported.
        return load(null, parser, new Issues());
    }

    public static CreateSettings load(ConfigurationSection config, Parser parser, Issues issues) {
        // An empty MemoryConfiguration stands in for a null config, so every reader call falls
        // back to its default.
        Settings.Reader r = new Settings.Reader(
                config == null ? new MemoryConfiguration() : config, FILE, issues);

        unknown(config, "ores", ORE_KEYS, issues);
        unknown(config, "caves", CAVE_KEYS, issues);
        unknown(config, "images", IMAGE_KEYS, issues);

        String oresMask = mask(config, parser, issues, "ores.mask", ORES_MASK);
        String deepslateIn = mask(config, parser, issues, "ores.deepslate_in", DEEPSLATE_IN);
        // A value outside a range such as 1 to 256 is handled by the reader, which reports it and
        // falls back, not by this class.
        int maxVein = r.integer("ores.max_size", 64, 1, 256);

        List<Ore> ores = ores(config, parser, issues);

        String cavesMask = mask(config, parser, issues, "caves.mask", CAVES_MASK);
        int lavaY = r.integer("caves.lava_y", -55, -2048, 2047);

        // A single folder name only: letters, numbers, dots, dashes, underscores, and no "..".
        String folder = config == null ? "images" : String.valueOf(config.get("images.folder", "images")).trim();
        // The pattern already rules out slashes; the dot tests also reject names made of dots,
        // such as "." and "..", which the pattern accepts.
        if (!folder.matches("[A-Za-z0-9._-]+") || folder.contains("..") || folder.matches("\\.+")) {
            issues.error(FILE, "images.folder", "'" + folder
                    + "' is not a folder name (letters, numbers, . _ -): using images");
            folder = "images";
        }
        int maxSize = r.integer("images.max_size", 256, 1, 1024);
        int maxKb = r.integer("images.max_file_kb", 2048, 1, 20480);
        boolean links = r.bool("images.links", false);

        List<String> hosts = new ArrayList<>();
        for (String h : r.list("images.allowed_hosts", List.of())) {
            // Hosts are lowercased before matching, and only matching ones are kept; each bad
            // entry is skipped on its own.
            String v = h.toLowerCase(Locale.ROOT);
            if (LinkPolicy.HOST_PATTERN.matcher(v).matches()) {
                hosts.add(v);
            } else {
                issues.error(FILE, "images.allowed_hosts", "'" + h
                        + "' is not a site (like i.imgur.com or *.imgur.com): skipped");
            }
        }
        // The lists are copied, so the record never shares a list that load could still change.
        return new CreateSettings(oresMask, deepslateIn, maxVein, List.copyOf(ores),
                cavesMask, lavaY, folder, maxSize, maxKb, links, List.copyOf(hosts));
    }

    /** Warns about keys in a section that are not settings. */
    private static void unknown(ConfigurationSection config, String section, List<String> keys, Issues issues) {
        // A missing section, or a value that is not a section, is silently skipped here; other
        // methods report shape errors.
        ConfigurationSection s = config == null ? null : config.getConfigurationSection(section);
        if (s == null) {
            return;
        }
        for (String k : s.getKeys(false)) {
            if (!keys.contains(k)) {
                issues.warn(FILE, section + "." + k, "unknown setting" + Issues.hint(k, keys));
            }
        }
    }

    private static String mask(ConfigurationSection config, Parser parser,
                               Issues issues, String path, String def) {
        // An absent key gives the default without a parse, so the built-in mask texts are never
        // checked here.
        Object v = config == null ? null : config.get(path);
        if (v == null) {
            return def;
        }
        // A mask written as a block list reads fine: join it into a mask.
        String text = v instanceof List<?> l
                ? String.join(", ", l.stream().map(String::valueOf).toList())
                : String.valueOf(v);
        try {
            parser.mask(text);
            return text;
        } catch (ParseException e) {
            issues.error(FILE, path, e.getMessage() + ": using the default");
            return def;
        }
    }

    private static List<Ore> ores(ConfigurationSection config, Parser parser, Issues issues) {
        List<Ore> out = new ArrayList<>();
        ConfigurationSection list = config == null ? null : config.getConfigurationSection("ores.list");
        if (list == null) {
            // No list written: use the built-in veins.
            if (config != null && config.get("ores.list") != null) {
                issues.error(FILE, "ores.list", "write one ore per line: using the default list");
            }
            // Built-in veins also go through ore, so a block the parser rejects is reported under
            // its name and left out.
            for (Object[] o : ORES) {
                Ore ore = ore(parser, issues, "ores.list." + o[0],
                        (String) o[0], (String) o[1], (String) o[2],
                        (int) o[3], (int) o[4], (int) o[5], (int) o[6]);
                if (ore != null) {
                    out.add(ore);
                }
            }
            return out;
        }
        for (String name : list.getKeys(false)) {
            String path = "ores.list." + name;
            ConfigurationSection o = list.getConfigurationSection(name);
            // An entry that is a plain value instead of a section is reported and skipped; the
            // other entries still load.
            if (o == null) {
                issues.error(FILE, path, "write { block: ..., size: ..., "
                        + "per_chunk: ..., min_y: ..., max_y: ... }: skipped");
                continue;
            }
            for (String k : o.getKeys(false)) {
                if (!ORE_FIELDS.contains(k)) {
                    issues.warn(FILE, path + "." + k, "unknown setting" + Issues.hint(k, ORE_FIELDS));
                }
            }
            Object block = o.get("block");
            if (block == null) {
                issues.error(FILE, path + ".block", "missing: skipped");
                continue;
            }
            // The reader is scoped to this entry and labels its issues with the entry path. Bad
            // numbers fall back: size 8, per_chunk 4, min_y -64, max_y 320.
            Settings.Reader r = new Settings.Reader(o, FILE + " (" + path + ")", issues);
            Ore ore = ore(parser, issues, path, name, String.valueOf(block),
                    o.get("deepslate") == null ? null : String.valueOf(o.get("deepslate")),
                    r.integer("size", 8, 1, 256),
                    r.integer("per_chunk", 4, 1, 1000),
                    r.integer("min_y", -64, -2048, 2047),
                    r.integer("max_y", 320, -2048, 2047));
            if (ore != null) {
                out.add(ore);
            }
        }
        return out;
    }

    private static Ore ore(Parser parser, Issues issues, String path, String name,
                            String block, String deepslate, int size, int perChunk, int minY, int maxY) {
        // The block must parse first; without it the whole vein is dropped.
        String b = state(parser, issues, path + ".block", block);
        if (b == null) {
            return null;
        }
        // A deepslate block that is missing, or fails to parse, falls back to the main block after
        // its error is reported.
        String d = deepslate == null ? b : state(parser, issues, path + ".deepslate", deepslate);
        if (d == null) {
            d = b;
        }
        // Equal bounds are allowed, giving a one-layer band; only an inverted band is refused.
        if (minY > maxY) {
            issues.error(FILE, path,
                    "min_y (" + minY + ") is above max_y (" + maxY + "): skipped");
            return null;
        }
        return new Ore(name, b, d, size, perChunk, minY, maxY);
    }

    /** Parses text as a single block state. */
    private static String state(Parser parser, Issues issues, String path, String text) {
        try {
            Pattern p = parser.pattern(text);
            // Requires exactly one state and one placed state, so text giving two or more blocks
            // is rejected with the same "write one block" error.
            if (p.states().size() != 1 || p.placedStates().size() != 1) {
                throw new ParseException("write one block, like 'coal_ore'");
            }
            return p.placedStates().get(0);
        } catch (ParseException e) {
            issues.error(FILE, path, e.getMessage() + ": skipped");
            return null;
        }
    }
}
