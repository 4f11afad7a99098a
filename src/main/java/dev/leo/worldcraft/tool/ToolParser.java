/*
 * Turns a tool or brush command, already split into plain words, --flags and key=value options,
 * into a ToolSpec whose options are all text. parse resolves the kind and rejects any option or
 * flag the kind does not list in keys or flags. A branch for that kind then takes shapes, blocks,
 * tree names or a formula from the words, and assigns trailing whole numbers to the names from
 * numbers in order; the words left over become the pattern. Explicit key=value options then
 * override positional numbers, and every number is range-checked before the spec is built. update
 * edits only radius and mask, and example supplies the usage line that most error messages end
 * with.
 */
package dev.leo.worldcraft.tool;

import dev.leo.worldcraft.config.Issues;
import dev.leo.worldcraft.formula.Formula;
import dev.leo.worldcraft.formula.FormulaException;
import dev.leo.worldcraft.nature.TreeKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Parses tool and brush definitions into a {@link ToolSpec}.
 */
public final class ToolParser {
    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private ToolParser() {
    }

    /** The {@code key=value} options each tool accepts. */
    static List<String> keys(ToolKind k) {
        // The switch result is copied into an ArrayList because the List.of lists cannot take the
        // extra mask key added below.
        List<String> out = new ArrayList<>(switch (k) {
            case SPHERE -> List.of("pattern", "radius");
            case CYL -> List.of("pattern", "radius", "height");
            case SET -> List.of("pattern", "radius", "shape");
            case SPLATTER -> List.of("pattern", "radius", "decay");
            case SCATTER -> List.of("pattern", "radius", "points", "distance");
            case ROCK -> List.of("pattern", "radius", "sphericity", "frequency", "amplitude");
            case GRAVITY, EXTINGUISH, BUTCHER -> List.of("radius");
            case REPL -> List.of("pattern");
            case FLOODFILL -> List.of("pattern", "range");
            case LRBUILD -> List.of("left", "right");
            case FOREST -> List.of("type", "radius", "density");
            case DEFORM -> List.of("radius");
            case TREE -> List.of("type");
            default -> List.of();
        });
        // Every kind for which placesBlocks() holds gets mask as its last allowed key, after its
        // own keys.
        if (k.placesBlocks()) {
            out.add("mask");
        }
        return out;
    }

    /** The {@code --flags} each tool answers to. */
    public static List<String> flags(ToolKind k) {
        return switch (k) {
            case SPHERE, CYL -> List.of("hollow");
            case SCATTER -> List.of("overlay");
            case GRAVITY -> List.of("height");
            // BUTCHER_FLAGS is a Set.of with no fixed iteration order, so it is sorted through a
            // TreeSet to list the flags alphabetically and the same way every time.
            case BUTCHER -> List.copyOf(new TreeSet<>(ToolSpec.BUTCHER_FLAGS));
            case DEFORM -> List.of("raw", "offset");
            case CLIPBOARD -> List.of("air", "origin");
            default -> List.of();
        };
    }

    /**
     * The positional numbers a kind takes, in order: the i-th trailing whole number fills the i-th
     * name, so for CYL the words "stone 3 5" give radius=3 and height=5. TREE falls to the empty
     * default, so any trailing number on a tree tool is an error.
     */
    private static List<String> numbers(ToolKind k) {
        return switch (k) {
            // Splatter takes radius then decay; the other kinds in this case keep only radius.
            case SPHERE, SPLATTER, GRAVITY, EXTINGUISH, BUTCHER -> List.of("radius", "decay").subList(0, k == ToolKind.SPLATTER ? 2 : 1);
            case CYL -> List.of("radius", "height");
            case SCATTER -> List.of("radius", "points", "distance");
            case ROCK -> List.of("radius", "sphericity", "frequency", "amplitude");
            case FLOODFILL -> List.of("range");
            case FOREST -> List.of("radius", "density");
            default -> List.of();
        };
    }

    /** The shapes a set brush can fill. */
    public static final List<String> SET_SHAPES = List.of("cube", "sphere", "cyl");

