/*
 * Reads the tool options under the tools section of a Bukkit configuration into an immutable
 * record, taking each missing or rejected value from DEFAULTS. load warns about unknown keys and
 * reads the scalar values through Settings.Reader with per-key bounds. It parses the two mask
 * strings once only to validate them, and keeps the default text when parsing fails. caps passes
 * the brush radius and range limits on as a ToolSpec.Caps.
 */
package dev.leo.worldcraft.config;

import dev.leo.worldcraft.pattern.ParseException;
import dev.leo.worldcraft.pattern.Parser;
import dev.leo.worldcraft.tool.ToolSpec;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/** Tool settings read from the {@code tools} section of config.yml. */
public record ToolSettings(
		String item,
		String navwandItem,
		int range,
		boolean show,
		int brushMaxRadius,
		int maxRange,
		int deltreeRange,
		int superpickaxeMaxRadius,
		String treeBlocks,
		String neverBreak) {

	/**
	 * Returned whole when there is no tools section, and otherwise used value by value as the
	 * fallback for each key.
	 */
	public static final ToolSettings DEFAULTS = new ToolSettings(
			"minecraft:blaze_rod",
			"minecraft:compass",
			200,
			true,
			16,
			32,
			24,
			5,
			"#logs, #leaves, vine, cocoa, bee_nest, mangrove_roots",
			"bedrock, barrier, end_portal_frame, end_portal, end_gateway, nether_portal, " +
					"command_block, chain_command_block, repeating_command_block, structure_block, jigsaw");

	/**
	 * Accepted key names, used only for the unknown-key warning; a key read in load but missing
	 * here would still be read, yet also warned about.
	 */
	static final List<String> KEYS = List.of(
			"item", "navwand_item", "range", "show",
			"brush_max_radius", "max_range", "deltree_range",
			"superpickaxe_max_radius", "tree_blocks", "never_break");

	public ToolSpec.Caps caps() {
		return new ToolSpec.Caps(brushMaxRadius, maxRange);
	}

	public static ToolSettings load(ConfigurationSection config, Parser parser, Issues issues) {
		// A null config or a missing tools section gives DEFAULTS without any warning.
		ConfigurationSection c = config == null ? null : config.getConfigurationSection("tools");
		if (c == null) {
			return DEFAULTS;
		}
		String file = "config.yml";
		// getKeys(false) lists direct children only, so keys nested deeper are never checked.
		for (String k : c.getKeys(false)) {
			if (!KEYS.contains(k)) {
				issues.warn(file, "tools." + k, "unknown setting" + Issues.hint(k, KEYS));
			}
		}
		ToolSettings d = DEFAULTS;
		// The Reader is given the root section, which is why every path below carries the tools.
		// prefix.
		Settings.Reader r = new Settings.Reader(config, file, issues);
		return new ToolSettings(
				r.text("tools.item", d.item),
				r.text("tools.navwand_item", d.navwandItem),
				r.integer("tools.range", d.range, 1, 512),
				r.bool("tools.show", d.show),
				r.integer("tools.brush_max_radius", d.brushMaxRadius, 0, 64),
				r.integer("tools.max_range", d.maxRange, 1, 64),
				r.integer("tools.deltree_range", d.deltreeRange, 4, 64),
				r.integer("tools.superpickaxe_max_radius", d.superpickaxeMaxRadius, 1, 16),
				mask(c, parser, issues, "tree_blocks", d.treeBlocks),
				mask(c, parser, issues, "never_break", d.neverBreak));
	}

	/** Masks are plain text in the config (lists or strings); just syntax-check them here. */
	private static String mask(ConfigurationSection c, Parser parser, Issues issues,
			String key, String def) {
		Object v = c.get(key);
		if (v == null) {
			return def;
		}
		// List entries are joined with ", ", so [#logs, vine] becomes "#logs, vine", and an empty
		// list becomes "".
		String text = v instanceof List<?> l
				? l.stream().map(String::valueOf).reduce((a, b) -> a + ", " + b).orElse("")
				: String.valueOf(v);
		try {
			// The parsed mask is discarded; the stored value is the text, so it is parsed again
			// wherever it is used.
			parser.mask(text);
			return text;
		} catch (ParseException e) {
			issues.error("config.yml", "tools." + key, e.getMessage() + ": using the default");
			return def;
		}
	}
}
