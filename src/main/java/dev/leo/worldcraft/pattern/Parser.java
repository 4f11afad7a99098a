/*
 * Turns user text into Pattern and Mask objects. Every block name, property, tag, biome and preset
 * is checked against the registry and preset maps given at construction, so a mistake fails with a
 * readable ParseException before anything is placed. A pattern goes through pattern, which hands
 * whole-text presets and formulas to their own paths and otherwise builds index-aligned lists of
 * states, weights and change functions; a null state means the block is computed from the one
 * already at the position. A mask goes through maskNear, which splits entries on top-level commas;
 * combined then splits each entry on 'and', and partTerm, stateTerm and term turn the parts into
 * material sets, property filters or positional conditions. The color table and its map of
 * placeable states are built lazily and cached, and setting a new table clears that cache.
 */
package dev.leo.worldcraft.pattern;

import dev.leo.worldcraft.block.BlockRegistry;
import dev.leo.worldcraft.block.StateTable;
import dev.leo.worldcraft.color.BlockColors;
import dev.leo.worldcraft.config.Issues;
import dev.leo.worldcraft.formula.Formula;
import dev.leo.worldcraft.formula.FormulaException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;

/**
 * Parses pattern and mask strings against the version's block registry.
 *
 * <p>Pattern grammar: comma-separated entries, each {@code block} or
 * {@code N% block}, either all weighted or none. Entries can be
 * {@code #color[value]} (the placeable block whose color best matches),
 * {@code #darken}, {@code #lighten}, {@code #saturate[color]},
 * {@code #averagecolor[color]} and {@code #desaturate[percent]} (relative to
 * the color of the block at the position), or {@code ^block} /
 * {@code ^[state]}, which change the block at that spot keeping its
 * properties while they stay valid, or change only some of its properties.
 * {@code $name} uses a pattern preset and {@code =expr -> block, block}
 * picks from the blocks with a formula of x, y and z.</p>
 *
 * <p>Mask grammar: comma-separated entries; a leading {@code !} or
 * {@code not } negates an entry and parts joined with {@code and} must all
 * match. Parts are block names (with {@code *} globs), {@code #tag},
 * {@code [state]} filters, {@code ^[state]}, {@code solid},
 * {@code exposed}, {@code surface}, {@code above <blocks>} /
 * {@code below <blocks>}, {@code N% chance}, {@code =expr}, a biome as
 * {@code $name} and {@code *} for everything; a whole mask {@code $name}
 * uses a mask preset.</p>
 */
public final class Parser {

    /**
     * Group 1 is the weight, an integer or decimal with no sign, and group 2 is the rest of the
     * entry; "70% stone" gives 70 and "stone". A leading minus cannot match, so of the
     * non-positive weights only zero reaches the check in pattern.
     */
    private static final java.util.regex.Pattern WEIGHT = java.util.regex.Pattern.compile("^(\\d+(?:\\.\\d+)?)\\s*%\\s*(.+)$");
    /**
     * Lowercase ids with an optional namespace; '*' is allowed in the path so mask globs pass,
     * while pattern refuses '*' before an entry ever reaches state.
     */
    private static final java.util.regex.Pattern ID = java.util.regex.Pattern.compile("^(?:[a-z0-9_.-]+:)?[a-z0-9_./*-]+$");

    private final BlockRegistry registry;
    /**
     * Preset name to raw text; lookups in preset use the lowercased name, so only lowercase keys
     * can be found.
     */
    private final Map<String, String> patternPresets;
    private final Map<String, String> maskPresets;
    /** Known block ids, for fast lookups and typo hints. */
    private final Set<String> blockNames = new HashSet<>();
    /** Known biome ids, for fast lookups and typo hints. */
    private final Set<String> biomeNames = new HashSet<>();
    /**
     * Used until formulaLimits(Limits) replaces it; only formulas parsed after that call use the
     * new caps.
     */
    private Formula.Limits formulaLimits = Formula.Limits.DEFAULTS;

    public Parser(BlockRegistry registry, Map<String, String> patternPresets, Map<String, String> maskPresets) {
        this.registry = registry;
        this.patternPresets = patternPresets;
        this.maskPresets = maskPresets;
        // The ids are copied into the set once, so the set reflects the registry as it was at
        // construction.
        for (String block : registry.blocks()) blockNames.add(block);
        biomeNames.addAll(registry.biomes());
    }

    /**
     * Canonical id of a known biome (a {@code minecraft:} prefix is assumed),
     * or null when it is not known.
     */
    public String biome(String name) {
        // " Plains " becomes "minecraft:plains"; a name that already has a namespace is kept as
        // written.
        String id = withNs(name.trim().toLowerCase(Locale.ROOT));
        return biomeNames.contains(id) ? id : null;
    }