    /**
     * Turn a tool or brush definition into a spec. {@code words} holds the plain words,
     * {@code flags} the {@code --flags} and {@code kv} the {@code key=value} options; every
     * number is checked against {@code caps}.
     */
    public static ToolSpec parse(boolean brush, String type, List<String> words, Set<String> flags,
                                 Map<String, String> kv, ToolSpec.Caps caps) {
        ToolKind kind = ToolKind.parse(type, brush);
        if (kind == null) {
            List<String> ids = ToolKind.ids(brush);
            // The hint compares the lowercased type against every id valid for brushes or tools,
            // whichever was asked for.
            throw new IllegalArgumentException("Unknown " + (brush ? "brush" : "tool") + " '" + type + "'"
                    + Issues.hint(type.toLowerCase(Locale.ROOT), ids) + ". " + (brush ? "Brushes" : "Tools")
                    + ": " + String.join(", ", ids));
        }
        List<String> allowed = keys(kind);
        // Options are checked before any words are consumed, so a misspelt key fails with a hint
        // and the allowed list, and never reaches a branch.
        for (String k : kv.keySet()) {
            if (!allowed.contains(k)) {
                throw new IllegalArgumentException(allowed.isEmpty() ? kind.id() + " takes no options"
                        : "Unknown option '" + k + "=' for " + kind.id() + Issues.hint(k, allowed) + ". Options: " + String.join(", ", allowed));
            }
        }
        List<String> fl = flags(kind);
        for (String f : flags) {
            if (!fl.contains(f)) {
                throw new IllegalArgumentException(fl.isEmpty() ? kind.id() + " takes no --options"
                        : "Unknown option '--" + f + "' for " + kind.id() + Issues.hint(f, fl) + ". Options: --" + String.join(", --", fl));
            }
        }

        // o collects the final options in insertion order, which later sets the order of the
        // encoded text; rest is a mutable copy of the words that each branch consumes.
        Map<String, String> o = new LinkedHashMap<>();
        List<String> rest = new ArrayList<>(words);
        switch (kind) {
            case SET -> {
                if (rest.isEmpty() && !kv.containsKey("shape")) {
                    throw new IllegalArgumentException("Which shape? /wc brush set <cube|sphere|cyl> [radius] <pattern>");
                }
                // shape= takes precedence, and then the first word is not consumed as a shape.
                String shape = kv.containsKey("shape") ? kv.get("shape") : rest.remove(0);
                // Input is lowercased, and "cylinder" is accepted as another name for cyl.
                shape = shape.toLowerCase(Locale.ROOT).equals("cylinder") ? "cyl" : shape.toLowerCase(Locale.ROOT);
                if (!SET_SHAPES.contains(shape)) {
                    throw new IllegalArgumentException("'" + shape + "' is not a shape" + Issues.hint(shape, SET_SHAPES) + ": cube, sphere or cyl");
                }
                o.put("shape", shape);
                // An optional number right after the shape is the radius.
                if (!rest.isEmpty() && rest.get(0).matches("\\d+")) {
                    // Only a run of digits counts, so "cube 3 stone" gives radius 3 and pattern
                    // "stone", while in "cube stone 3" the 3 stays in the pattern text.
                    o.put("radius", rest.remove(0));
                }
            }
            case LRBUILD -> {
                // Each side comes from left=/right= or else the next word, so with left= given the
                // only word becomes the right block; exactly two blocks must result and any extra
                // word fails.
                String l = kv.containsKey("left") ? kv.get("left") : (rest.isEmpty() ? null : rest.remove(0));
                String r = kv.containsKey("right") ? kv.get("right") : (rest.isEmpty() ? null : rest.remove(0));
                if (l == null || r == null || !rest.isEmpty()) {
                    throw new IllegalArgumentException("lrbuild takes two blocks: /wc tool lrbuild <left click> <right click>, like /wc tool lrbuild air stone");
                }
                o.put("left", l);
                o.put("right", r);
            }
            case FOREST, TREE -> {
                // Trailing numbers fill the numeric options; what is left names the tree.
                List<String> nums = numbers(kind);
                int n = 0;
                // Whole numbers, negatives included, are counted back from the end: "birch 6 10"
                // gives n=2, radius=6, density=10 and the name "birch".
                while (n < rest.size() && rest.get(rest.size() - 1 - n).matches("-?\\d+")) {
                    n++;
                }
                if (n > nums.size()) {
                    throw new IllegalArgumentException(nums.isEmpty()
                            ? kind.id() + " takes no numbers: " + example(kind)
                            : kind.id() + " takes at most " + nums.size() + " numbers (" + String.join(", ", nums) + ")");
                }
                List<String> tail = new ArrayList<>(rest.subList(rest.size() - n, rest.size()));
                for (int i = 0; i < tail.size(); i++) {
                    o.put(nums.get(i), tail.get(i));
                }
                List<String> names = rest.subList(0, rest.size() - n);
                if (names.size() > 1) {
                    throw new IllegalArgumentException(kind.id() + " takes one tree type: " + example(kind));
                }
                // type= overrides any typed name; with neither, the tree is oak.
                String tree = kv.containsKey("type") ? kv.get("type") : (names.isEmpty() ? "oak" : names.get(0));
                // Store the canonical tree id.
                o.put("type", TreeKind.parse(tree).id());
                // The words are all used up, so the pattern check further down sees nothing left
                // and raises no "takes no blocks" error.
                rest = new ArrayList<>();
            }
            case DEFORM -> {
                // A leading digit run is the radius; otherwise it defaults to 5 unless radius= is
                // given, which is copied in below.
                if (!rest.isEmpty() && rest.get(0).matches("\\d+")) {
                    o.put("radius", rest.remove(0));
                } else if (!kv.containsKey("radius")) {
                    o.put("radius", "5");
                }
                // All remaining words, joined by spaces, form the formula, so a formula may
                // contain spaces.
                String text = rest.isEmpty() ? ToolSpec.DEFAULT_DEFORM : String.join(" ", rest);
                try {
                    // The formula is parsed only to validate it over x, y and z, and the result is
                    // discarded; a FormulaException is rethrown so callers only ever see
                    // IllegalArgumentException.
                    Formula.parse(text, List.of("x", "y", "z"), Formula.Limits.DEFAULTS);
                } catch (FormulaException e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
                o.put("formula", ToolSpec.encodeText(text));
                // Clearing rest keeps the formula text from being read as a pattern or as stray
                // blocks.
                rest = new ArrayList<>();
            }
            default -> {
                List<String> nums = numbers(kind);
                int n = 0;
                // Same trailing count as above: "cyl stone 3 5" gives n=2, while "sphere stone 4
                // 5" gives n=2 against one allowed name and fails.
                while (n < rest.size() && rest.get(rest.size() - 1 - n).matches("-?\\d+")) {
                    n++;
                }
                if (n > nums.size()) {
                    throw new IllegalArgumentException(nums.isEmpty()
                            ? kind.id() + " takes no numbers"
                            : kind.id() + " takes at most " + nums.size() + " number" + (nums.size() == 1 ? "" : "s")
                            + " (" + String.join(", ", nums) + ")");
                }
                List<String> tail = new ArrayList<>(rest.subList(rest.size() - n, rest.size()));
                // Only the words before the numbers survive to become the pattern, so "stone,
                // andesite 6" leaves the pattern "stone, andesite".
                rest = new ArrayList<>(rest.subList(0, rest.size() - n));
                for (int i = 0; i < tail.size(); i++) {
                    o.put(nums.get(i), tail.get(i));
                }
            }
        }

        // Copying after the positional pass lets key=value override a number typed by position;
        // shape, left, right and type were already placed by their branches, and mask is handled
        // below.
        for (Map.Entry<String, String> e : kv.entrySet()) {
            if (!e.getKey().equals("mask") && !e.getKey().equals("shape")
                    && !e.getKey().equals("left") && !e.getKey().equals("right") && !e.getKey().equals("type")) {
                o.put(e.getKey(), e.getValue());
            }
        }

        boolean takesPattern = allowed.contains("pattern");
        // pattern= wins over the leftover words, which are joined with single spaces and then
        // trimmed.
        String pattern = kv.containsKey("pattern") ? kv.get("pattern") : String.join(" ", rest);
        if (takesPattern) {
            if (pattern.isBlank()) {
                throw new IllegalArgumentException(kind.id() + " needs blocks: " + example(kind));
            }
            o.put("pattern", pattern.trim());
        } else if (!rest.isEmpty()) {
            // Kinds without a pattern reject leftover words, so "gravity stone 5" fails on
            // "stone".
            throw new IllegalArgumentException(kind.id() + " takes no blocks ('" + String.join(" ", rest) + "'): " + example(kind));
        }

        // Reject numbers outside the configured limits.
        range(o, "radius", 0, caps.brushMaxRadius());
        // Height may reach twice the radius cap plus one, so 33 under Caps.DEFAULTS; the first
        // option out of range throws and the rest go unchecked.
        range(o, "height", 1, 2 * caps.brushMaxRadius() + 1);
        range(o, "decay", 1, 10);
        range(o, "points", 1, 500);
        range(o, "distance", 0, 32);
        range(o, "sphericity", 1, 100);
        range(o, "frequency", 1, 100);
        range(o, "amplitude", 0, 100);
        range(o, "range", 1, caps.maxRange());
        range(o, "density", 0, 100);

        // A blank mask or `mask=*` restricts nothing, so only a real mask is stored.
        if (kv.containsKey("mask")) {
            String m = kv.get("mask");
            if (!m.isBlank() && !m.equals("*")) {
                o.put("mask", m);
            }
        }
        // Each flag is stored as "true"; gravity's --height is stored under the key full, which
        // describe shows as "to the top".
        for (String f : flags) {
            // Butcher flags are stored together as one list below.
            if (kind == ToolKind.BUTCHER) {
                continue;
            }
            o.put(f.equals("height") ? "full" : f, "true");
        }
        if (kind == ToolKind.BUTCHER && !flags.isEmpty()) {
            // Butcher flags are joined in sorted order under flags, the form butcherFlags reads
            // back.
            o.put("flags", String.join(",", new TreeSet<>(flags)));
        }
        return new ToolSpec(kind, o);
    }

    /**
     * Change the radius or mask of an existing spec; any other option is rejected and needs
     * the whole brush written again.
     */
    public static ToolSpec update(ToolSpec spec, Map<String, String> kv, ToolSpec.Caps caps) {
        // Edits are applied one by one to a copy, and spec itself never changes; if a later key
        // fails, the exception discards the earlier edits too.
        ToolSpec out = spec;
        for (Map.Entry<String, String> e : kv.entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            switch (k) {
                case "radius" -> {
                    if (!spec.kind().hasRadius()) {
                        throw new IllegalArgumentException(spec.kind().id() + " has no radius");
                    }
                    // A one-entry map lets the radius reuse range's parsing and error messages.
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("radius", v);
                    range(m, "radius", 0, caps.brushMaxRadius());
                    out = out.with("radius", m.get("radius"));
                }
                case "mask" -> {
                    if (!spec.kind().placesBlocks()) {
                        throw new IllegalArgumentException(spec.kind().id() + " takes no mask");
                    }
                    // A blank or * mask is passed as null, which makes with() remove the key.
                    out = out.with("mask", v.isBlank() || v.equals("*") ? null : v);
                }
                default -> throw new IllegalArgumentException("Only radius= and mask= change the brush in your hand"
                        + Issues.hint(k, List.of("radius", "mask")) + "; write the whole brush to change the rest");
            }
        }
        return out;
    }

    /**
     * Check that one option is a whole number within {@code lo..hi}, failing otherwise.
     */
    private static void range(Map<String, String> o, String key, int lo, int hi) {
        // A missing key passes; text that is not an int, including one too large for an int,
        // fails, and both bounds are inclusive.
        String v = o.get(key);
        if (v == null) {
            return;
        }
        int n;
        try {
            n = Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + key + "=" + v + "' needs a whole number");
        }
        if (n < lo || n > hi) {
            throw new IllegalArgumentException(key + " " + n + " is out of range (" + lo + ".." + hi + ")");
        }
    }

