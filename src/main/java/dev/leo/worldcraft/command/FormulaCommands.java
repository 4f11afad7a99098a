/*
 * Handles the formula subcommands, turning a math expression into a block edit, a biome edit, a
 * deformation, a single computed value or a per-session timeout setting. run maps an alias to its
 * canonical name. calc and timeout read the raw words, while generate, generatebiome and deform go
 * through Args.parse with their own flag set. Those three share one sequence: take the session
 * selection, refuse it if it is over the block limit, build a Space from the mode flags, evaluate
 * through plugin.formulas(), and submit an Edits.Op from the result callback. Parse and argument
 * errors from any of them end in one error message.
 */
package dev.leo.worldcraft.command;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.biome.Cells;
import dev.leo.worldcraft.config.Messages;
import dev.leo.worldcraft.edit.PointsSource;
import dev.leo.worldcraft.formula.Formula;
import dev.leo.worldcraft.formula.Shapes;
import dev.leo.worldcraft.formula.Space;
import dev.leo.worldcraft.paper.Edits;
import dev.leo.worldcraft.pattern.ParseException;
import dev.leo.worldcraft.region.Region;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The formula commands: {@code generate}, {@code generatebiome},
 * {@code deform}, {@code calc} and {@code timeout} - where the shape of an edit
 * is a math expression rather than a list of coordinates.
 *
 * <p>Positions in a formula are integers inside a {@link Space} the player
 * chooses per command (default, {@code --raw}, {@code --offset} or
 * {@code --center}). The current edit session's selection is the box the
 * formula is evaluated over.
 */
final class FormulaCommands {

    /**
     * Canonical subcommand names; handles accepts these and every key of ALIASES.
     */
    static final List<String> SUBS = List.of("generate", "generatebiome", "deform", "calc", "timeout");

    /**
     * Shorthand names; canonical returns any name not found here unchanged, so canonical names
     * pass through as they are.
     */
    static final Map<String, String> ALIASES = Map.of(
            "gen", "generate",
            "genbiome", "generatebiome",
            "calculate", "calc",
            "eval", "calc");

    /**
     * Input variables for block-space formulas; calc passes an empty list instead, so its
     * expression takes no inputs.
     */
    private static final List<String> XYZ = List.of("x", "y", "z");

    private final Worldcraft plugin;
    private final WorldcraftCommand main;
    private final NatureCommands nature;

    FormulaCommands(Worldcraft plugin, WorldcraftCommand main, NatureCommands nature) {
        this.plugin = plugin;
        this.main = main;
        this.nature = nature;
    }

    static boolean handles(String sub) {
        return SUBS.contains(sub) || ALIASES.containsKey(sub);
    }

    static String canonical(String sub) {
        return ALIASES.getOrDefault(sub, sub);
    }

    /**
     * Flags Args.parse accepts per subcommand; generatebiome has no preview because its request
     * always passes false, and calc and timeout never reach Args.parse.
     */
    static Set<String> flags(String sub) {
        return switch (canonical(sub)) {
            case "generate" -> Set.of("hollow", "raw", "offset", "center", "preview");
            case "generatebiome" -> Set.of("hollow", "raw", "offset", "center");
            case "deform" -> Set.of("raw", "offset", "center", "preview");
            default -> Set.of();
        };
    }

    /**
     * Rewrites short flags to their long forms on a clone, leaving the caller's array untouched;
     * element 0 is skipped, matching the start index of 1 given to Args.parse.
     */
    private static String[] aliases(String[] a) {
        var out = a.clone();
        for (int i = 1; i < out.length; i++) {
            out[i] = switch (out[i]) {
                case "-h" -> "--hollow";
                case "-r" -> "--raw";
                case "-o" -> "--offset";
                case "-c" -> "--center";
                default -> out[i];
            };
        }
        return out;
    }

    private Messages msg() {
        return plugin.messages();
    }

    private Edits edits() {
        return plugin.edits();
    }