    /** A {@code " (did you mean ...)"} suffix for a biome typo, or empty. */
    public String biomeHint(String name) {
        String hint = Issues.closest(withNs(name.trim().toLowerCase(Locale.ROOT)), biomeNames);
        // The hint is shown without the "minecraft:" namespace, matching how users type biome
        // names.
        return hint == null ? "" : " (did you mean '" + hint.replace("minecraft:", "") + "'?)";
    }

    /** Sets the caps used to parse {@code =expr} patterns and masks. */
    public Parser formulaLimits(Formula.Limits limits) {
        this.formulaLimits = limits;
        // Returns this so the setter can be chained after the constructor.
        return this;
    }

    public Formula.Limits formulaLimits() {
        return formulaLimits;
    }

    /**
     * Parses a formula with these caps; formula errors become a
     * {@link ParseException} with the same message.
     */
    public Formula formula(String text, List<String> inputs) throws ParseException {
        try {
            return Formula.parse(text, inputs, formulaLimits);
        } catch (FormulaException exception) {
            // Only the message is carried over; the FormulaException is not attached as a cause.
            throw new ParseException(exception.getMessage());
        }
    }

    /** The inputs seen in {@code =expr} patterns and masks: block coordinates. */
    private static final List<String> XYZ = List.of("x", "y", "z");

    /**
     * Whole-text forms are checked before any comma splitting, so a '$' preset or an '=' formula
     * always takes the entire input rather than a single entry.
     */
    public Pattern pattern(String input) throws ParseException {
        String text = input.trim();
        if (text.isEmpty()) throw new ParseException("Missing pattern: write a block, like 'stone', or a mix, like '70% stone, 30% andesite'");
        if (text.startsWith("$")) {
            // The preset's text is parsed recursively; preset refuses values that start with '$',
            // so this recursion is one level deep. The result keeps everything but swaps in the
            // "$name" text.
            Pattern p = pattern(preset(text, patternPresets, "pattern"));
            return new Pattern(p.states(), p.weights(), text, p.changes(), p.pick(), p.also());
        }
        if (text.startsWith("=")) return formulaPattern(text);

        // split ignores commas inside brackets, so "oak_stairs[facing=north,half=top]" stays one
        // entry.
        List<String> parts = split(text);
        List<String> states = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        List<UnaryOperator<String>> changes = new ArrayList<>();
        // Counts entries that carry a weight, so the check after the loop can demand all or none.
        int weighted = 0;
        boolean also = false;
        for (String raw : parts) {
            String p = raw.trim();
            if (p.isEmpty()) throw new ParseException("Empty entry in pattern '" + text + "' (two commas together?)");
            Matcher m = WEIGHT.matcher(p);
            // Unweighted entries get 1, so "stone, dirt" gives each block the same weight.
            double w = 1;
            if (m.matches()) {
                w = Double.parseDouble(m.group(1));
                // Catches "0%" and "0.0%", the only non-positive values WEIGHT lets through.
                if (w <= 0) throw new ParseException("'" + p + "': the weight must be more than 0%");
                p = m.group(2).trim();
                weighted++;
            }
            if (p.startsWith("#")) {
                colorEntry(p, states, changes);
                // colorEntry always adds exactly one state; #color adds a fixed state, while the
                // relative words add null, which flags the pattern as needing the color table
                // states passed on below.
                if (states.get(states.size() - 1) == null) also = true; // depends on the block already there
            } else if (p.startsWith("!")) {
                throw new ParseException("'" + p + "': '!' works in masks (what to replace), not in a pattern");
            } else if (p.contains("*")) {
                throw new ParseException("'" + p + "': '*' works in masks (what to replace), a pattern needs exact blocks");
            } else if (p.startsWith("^")) {
                change(p, states, changes);
            } else {
                states.add(state(p));
                // A null change marks a fixed block; states, changes and weights gain one element
                // per entry and stay index-aligned.
                changes.add(null);
            }
            weights.add(w);
        }
        // "70% stone, andesite" has weighted = 1 against 2 parts and is refused; weights are
        // stored as given and need not add up to 100.
        if (weighted != 0 && weighted != parts.size())
            throw new ParseException("Give every block in '" + text + "' a weight (like '70% stone, 30% andesite') or none");
        // The last list holds every placeable color table state when some entry depends on the
        // block already there, and is empty otherwise.
        return new Pattern(states, weights, text, changes, null, also ? colorStates() : List.of());
    }

    /** Words after {@code #} in a color entry: {@code #color[value]} and the rest. */
    public static final List<String> COLOR_WORDS =
            List.of("color", "darken", "lighten", "saturate", "desaturate", "averagecolor");

    /** Color table: each block to its color. */
    private BlockColors colors;
    /** Id of each placeable color table block to the state to place. */
    private Map<String, String> colorCanonical;
    /** The color table cut to the ids in colorCanonical, built with it; null when none is placeable. */
    private BlockColors colorPlaceable;

    /** Sets the color table used by color entries. */
    public Parser colors(BlockColors colors) {
        this.colors = colors;
        // Clearing the cached map makes colorCanonical rebuild it from the new table on next use.
        colorCanonical = null;
        return this;
    }