    /** A complete example of each tool, handed back when its body is wrong. */
    public static String example(ToolKind k) {
        // The switch has no default, so the compiler requires every ToolKind to be listed.
        return switch (k) {
            case SPHERE -> "/wc brush sphere stone 4";
            case CYL -> "/wc brush cyl stone 3 5";
            case SET -> "/wc brush set cube 3 stone";
            case SPLATTER -> "/wc brush splatter moss_block 4 3";
            case SCATTER -> "/wc brush scatter poppy 6 10 2 --overlay";
            case ROCK -> "/wc brush rock stone, andesite 6";
            case GRAVITY -> "/wc brush gravity 5";
            case EXTINGUISH -> "/wc brush extinguish 8";
            case BUTCHER -> "/wc brush butcher 8 --animals";
            case REPL -> "/wc tool repl oak_planks";
            case FLOODFILL -> "/wc tool floodfill water 10";
            case LRBUILD -> "/wc tool lrbuild air stone";
            case FOREST -> "/wc brush forest birch 6 10";
            case DEFORM -> "/wc brush deform 6 y-=0.2";
            case TREE -> "/wc tool tree cherry";
            case CLIPBOARD -> "/wc brush clipboard";
            case INFO -> "/wc tool info";
            case CYCLER -> "/wc tool cycler";
            case DELTREE -> "/wc tool deltree";
            case FARWAND -> "/wc tool farwand";
            case NAVWAND -> "/wc tool navwand";
        };
    }

}