    /**
     * calc and timeout get the raw words, the rest get parsed Args; ParseException and
     * IllegalArgumentException thrown anywhere below become the "error" message.
     */
    void run(CommandSender s, String sub, String[] a) {
        var c = canonical(sub);
        try {
            switch (c) {
                case "calc" -> calc(s, a);
                case "timeout" -> timeout(s, a);
                default -> {
                    var args = Args.parse(aliases(a), 1, flags(c));
                    // A parse problem is rethrown so it is reported by the same catch as every
                    // other argument error.
                    if (args.problem != null) {
                        throw new IllegalArgumentException(args.problem);
                    }
                    switch (c) {
                        case "generate" -> generate(s, args);
                        case "generatebiome" -> generateBiome(s, args);
                        default -> deform(s, args);
                    }
                }
            }
        } catch (ParseException | IllegalArgumentException e) {
            s.sendMessage(msg().get("error", "message", e.getMessage()));
        }
    }

    // ---- shared plumbing ----

    /** The {@link Space} the shape is evaluated in for {@code args}. */
    private Space space(CommandSender s, Args args, Region region) {
        // Collects every mode flag given; for example --raw --center yields two and is refused,
        // and none gives NORMAL.
        var picked = new java.util.ArrayList<Space.Mode>();
        for (var m : List.of(Space.Mode.RAW, Space.Mode.OFFSET, Space.Mode.CENTER)) {
            if (args.flags.contains(m.flag())) {
                picked.add(m);
            }
        }
        if (picked.size() > 1) {
            throw new IllegalArgumentException("Choose one of --raw, --offset and --center");
        }
        var mode = picked.isEmpty() ? Space.Mode.NORMAL : picked.get(0);
        // The origin stays at 0,0,0 except for OFFSET, which needs a Player's block position;
        // standing at x 10.7, z -3.2 gives 10 and -4, since block coordinates floor.
        var from = new int[]{0, 0, 0};
        if (mode == Space.Mode.OFFSET) {
            if (!(s instanceof Player p)) {
                throw new IllegalArgumentException("--offset counts from where you stand: use it in the game");
            }
            from = new int[]{p.getLocation().getBlockX(), p.getLocation().getBlockY(), p.getLocation().getBlockZ()};
        }
        return Space.of(mode, region.bounds(), from);
    }

    /** Whether {@code blocks} exceeds the sender's block limit; tells the sender if so. */
    private boolean overLimit(CommandSender s, long blocks) {
        // A count equal to maxBlocks still passes; only a strictly larger one is refused and
        // explained with the sender's limit groups.
        var lim = edits().limits(s);
        if (blocks <= lim.maxBlocks()) {
            return false;
        }
        s.sendMessage(msg().get("limit-blocks", "blocks", Edits.fmt(blocks),
                "max", Edits.fmt(lim.maxBlocks()), "groups", String.join(", ", lim.groups())));
        return true;
    }

    private Formula formula(String text, List<String> inputs) throws ParseException {
        // Blank text gives the usage message rather than a parser error, which is also how calc
        // with no expression ends up.
        if (text.isBlank()) {
            throw new WorldcraftCommand.Usage();
        }
        return plugin.config().parser().formula(text, inputs);
    }

    /**
     * Rebuilds the flag suffix for the edit's description in a fixed order and without preview;
     * "--center -h" becomes " --hollow --center".
     */
    private static String mode(Args args) {
        var sb = new StringBuilder();
        for (var f : List.of("hollow", "raw", "offset", "center")) {
            if (args.flags.contains(f)) {
                sb.append(" --").append(f);
            }
        }
        return sb.toString();
    }

    // ---- generate <pattern> <formula> ----

