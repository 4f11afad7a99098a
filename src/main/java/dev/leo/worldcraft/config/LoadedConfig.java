/*
 * Builds the whole runtime configuration from config.yml, presets.yml and terrain.yml in one pass,
 * collecting every warning and error in a single Issues. The order of steps matters. Presets are
 * read and checked first. Formula limits are read next because the shared Parser needs them. That
 * parser then validates limits, terrain, tools, nature and create. Limits are read before the API
 * settings, which take them as input. When a file is not valid YAML and a previous configuration
 * exists, every part that comes from that file is reused from previous instead of reloaded.
 */
package dev.leo.worldcraft.config;

import dev.leo.worldcraft.block.BlockRegistry;
import dev.leo.worldcraft.color.BlockColors;
import dev.leo.worldcraft.pattern.ParseException;
import dev.leo.worldcraft.pattern.Parser;
import dev.leo.worldcraft.terrain.TerrainSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Everything read and parsed from the configuration files, in one step. When
 * a file is not valid YAML, the parts read from it are kept from the previous
 * configuration.
 */
public record LoadedConfig(
        Settings settings,
        Limits limits,
        Parser parser,
        Map<String, String> patternPresets,
        Map<String, String> maskPresets,
        TerrainSettings terrain,
        Issues issues,
        ToolSettings tools,
        NatureSettings nature,
        FormulaSettings formulas,
        CreateSettings create,
        RestoreSettings restore,
        ApiSettings api) {

    /**
     * Read the whole configuration from {@code folder}. A file that does not
     * exist reads as empty; a file that is not valid YAML is reported, and
     * what it holds is taken from {@code previous} when there is one.
     */
    public static LoadedConfig load(File folder, BlockRegistry registry, LoadedConfig previous) {
        Issues issues = new Issues();
        // read returns null only for invalid YAML, while a missing file comes back empty. The null
        // checks below therefore mean "broken", not "absent".
        YamlConfiguration config = read(new File(folder, "config.yml"), issues);
        YamlConfiguration presets = read(new File(folder, "presets.yml"), issues);
        YamlConfiguration terrain = read(new File(folder, "terrain.yml"), issues);
        // With no previous configuration, a broken config.yml is not replaced: the loaders below
        // receive null and use their defaults.
        if (config == null && previous != null) {
            issues.error("config.yml", "", "kept the previous configuration");
        }

        Settings settings = config == null ? (previous != null ? previous.settings : Settings.DEFAULTS)
                : Settings.load(config, "config.yml", issues);
        // The colors must exist before any parser is built, because both the preset-checking
        // parser and the main parser use them.
        BlockColors colors = config == null && previous != null ? previous.parser.colors() : CreateSettings.colors(config, registry, issues);

        // The named patterns and masks.
        Map<String, String> pat, msk;
        // A broken presets.yml keeps the presets that are running.
        if (presets == null && previous != null) {
            pat = previous.patternPresets;
            msk = previous.maskPresets;
        } else {
            // With no previous configuration, a broken presets.yml reaches here as null, and
            // section returns empty maps.
            pat = section(presets, "patterns");
            msk = section(presets, "masks");
            if (presets != null) {
                for (String k : presets.getKeys(false)) {
                    if (!k.equals("patterns") && !k.equals("masks")) {
                        issues.warn("presets.yml", k, "unknown section" + Issues.hint(k, List.of("patterns", "masks")));
                    }
                }
            }
            // A preset that does not parse is reported and dropped, the others stay.
            Parser plain = new Parser(registry, Map.of(), Map.of()).colors(colors);
            pat.entrySet().removeIf(e -> {
                try {
                    plain.pattern(e.getValue());
                    return false;
                } catch (ParseException ex) {
                    issues.error("presets.yml", "patterns." + e.getKey(), ex.getMessage() + ": skipped");
                    return true;
                }
            });
            msk.entrySet().removeIf(e -> {
                try {
                    plain.maskNear(e.getValue());
                    return false;
                } catch (ParseException ex) {
                    issues.error("presets.yml", "masks." + e.getKey(), ex.getMessage() + ": skipped");
                    return true;
                }
            });
        }

        // A mask preset with the name of a biome hides that biome behind '$'.
        for (String k : msk.keySet()) {
            // Preset keys are lowercased by section; a key without a namespace is checked as
            // "minecraft:" plus the key.
            if (registry.biomes().contains(k.contains(":") ? k : "minecraft:" + k)) {
                issues.warn("presets.yml", "masks." + k,
                        "has the name of a biome: $" + k + " is this preset, not the biome");
            }
        }

        // Read before the main parser because its formula limits are part of that parser.
        FormulaSettings formulas = config == null && previous != null ? previous.formulas
                : FormulaSettings.load(config, issues);
        // This parser carries the surviving presets, so the settings parsed below may use $ names
        // for them.
        Parser parser = new Parser(registry, Map.copyOf(pat), Map.copyOf(msk)).formulaLimits(formulas.limits())
                .colors(colors);
        // The registry's entity types switch on the unknown-id check for blocked_entities.
        Limits limits = config == null && previous != null ? previous.limits
                : Limits.load(config == null ? null : config.getConfigurationSection("limits"), parser, "config.yml", issues, registry.entityTypes());
        // Depends on terrain.yml being valid rather than on config.yml, although it also reads
        // config.yml's terrain section when that file parsed.
        TerrainSettings terrainSettings = terrain == null && previous != null ? previous.terrain
                : TerrainConfig.load(config == null ? null : config.getConfigurationSection("terrain"), terrain, parser, issues);
        ToolSettings tools = config == null && previous != null ? previous.tools
                : ToolSettings.load(config, parser, issues);
        NatureSettings nature = config == null && previous != null ? previous.nature
                : NatureSettings.load(config, parser, issues);
        CreateSettings create = config == null && previous != null ? previous.create
                : CreateSettings.load(config, parser, issues);
        // Snapshot folders are resolved against the working directory.
        RestoreSettings restore = config == null && previous != null ? previous.restore
                : RestoreSettings.load(config, java.nio.file.Path.of("").toAbsolutePath(), issues);
        // Takes the loaded limits, so it must come after them.
        ApiSettings api = config == null && previous != null ? previous.api : ApiSettings.load(config, limits, issues);

        // Issues is returned with the result so the caller can show everything reported during the
        // load.
        return new LoadedConfig(settings, limits, parser, Map.copyOf(pat), Map.copyOf(msk), terrainSettings, issues,
                tools, nature, formulas, create, restore, api);
    }

    private static Map<String, String> section(YamlConfiguration y, String name) {
        Map<String, String> out = new LinkedHashMap<>();
        if (y == null) {
            return out;
        }
        ConfigurationSection s = y.getConfigurationSection(name);
        if (s == null) {
            return out;
        }
        for (String k : s.getKeys(false)) {
            // Names are lowercased, so keys differing only in case collapse to the last one read.
            // Any value, even a number, is kept as text.
            out.put(k.toLowerCase(Locale.ROOT), String.valueOf(s.get(k)));
        }
        return out;
    }

    /** A missing file is empty; a broken one is reported and {@code null} returned. */
    static YamlConfiguration read(File f, Issues issues) {
        if (!f.exists()) {
            return new YamlConfiguration();
        }
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.loadFromString(java.nio.file.Files.readString(f.toPath(), java.nio.charset.StandardCharsets.UTF_8));
            return y;
        } catch (java.io.IOException | org.bukkit.configuration.InvalidConfigurationException e) {
            // Only the first line of a multi-line parser message is kept, falling back to the
            // exception's text when it has no message.
            String msg = e.getMessage() == null ? e.toString() : e.getMessage().lines().findFirst().orElse("");
            issues.error(f.getName(), "", "not valid YAML: " + msg);
            return null;
        }
    }
}