    /** The color table, or the built-in one limited to known blocks when none was set. */
    public BlockColors colors() {
        if (colors == null) {
            Map<String, Integer> builtin = new LinkedHashMap<>(BlockColors.builtin());
            // retainAll keeps the built-in order of the LinkedHashMap but drops ids this registry
            // does not have.
            builtin.keySet().retainAll(blockNames); // only blocks that exist
            // Built once and kept in colors; a later colors(BlockColors) call replaces it.
            colors = new BlockColors(builtin);
        }
        return colors;
    }

    /** id -> state to place, default properties, for the placeable blocks. */
    private Map<String, String> colorCanonical() {
        if (colorCanonical == null) {
            Map<String, String> result = new LinkedHashMap<>();
            Map<String, Integer> placeable = new LinkedHashMap<>();
            for (String id : colors().ids()) {
                // An empty property map asks the registry for the default state; ids it refuses
                // come back null and are skipped, so only placeable blocks are kept.
                String canonical = canonicalOrNull(id, Map.of());
                if (canonical != null) {
                    result.put(id, canonical);
                    placeable.put(id, colors().colorOf(id));
                }
            }
            colorPlaceable = placeable.isEmpty() ? null : new BlockColors(placeable);
            colorCanonical = result;
        }
        return colorCanonical;
    }

    /** The color table's placeable blocks, as states. */
    private List<String> colorStates() {
        // An unmodifiable copy, so callers cannot alter the cached map's contents through it.
        return List.copyOf(colorCanonical().values());
    }

    /** State to place for a color table block (properties reset), or null when not placeable. */
    public String colorState(String id) {
        return colorCanonical().get(id);
    }

    /**
     * {@code #color[v]} places the block nearest to a color; {@code #darken},
     * {@code #lighten}, {@code #saturate[c]}, {@code #averagecolor[c]} and
     * {@code #desaturate[percent]} change the block at the position by its
     * own color.
     */
    private void colorEntry(String p, List<String> states, List<UnaryOperator<String>> changes) throws ParseException {
        // Everything after '#' is lowercased, so "#Color[Red]" yields word "color" and argument
        // "red"; the first '[' starts the argument and the last character must be ']'.
        String body = p.substring(1).trim().toLowerCase(Locale.ROOT);
        String word = body;
        String arg = null;
        int open = body.indexOf('[');
        if (open >= 0) {
            if (!body.endsWith("]")) throw new ParseException("'" + p + "': missing ']' at the end");
            word = body.substring(0, open).trim();
            arg = body.substring(open + 1, body.length() - 1).trim();
        }
        // An unknown word close to a color word gets a hint; otherwise the entry is taken for a
        // block tag, which only masks accept.
        if (!COLOR_WORDS.contains(word)) {
            String hint = Issues.closest(word, COLOR_WORDS);
            if (hint != null) throw new ParseException("Unknown color pattern '#" + word + "' (did you mean '#" + hint + "'?)");
            throw new ParseException("'" + p + "' is a tag: tags work in masks (what to replace); a pattern needs blocks, or a color like '#color[red]' or '#darken'");
        }
        BlockColors table = colors();
        Map<String, String> canon = colorCanonical();

        // darken and lighten take no argument, desaturate's argument is optional with a default of
        // 100 percent, and color, saturate and averagecolor require one.
        boolean needsArg = !word.equals("darken") && !word.equals("lighten") && !word.equals("desaturate");
        if (needsArg && (arg == null || arg.isEmpty()))
            throw new ParseException("'#" + word + "' needs a color, like '#" + word + "[red]' or '#" + word + "[#3a7bd5]'");
        // Any brackets count here, so "#darken[]" is refused because its argument is the empty
        // string rather than null.
        if (!needsArg && arg != null && !word.equals("desaturate"))
            throw new ParseException("'#" + word + "' takes nothing in [ ]");

        int color = 0;
        double percent = 100;
        try {
            if (word.equals("desaturate")) {
                if (arg != null && !arg.isEmpty()) {
                    // "50%" and "50" both give 50.0; an out-of-range value throws
                    // NumberFormatException on purpose so it gets the same range message as text
                    // that is not a number.
                    percent = Double.parseDouble(arg.endsWith("%") ? arg.substring(0, arg.length() - 1) : arg);
                    if (!(percent >= 0 && percent <= 100)) throw new NumberFormatException();
                }
            } else if (arg != null) color = BlockColors.parse(arg);
        } catch (NumberFormatException e) {
            throw new ParseException("'" + p + "': the percent goes from 0 to 100, like '#desaturate[50]'");
        } catch (IllegalArgumentException e) {
            throw new ParseException(e.getMessage());
        }

        // Colors are matched among the placeable table ids only, which canon maps to their default
        // states; usable is null when no table id can be placed.
        BlockColors usable = colorPlaceable;
        if (word.equals("color")) {
            String id = usable == null ? null : canon.get(usable.nearestId(color));
            if (id == null) throw new ParseException("'" + p + "': no block of the color table can be placed");
            states.add(id);
            changes.add(null);
            return;
        }
        // color and percent are reassigned above, so the lambda needs these effectively final
        // copies.
        int targetRgb = color;
        double amount = percent;
        String op = word;
        // The null state marks this entry as computed from the block at the position by the change
        // below.
        states.add(null);
        changes.add(current -> {
            // Only the current block's id is used; its properties are dropped, and the result is
            // always the replacement's default state.
            String baseMaterial = material(current);
            int rgb = table.colorOf(baseMaterial);
            // Blocks without a table color yield null, the same result as any other case where no
            // replacement is found.
            if (rgb < 0 || usable == null) return null;
            String replacement;
            switch (op) {
                case "darken" -> replacement = usable.darker(baseMaterial);
                case "lighten" -> replacement = usable.lighter(baseMaterial);
                case "saturate" -> replacement = usable.nearestId(BlockColors.multiply(rgb, targetRgb));
                case "averagecolor" -> replacement = usable.nearestId(BlockColors.average(rgb, targetRgb));
                // The default case is desaturate, because the word passed the COLOR_WORDS check
                // and color already returned.
                default -> replacement = usable.nearestId(BlockColors.desaturate(rgb, amount));
            }
            // Also null when the nearest match is the block itself.
            return replacement != null && !replacement.equals(baseMaterial) ? canon.get(replacement) : null;
        });
    }