    private void generate(CommandSender s, Args args) throws ParseException {
        // Needs a pattern plus at least one word of formula; join(1) lets the formula contain
        // spaces.
        if (args.positional.size() < 2) {
            throw new WorldcraftCommand.Usage();
        }
        var pattern = plugin.config().parser().pattern(args.positional.get(0));
        var f = formula(args.join(1), XYZ);

        var ses = edits().session(Edits.owner(s));
        var region = main.selection(s, ses);
        // A null selection ends the command with no message sent from here.
        if (region == null) {
            return;
        }
        var w = Bukkit.getWorld(ses.world());
        // The limit is checked against the whole selection volume before evaluation, even though
        // the formula may pick far fewer blocks.
        if (overLimit(s, region.volume())) {
            return;
        }
        var sp = space(s, args, region);
        boolean hollow = args.flags.contains("hollow");

        // The compiled pattern and the interned ids of every state it may place both come from the
        // same block table; placed is handed to the Op.
        var pc = pattern.compile(edits().blocks().table());
        var placed = new java.util.ArrayList<Integer>();
        for (var st : pattern.placedStates()) {
            placed.add(edits().blocks().table().intern(st));
        }
        // One seed feeds both Shapes.generate and every pc.apply call, so each PointsSource built
        // from pts places the same blocks.
        long seed = ThreadLocalRandom.current().nextLong();
        var work = plugin.formulas().work(s);

        s.sendMessage(msg().get("formula-calculating", "blocks", Edits.fmt(region.volume())));
        // The formula runs under work with the region volume as its size; an empty result sends
        // formula-nothing and requests no edit.
        plugin.formulas().compute(s, work, region.volume(),
                () -> Shapes.generate(region, f, sp, hollow, seed, work),
                pts -> {
                    if (pts.length == 0) {
                        s.sendMessage(msg().get("formula-nothing"));
                        return;
                    }
                    // probe only supplies bounds and volume; the Op gets a supplier that builds a
                    // fresh PointsSource over the same points each time.
                    PointsSource.Pick pick = (x, y, z, c) -> pc.apply(x, y, z, c, seed);
                    var probe = new PointsSource(pts, pick);
                    edits().request(s, new Edits.Op("generate", pattern.text() + " " + f.text() + mode(args), w,
                            probe.bounds(), probe.volume(),
                            () -> new PointsSource(pts, pick), placed, null), args.flags.contains("preview"));
                }, null);
    }

    // ---- deform <formula> ----

    private void deform(CommandSender s, Args args) throws ParseException {
        // deform has no pattern, so every positional word from 0 onward is the formula.
        var f = formula(args.join(0), XYZ);

        var ses = edits().session(Edits.owner(s));
        var region = main.selection(s, ses);
        if (region == null) {
            return;
        }
        var w = Bukkit.getWorld(ses.world());
        if (overLimit(s, region.volume())) {
            return;
        }
        var sp = space(s, args, region);

        s.sendMessage(msg().get("formula-calculating", "blocks", Edits.fmt(region.volume())));
        // formulas().deform prepares the moved blocks; its callback builds the Op from the
        // prepared bounds, volume, source and placed states.
        plugin.formulas().deform(s, w, region, f, sp, "deform", prep -> edits().request(s,
                new Edits.Op("deform", f.text() + mode(args), w, prep.bounds(), prep.volume(),
                        prep.source(), prep.placed(), null), args.flags.contains("preview")), null);
    }

    // ---- generatebiome <biome> <formula> ----

    private void generateBiome(CommandSender s, Args args) throws ParseException {
        if (args.positional.size() < 2) {
            throw new WorldcraftCommand.Usage();
        }
        // The first word names the biome and the rest is the formula, as with generate.
        var biome = nature.biome(args.positional.get(0));
        var f = formula(args.join(1), XYZ);

        var ses = edits().session(Edits.owner(s));
        var region = main.selection(s, ses);
        if (region == null) {
            return;
        }
        var w = Bukkit.getWorld(ses.world());
        if (overLimit(s, region.volume())) {
            return;
        }
        var sp = space(s, args, region);
        // The selection's biome cells; compute is sized by the cell count, while the limit check
        // above used the block volume.
        long[] cells = Cells.of(region);
        long seed = ThreadLocalRandom.current().nextLong();
        var work = plugin.formulas().work(s);
        boolean hollow = args.flags.contains("hollow");

        // the formula runs once per biome cell of the region, not per block
        plugin.formulas().compute(s, work, cells.length,
                () -> Shapes.cells(cells, f, sp, hollow, seed, work),
                picked -> {
                    if (picked.length == 0) {
                        s.sendMessage(msg().get("formula-nothing"));
                        return;
                    }
                    // Reports how many cells the formula picked out of the total before the biome
                    // edit is requested, always without preview.
                    s.sendMessage(msg().get("generatebiome-cells", "cells", Edits.fmt(picked.length),
                            "total", Edits.fmt(cells.length), "biome", NatureCommands.short_(biome)));
                    edits().request(s, nature.biomeOp(s, w, region, picked, biome, "generatebiome",
                            NatureCommands.short_(biome) + " " + f.text() + mode(args)), false);
                }, null);
    }

    // ---- calc <expression> ----

