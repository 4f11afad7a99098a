/*
 * Reads config.yml's nature section into tree limits and block lists. Unknown keys are only warned
 * about. The numbers go through Settings.Reader with fixed bounds, and the three texts are
 * test-parsed with the shared Parser so that a bad value falls back to its default instead of
 * failing later.
 */
package dev.leo.worldcraft.config;

import dev.leo.worldcraft.pattern.ParseException;
import dev.leo.worldcraft.pattern.Parser;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Settings from config.yml's {@code nature} section: the tree count and size
 * limits, the soil mask, and the flora patterns for grass and sand.
 */
public record NatureSettings(
        int maxTrees,
        int maxSize,
        String soil,
        String floraGrass,
        String floraSand) {

    public static final NatureSettings DEFAULTS = new NatureSettings(300, 32,
            "grass_block, dirt, podzol, coarse_dirt, rooted_dirt, mycelium, moss_block, mud",
            "80% short_grass, 5% dandelion, 5% poppy, 4% cornflower, 3% oxeye_daisy, 3% azure_bluet",
            "90% dead_bush, 10% cactus");

    /**
     * Only used to warn about unknown keys in the section.
     */
    static final List<String> KEYS = List.of("max_trees", "max_size", "soil", "flora_grass", "flora_sand");

    public static NatureSettings load(ConfigurationSection config, Parser parser, Issues issues) {
        // With no nature section, nothing is read or checked and the built-in values apply.
        ConfigurationSection c = config == null ? null : config.getConfigurationSection("nature");
        if (c == null) {
            return DEFAULTS;
        }
        String file = "config.yml";
        for (String k : c.getKeys(false)) {
            if (!KEYS.contains(k)) {
                issues.warn(file, "nature." + k, "unknown setting" + Issues.hint(k, KEYS));
            }
        }
        NatureSettings d = DEFAULTS;
        // The Reader is given the whole config, so its keys carry the "nature." prefix, unlike the
        // keys read from c.
        dev.leo.worldcraft.config.Settings.Reader r = new dev.leo.worldcraft.config.Settings.Reader(config, file, issues);
        return new NatureSettings(
                r.integer("nature.max_trees", d.maxTrees, 1, 5000),
                r.integer("nature.max_size", d.maxSize, 1, 64),
                text(c, parser, issues, "soil", d.soil, true),
                text(c, parser, issues, "flora_grass", d.floraGrass, false),
                text(c, parser, issues, "flora_sand", d.floraSand, false));
    }

    /**
     * Accepted as a single string or a list of entries joined with ", ". A
     * value that does not parse is reported and the default kept.
     */
    private static String text(ConfigurationSection c, Parser parser, Issues issues, String key, String def,
                               boolean mask) {
        Object v = c.get(key);
        if (v == null) {
            return def;
        }
        // Example: a list [grass_block, dirt] becomes "grass_block, dirt". A scalar is taken as
        // its text.
        String text = v instanceof List<?> l
                ? String.join(", ", l.stream().map(String::valueOf).toList())
                : String.valueOf(v);
        try {
            // soil is checked as a mask and the flora as patterns. The parse result is only a
            // check, and the text itself is what is stored.
            if (mask) {
                parser.mask(text);
            } else {
                parser.pattern(text);
            }
            return text;
        } catch (ParseException e) {
            issues.error("config.yml", "nature." + key, e.getMessage() + ": using the default");
            return def;
        }
    }
}