    /**
     * {@code =expr -> block, block}: picks each block from the list using the
     * formula, which reads x, y and z.
     */
    private Pattern formulaPattern(String text) throws ParseException {
        // The first '->' outside brackets splits formula from blocks; in "=(x+z)%2 -> white_wool,
        // black_wool" it sits at index 9, giving body "(x+z)%2" and list "white_wool, black_wool".
        int arrow = topLevel(text, "->");
        if (arrow < 0)
            throw new ParseException("'" + text + "': after the formula write '->' and the blocks it picks from, like '=(x+z)%2 -> white_wool, black_wool'");
        String body = text.substring(1, arrow).trim();
        String list = text.substring(arrow + 2).trim();
        if (body.isEmpty()) throw new ParseException("'" + text + "': write a formula after '=', like '=(x+z)%2 -> white_wool, black_wool'");
        if (list.isEmpty()) throw new ParseException("'" + text + "': write the blocks after '->', like 'white_wool, black_wool'");

        // The formula is parsed before the blocks, so a formula error is reported even when the
        // block list is also wrong.
        Formula f = formula(body, XYZ);
        List<String> states = new ArrayList<>();
        for (String raw : split(list)) {
            String p = raw.trim();
            if (p.isEmpty()) throw new ParseException("Empty entry in pattern '" + text + "' (two commas together?)");
            if (WEIGHT.matcher(p).matches())
                throw new ParseException("'" + p + "': with a formula the blocks have no weights (the formula picks one)");
            // Only plain block states are allowed after the arrow: no per-position changes,
            // colors, globs, presets or nested formulas.
            if (p.startsWith("^") || p.startsWith("#") || p.startsWith("!") || p.contains("*") || p.startsWith("$") || p.startsWith("="))
                throw new ParseException("'" + p + "': after '->' write blocks, like 'stone' or 'oak_stairs[facing=north]'");
            states.add(state(p));
        }
        // Every weight is 1.0 and every change null; the formula f is passed as the picker that
        // chooses among the states.
        return new Pattern(states, Collections.nCopies(states.size(), 1.0), text, Collections.nCopies(states.size(), null), f);
    }