    private void calc(CommandSender s, String[] a) throws ParseException {
        // Every word after the subcommand is the expression; with no words the blank text gives
        // usage.
        var text = String.join(" ", Arrays.asList(a).subList(1, a.length));
        var f = formula(text, List.of());
        var work = plugin.formulas().work(s);
        long seed = ThreadLocalRandom.current().nextLong();
        // A size of 1 for a single evaluation, cut off at the work deadline with a fresh random
        // seed each run.
        plugin.formulas().compute(s, work, 1L,
                () -> f.run(seed).deadline(work.deadline).eval(),
                v -> s.sendMessage(msg().get("calc-result", "formula", f.text(), "value", number(v))),
                null);
    }

    /** A result as a player reads it: integers without a fraction, everything else to
     * 10 significant digits, {@code NaN}/infinity spelled out. */
    static String number(double v) {
        // 3.0 prints "3" and -0.0 prints "0"; 1.0/3 rounds to "0.3333333333"; 1e-7 prints "1E-7".
        if (Double.isNaN(v)) {
            return "NaN";
        }
        if (Double.isInfinite(v)) {
            return v > 0 ? "Infinity" : "-Infinity";
        }
        // Below 1e15 a whole value fits a long exactly; 1e20 skips this and prints "1E+20" through
        // BigDecimal.
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return String.valueOf((long) v);
        }
        // BigDecimal(double) takes the exact binary value, so rounding to 10 significant digits
        // hides tails such as 0.1 + 0.2 giving 0.30000000000000004.
        var b = new BigDecimal(v).round(new MathContext(10)).stripTrailingZeros();
        // plain digits for ordinary magnitudes, scientific notation for very small or large ones
        double abs = Math.abs(v);
        return (abs >= 1e-6 && abs < 1e15) ? b.toPlainString() : b.toString();
    }

    /**
     * With no value, shows the effective timeout, the configured default and the maximum; more
     * than one value is a usage error.
     */
    private void timeout(CommandSender s, String[] a) {
        var fs = plugin.config().formulas();
        var ses = edits().session(Edits.owner(s));
        if (a.length < 2) {
            s.sendMessage(msg().get("timeout-current",
                    "ms", String.valueOf(plugin.formulas().timeoutMs(s)),
                    "default", String.valueOf(fs.timeoutMs()),
                    "max", String.valueOf(fs.maxTimeoutMs())));
            return;
        }
        if (a.length > 2) {
            throw new WorldcraftCommand.Usage();
        }
        // Lowercased with Locale.ROOT so "DEFAULT" and "500MS" match the same way in every locale.
        String v = a[1].toLowerCase(Locale.ROOT);
        if (v.equals("default")) {
            // -1 is stored for "default"; the confirmation then prints whatever timeoutMs reports
            // for the sender.
            ses.formulaTimeout = -1;
        } else {
            int ms;
            try {
                // A trailing "ms" is dropped, so "250ms" and "250" both give 250; anything else
                // non-numeric is a usage error.
                ms = Integer.parseInt(v.endsWith("ms") ? v.substring(0, v.length() - 2) : v);
            } catch (NumberFormatException e) {
                throw new WorldcraftCommand.Usage();
            }
            // Accepted range is 1 to the configured maximum, both ends included.
            if (ms < 1 || ms > fs.maxTimeoutMs()) {
                throw new IllegalArgumentException("The timeout must be 1 to " + fs.maxTimeoutMs()
                        + " ms (formulas.max_timeout_ms)");
            }
            ses.formulaTimeout = ms;
        }
        s.sendMessage(msg().get("timeout-set", "ms", String.valueOf(plugin.formulas().timeoutMs(s))));
    }

    // ---- completion ----

    List<String> complete(String sub, String[] a, String last) {
        // positional words typed so far, flags not counted
        long words = Arrays.stream(a).skip(1L).filter(w -> !w.startsWith("-")).count();
        // The word count includes the word being typed, so "generate st" counts 1 and gets block
        // suggestions only for the pattern position; timeout suggests only for its single value.
        return switch (canonical(sub)) {
            case "generate" -> words <= 1L ? main.blockSuggestions(last, false) : List.of();
            case "generatebiome" -> words <= 1L
                    ? WorldcraftCommand.filter(NatureCommands.shortBiomes(), last) : List.of();
            case "timeout" -> a.length == 2 ? WorldcraftCommand.filter(List.of("default", "1000", "5000"), last) : List.of();
            default -> List.of();
        };
    }
}