    /** Position of {@code sep} outside all brackets, or -1. */
    static int topLevel(String s, String sep) {
        // Bracket kinds are not matched against each other; depth only counts opening and closing
        // characters.
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Depth never drops below 0, so a stray closing bracket cannot hide a separator that
            // comes later.
            if (c == '(' || c == '[' || c == '{') depth++;
            else if (c == ')' || c == ']' || c == '}') depth = Math.max(0, depth - 1);
            else if (depth == 0 && s.startsWith(sep, i)) return i;
        }
        return -1;
    }

    /**
     * {@code ^block}: the block at the position becomes that block, keeping
     * each of its properties that stays valid on the new block.
     * {@code ^[state]} keeps the block and sets the given properties, when
     * the block has them.
     */
    private void change(String p, List<String> states, List<UnaryOperator<String>> changes) throws ParseException {
        // The body is lowercased before any check, so block ids and property names match registry
        // ids case-insensitively.
        String body = p.substring(1).trim().toLowerCase(Locale.ROOT);
        if (body.isEmpty()) throw new ParseException("'^' needs a block (like '^stone_stairs') or a state (like '^[waterlogged=false]')");
        if (body.startsWith("[")) {
            if (!body.endsWith("]")) throw new ParseException("'" + p + "': missing ']' at the end of the block state");
            // parseProperties reads a whole state string, so a throwaway id "x" is put in front:
            // "[waterlogged=false]" becomes "x[waterlogged=false]".
            Map<String, String> wanted = StateTable.parseProperties("x" + body);
            if (wanted.isEmpty()) throw new ParseException("'" + p + "': write the state to change, like '^[waterlogged=false]'");
            states.add(null); // depends on the block at the position
            changes.add(current -> {
                Map<String, String> props = new LinkedHashMap<>(StateTable.parseProperties(current));
                // The change is all or nothing: if the current block lacks any requested property,
                // nothing is set.
                for (String k : wanted.keySet()) if (!props.containsKey(k)) return null; // block has no such property
                props.putAll(wanted);
                // Values are checked only at run time; a value the current block does not accept
                // makes canonicalOrNull, and so the change, return null.
                return canonicalOrNull(material(current), props);
            });
            return;
        }
        // "^oak_stairs[facing=north]" is refused because '^block' keeps the old state and
        // '^[state]' keeps the old block.
        if (body.contains("["))
            throw new ParseException("'" + p + "': write either '^block' (keeps the state) or '^[state]' (keeps the block)");
        if (!ID.matcher(body).matches()) throw new ParseException("'" + p + "' is not a block name");
        String id = withNs(body);
        if (!blockNames.contains(id)) throw new ParseException(unknownBlock(body));
        // With no properties the registry gives the default state; accepted holds the new block's
        // property names with their default values.
        String def = registry.canonical(id); // properties reset
        Map<String, String> accepted = StateTable.parseProperties(def);
        states.add(def);
        changes.add(current -> {
            Map<String, String> props = new LinkedHashMap<>(accepted);
            // Each property of the current block is tried on top of those already kept and stays
            // only if that combination is valid; if the old block has a=1 and b=2 and the new one
            // only a, b is skipped and a=1 is kept when the new block accepts it.
            for (Map.Entry<String, String> e : StateTable.parseProperties(current).entrySet()) {
                if (!accepted.containsKey(e.getKey())) continue; // this block has no such property
                Map<String, String> one = new LinkedHashMap<>(props);
                one.put(e.getKey(), e.getValue());
                if (canonicalOrNull(id, one) != null) props = one; // keep what is still valid
            }
            // Any property that could not be kept keeps the new block's default value.
            return canonicalOrNull(id, props);
        });
    }

    /** Canonical state, or null when the version has no such combination. */
    private String canonicalOrNull(String id, Map<String, String> props) {
        try {
            // The registry throws IllegalArgumentException for a combination it does not know;
            // turning that into null lets callers test whether a state is valid.
            return registry.canonical(StateTable.withProperties(id, props));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Block id of a state, without its properties. */
    private static String material(String state) {
        // "minecraft:oak_stairs[facing=north]" gives "minecraft:oak_stairs".
        int b = state.indexOf('[');
        return b < 0 ? state : state.substring(0, b);
    }

    /** Words with a meaning in masks. */
    public static final List<String> MASK_WORDS =
            List.of("above", "below", "exposed", "surface", "solid", "chance", "and", "not");

    /** Where the positional mask terms work, named in refusals. */
    static final String NEAR_COMMANDS = "replace, replacenear, removenear, count, trim and copy/cut --mask";

    /** A mask that looks only at the block itself; positional terms are refused. */
    public Mask mask(String input) throws ParseException {
        // Parsing is the same as maskNear; only the positional check below differs.
        Mask m = maskNear(input);
        if (m.positional())
            throw new ParseException("'" + input.trim() + "' looks at the blocks around, the biome, a formula or picks at random: that works in "
                    + NEAR_COMMANDS + ", not here");
        return m;
    }

    /** Parses a mask that may also look at the blocks around, the biome, a formula or chance. */
    public Mask maskNear(String input) throws ParseException {
        String text = input.trim();
        if (text.isEmpty()) throw new ParseException("Missing mask: write the blocks to change, like 'dirt, grass_block' or '!air'");
        // "$name" is a whole-mask preset only when such a preset exists; otherwise it falls
        // through so a biome like "$plains" can still be read by partTerm. Preset text goes
        // through maskNear, so it may be positional, and the result keeps "$name" as its text.
        if (text.startsWith("$") && maskPresets.containsKey(text.substring(1).trim().toLowerCase(Locale.ROOT)))
            return new Mask(maskNear(preset(text, maskPresets, "mask")).terms(), text);
        // A lone "*" becomes a Mask with no terms.
        if (text.equals("*")) return new Mask(List.of(), text);
        List<Mask.Term> terms = new ArrayList<>();
        for (String raw : split(text)) {
            String p = raw.trim();
            if (p.isEmpty()) throw new ParseException("Empty entry in mask '" + text + "' (two commas together?)");
            // A leading '!' or "not " (any case, followed by a space) negates the whole entry,
            // passed on to combined as neg; parts inside can still carry their own negation.
            boolean neg = p.startsWith("!");
            if (neg) p = p.substring(1).trim();
            else if (p.toLowerCase(Locale.ROOT).startsWith("not ")) { neg = true; p = p.substring(4).trim(); }
            terms.add(combined(p, neg, raw.trim()));
        }
        return new Mask(terms, text);
    }

    /**
     * "and" splits only with whitespace or the text's start or end on each side, so "sandstone"
     * stays whole and "stone and exposed" gives "stone" and "exposed".
     */
    private static final java.util.regex.Pattern AND = java.util.regex.Pattern.compile("(?:^|\\s+)and(?:\\s+|$)",
            java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * The lazy group 1 takes whatever comes before the first standalone 'above' or 'below'; "stone
     * above grass_block" gives "stone", "above" and "grass_block".
     */
    private static final java.util.regex.Pattern NEAR = java.util.regex.Pattern.compile("^(.*?)\\s*\\b(above|below)\\s+(.+)$",
            java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * "30% chance" gives 30 in group 1; any case is accepted.
     */
    private static final java.util.regex.Pattern CHANCE = java.util.regex.Pattern.compile("^(\\d+(?:\\.\\d+)?)\\s*%\\s*chance$",
            java.util.regex.Pattern.CASE_INSENSITIVE);

    /** One mask entry: the parts joined by {@code and}, which must all match. */
    private Mask.Term combined(String p, boolean neg, String raw) throws ParseException {
        List<String> parts = new ArrayList<>();
        // The -1 limit keeps trailing empty pieces, so "stone and" fails here instead of silently
        // losing its last part.
        for (String piece : AND.split(p, -1)) {
            String t = piece.trim();
            if (t.isEmpty()) throw new ParseException("'" + raw + "': 'and' needs something on both sides");
            Matcher m = NEAR.matcher(t);
            // a '^' part is a state, not a neighbor condition
            if (m.matches() && !t.startsWith("^")) {
                String left = m.group(1).trim();
                String word = m.group(2).toLowerCase(Locale.ROOT) + " " + m.group(3).trim();
                // In "!above sand" or "not above sand", group 1 is just the negation, which moves
                // onto the condition as "!above sand".
                if (left.equals("!") || left.equalsIgnoreCase("not")) parts.add("!" + word);
                else { if (!left.isBlank()) parts.add(left); parts.add(word); }
            } else parts.add(t);
        }
        // Null means no part has limited the blocks yet; each part with a material set then
        // narrows the intersection.
        Set<String> materials = null;
        Map<String, String> props = new LinkedHashMap<>();
        List<Mask.Near> near = new ArrayList<>();
        List<Mask.Term> not = new ArrayList<>();
        for (String whole : parts) {
            // a leading '!' or 'not ' negates just this part
            String part = whole;
            boolean partNeg = false;
            // This negation covers only the current part, unlike the entry-level negation in
            // maskNear.
            if (part.startsWith("!")) { partNeg = true; part = part.substring(1).trim(); }
            else if (part.toLowerCase(Locale.ROOT).startsWith("not ")) { partNeg = true; part = part.substring(4).trim(); }
            String lower = part.toLowerCase(Locale.ROOT);
            // Catches "above" alone and text such as "stone above", which NEAR cannot split
            // because nothing follows the word.
            for (String w : List.of("above", "below"))
                if (lower.equals(w) || lower.endsWith(" " + w))
                    throw new ParseException("'" + raw + "': after '" + w + "' write blocks, like '" + w
                            + " grass_block' or '" + w + " #logs'");
            Mask.Term t = partTerm(part, lower, raw, near);
            if (partNeg) {
                // A null term means partTerm just appended a condition to near, so that last
                // condition is wrapped in Near.Not; a negated state term goes to the not list.
                if (t == null) near.set(near.size() - 1, new Mask.Near.Not(near.get(near.size() - 1)));
                else not.add(t);
                continue;
            }
            if (t == null) continue; // the condition was added to near
            if (t.materials() != null) {
                // "#logs and oak*" keeps only ids in both sets; the first material part seeds the
                // set with a mutable copy.
                if (materials == null) materials = new HashSet<>(t.materials()); else materials.retainAll(t.materials());
            }
            props.putAll(t.props()); // repeated properties keep the last one
        }
        // Reached only when every material part was valid on its own but their intersection is
        // empty.
        if (materials != null && materials.isEmpty())
            throw new ParseException("'" + raw + "' matches no block (the parts joined with 'and' have nothing in common)");
        // Set.copyOf turns the working set into an unmodifiable one.
        return new Mask.Term(materials == null ? null : Set.copyOf(materials), props, neg, near, not);
    }

    /** One part: null when it only adds a condition to {@code near}, else a state term. */
    private Mask.Term partTerm(String part, String lower, String raw, List<Mask.Near> near) throws ParseException {
        // Checks run in order: formula, chance, a stray weight, biome, exposed, surface, above or
        // below, and finally the state forms in stateTerm.
        if (lower.startsWith("=")) {
            String body = part.trim().substring(1).trim();
            if (body.isEmpty()) throw new ParseException("'" + raw + "': write a formula after '=', like '=y<64'");
            near.add(new Mask.Near.Formula(formula(body, XYZ)));
            return null;
        }
        Matcher ch = CHANCE.matcher(lower);
        if (ch.matches()) {
            // "30% chance" stores 0.3; 0 and values over 100 are refused first.
            double v = Double.parseDouble(ch.group(1));
            if (v <= 0 || v > 100) throw new ParseException("'" + part + "': the chance must be more than 0% and at most 100%");
            near.add(new Mask.Near.Chance(v / 100));
            return null;
        }
        // Any other part starting with a digit and holding a '%', such as "30% stone", is a
        // pattern weight used by mistake.
        if (lower.matches("^\\d.*%.*"))
            throw new ParseException("'" + raw + "': weights (%) work in patterns; in a mask write a chance, like '30% chance'");
        if (lower.startsWith("$")) {
            // Inside an entry '$' can only name a biome; whole-mask presets were already handled
            // in maskNear, and the hint list mixes preset and biome names.
            String name = lower.substring(1).trim();
            String id = biome(name);
            if (id != null) {
                near.add(new Mask.Near.Biome(Set.of(id)));
                return null;
            }
            List<String> known = new ArrayList<>(maskPresets.keySet());
            for (String b : biomeNames) known.add(b.replace("minecraft:", ""));
            throw new ParseException("'" + part + "' is not a mask preset in presets.yml nor a biome" + Issues.hint(name, known));
        }
        if (lower.equals("exposed")) {
            near.add(new Mask.Near.Exposed());
            return null;
        }
        if (lower.equals("surface")) {
            near.add(new Mask.Near.Surface());
            return null;
        }
        if (lower.startsWith("above ") || lower.startsWith("below ")) {
            // 6 is the length of both "above " and "below ".
            String inner = part.substring(6).trim();
            Mask innerMask = maskNear(inner);
            // The blocks after the word are parsed as a full mask but must be one plain entry:
            // "above #logs" passes, "above !air" or "above exposed" are refused.
            if (innerMask.positional() || innerMask.terms().size() != 1 || innerMask.terms().get(0).negated())
                throw new ParseException("'" + part + "': after '" + lower.substring(0, 5)
                        + "' write blocks, like '" + lower.substring(0, 5) + " grass_block' or '" + lower.substring(0, 5) + " #logs'");
            // 'above' is stored as -1 and 'below' as 1, each with the inner mask.
            near.add(new Mask.Near.Neighbor(lower.startsWith("above") ? -1 : 1, innerMask));
            return null;
        }
        return stateTerm(part);
    }

    /**
     * The state-checking parts of a term: {@code solid}, {@code ^[state]}
     * and the plain block, tag and glob forms.
     */
    private Mask.Term stateTerm(String p) throws ParseException {
        String lower = p.toLowerCase(Locale.ROOT).trim();
        if (lower.equals("solid")) {
            Set<String> ids = new HashSet<>();
            // Every registry block for which registry.solid holds, collected anew each time
            // "solid" is parsed.
            for (String b : blockNames) if (registry.solid(b)) ids.add(b);
            return new Mask.Term(Set.copyOf(ids), Map.of(), false);
        }
        if (lower.startsWith("^[")) {
            if (!lower.endsWith("]")) throw new ParseException("'" + p + "': missing ']' at the end of the block state");
            // The same "x" prefix as in change lets parseProperties read the bracketed state.
            Map<String, String> wanted = StateTable.parseProperties("x" + lower.substring(1));
            if (wanted.isEmpty()) throw new ParseException("'" + p + "': write a state, like '^[waterlogged=true]'");
            // Null materials means any block, so only the properties are checked.
            return new Mask.Term(null, wanted, false);
        }
        if (lower.startsWith("^"))
            throw new ParseException("'" + p + "': in a mask '^' takes only a state, like '^[waterlogged=true]'");
        return term(p, false);
    }

    private String preset(String text, Map<String, String> presets, String kind) throws ParseException {
        // The preset name is lowercased, so "$Trees" and "$trees" find the same preset.
        String name = text.substring(1).trim().toLowerCase(Locale.ROOT);
        String v = presets.get(name);
        if (v == null) throw new ParseException("There is no " + kind + " preset '" + name + "' in presets.yml" + Issues.hint(name, presets.keySet()));
        // Refusing chains keeps preset expansion in pattern and maskNear one level deep.
        if (v.trim().startsWith("$"))
            throw new ParseException("The " + kind + " preset '" + name + "' points to another preset: write the blocks instead");
        return v;
    }

    /**
     * The only caller, stateTerm, passes neg as false; negation is applied later in combined.
     */
    private Mask.Term term(String p, boolean neg) throws ParseException {
        String lower = p.toLowerCase(Locale.ROOT);
        String props = "";
        int b = lower.indexOf('[');
        if (b >= 0) {
            if (!lower.endsWith("]")) throw new ParseException("'" + p + "': missing ']' at the end of the block state");
            // props keeps its brackets: "oak_stairs[facing=north]" leaves lower as "oak_stairs"
            // and props as "[facing=north]".
            props = lower.substring(b);
            lower = lower.substring(0, b).trim();
        }
        // With no brackets props is empty, so parseProperties reads just "x".
        Map<String, String> wanted = StateTable.parseProperties("x" + props);
        if (lower.startsWith("#")) {
            String tag = lower.substring(1);
            Set<String> ids = registry.tag(tag);
            // A null result means the tag is unknown; the hint is looked up with the namespace
            // added.
            if (ids == null) throw new ParseException("Unknown block tag '#" + tag + "'" + Issues.hint(withNs(tag), registry.tags()));
            return new Mask.Term(Set.copyOf(ids), wanted, neg);
        }
        // "*[waterlogged=true]" matches any block that has those properties.
        if (lower.equals("*")) return new Mask.Term(null, wanted, neg);
        if (!ID.matcher(lower).matches()) throw new ParseException("'" + p + "' is not a block name");
        String id = withNs(lower);
        // Air is handled before the registry lookup and uses the BlockRegistry.AIR set.
        if (lower.equals("air") || id.equals("minecraft:air")) return new Mask.Term(BlockRegistry.AIR, wanted, neg);
        if (id.contains("*")) { // '*' matches any run of characters in the block id
            // The id is quoted, then each '*' closes the quote, inserts ".*" and reopens it:
            // "minecraft:oak_*" becomes \Qminecraft:oak_\E.*\Q\E, which matches the whole of
            // "minecraft:oak_log".
            java.util.regex.Pattern glob = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(id).replace("*", "\\E.*\\Q"));
            Set<String> ids = new LinkedHashSet<>();
            for (String bl : blockNames) if (glob.matcher(bl).matches()) ids.add(bl);
            if (ids.isEmpty()) throw new ParseException("'" + p + "' matches no block");
            return new Mask.Term(Set.copyOf(ids), wanted, neg);
        }
        if (!blockNames.contains(id)) {
            // A typo of a mask word is suggested only when the text has no namespace.
            String word = Issues.closest(lower, List.of("exposed", "surface", "solid", "above", "below"));
            if (word != null && !lower.contains(":"))
                throw new ParseException("Unknown block or word '" + lower + "' (did you mean '" + word + "'?)");
            throw new ParseException(unknownBlock(lower));
        }
        if (!wanted.isEmpty()) {
            // Validate the property names/values now so a typo fails at parse
            // time instead of matching nothing at run time.
            try { registry.canonical(id + props); }
            catch (IllegalArgumentException e) { throw new ParseException("'" + p + "': " + e.getMessage()); }
        }
        // Properties are stored as given; this check applies only to plain ids, not to tags, globs
        // or '*'.
        return new Mask.Term(Set.of(id), wanted, neg);
    }

    /**
     * Returns the registry's canonical form of the state, so properties the entry leaves out get
     * the block's default values.
     */
    private String state(String p) throws ParseException {
        String lower = p.toLowerCase(Locale.ROOT).trim();
        // Only the name before '[' is checked against ID; the bracketed part goes to the registry,
        // which rejects bad properties.
        int b = lower.indexOf('[');
        String name = b >= 0 ? lower.substring(0, b).trim() : lower;
        if (!ID.matcher(name).matches()) throw new ParseException("'" + p + "' is not a block name");
        String id = withNs(name);
        if (!blockNames.contains(id)) throw new ParseException(unknownBlock(name));
        try {
            return registry.canonical(id + (b >= 0 ? lower.substring(b) : ""));
        } catch (IllegalArgumentException e) {
            throw new ParseException("'" + p + "': " + e.getMessage());
        }
    }

    /** Unknown-block message with a did-you-mean hint when one is close enough. */
    private String unknownBlock(String name) {
        // The hint is searched among namespaced ids but shown without "minecraft:".
        String hint = Issues.closest(withNs(name), blockNames);
        return "Unknown block '" + name + "'" + (hint == null ? "" : " (did you mean '" + hint.replace("minecraft:", "") + "'?)");
    }

    static String withNs(String id) {
        // "stone" becomes "minecraft:stone"; "mod:ore" is unchanged.
        return id.contains(":") ? id : "minecraft:" + id;
    }

    /**
     * Splits on commas only at bracket depth 0, always returning at least one piece: "a,,b" gives
     * "a", "" and "b", and "" gives a single empty piece, which callers refuse.
     */
    static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '[' || c == '(' || c == '{') depth++;
            else if (c == ']' || c == ')' || c == '}') depth = Math.max(0, depth - 1);
            else if (c == ',' && depth == 0) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }
}
