/*
 * Runs the biome, plant and structure subcommands of /wc, each reached through the switch in run
 * with parts[0] as the subcommand name, so argument parsing starts at index 1 (index 2 for
 * structure). Handlers find what to work on in one of three ways: the player's own position, the
 * session selection got through main, or a cube around the player. They then pass the work to
 * Edits, Nature or the structure store. Bad input is thrown as IllegalArgumentException and turned
 * into one error message in run; complete offers tab suggestions that follow the same argument
 * order.
 */
package dev.leo.worldcraft.command;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.biome.BiomeStage;
import dev.leo.worldcraft.biome.Cells;
import dev.leo.worldcraft.config.Issues;
import dev.leo.worldcraft.config.Limits;
import dev.leo.worldcraft.config.Messages;
import dev.leo.worldcraft.edit.EmptySource;
import dev.leo.worldcraft.nature.TreeKind;
import dev.leo.worldcraft.paper.Edits;
import dev.leo.worldcraft.paper.Nature;
import dev.leo.worldcraft.paper.PaperBiomes;
import dev.leo.worldcraft.paper.PaperBlocks;
import dev.leo.worldcraft.paper.Session;
import dev.leo.worldcraft.paper.Terrain;
import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Region;
import dev.leo.worldcraft.structure.Templates;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

/**
 * The biome, plant and structure subcommands of {@code /wc}, built on
 * {@link Nature} and {@link Templates}.
 */
final class NatureCommands {

    /** Subcommands this class serves. */
    static final List<String> SUBS = List.of(
            "biomelist", "biomeinfo", "setbiome", "forest", "forestgen", "flora", "pumpkins", "structure");

    /**
     * Rows per page for both biomelist and structure list.
     */
    private static final int PAGE = 15;

    private final Worldcraft plugin;
    private final WorldcraftCommand main;

    NatureCommands(Worldcraft plugin, WorldcraftCommand main) {
        this.plugin = plugin;
        this.main = main;
    }

    private Messages msg() {
        return plugin.messages();
    }

    private Edits edits() {
        return plugin.edits();
    }

    /**
     * Bad arguments are reported to the sender as an error message.
     */
    void run(CommandSender sender, String sub, String[] parts) {
        // NumberFormatException extends IllegalArgumentException, so a page or size too large for
        // an int ends here as an error message too; other exceptions pass on to the caller.
        try {
            switch (sub) {
                case "biomelist" -> biomeList(sender, parts);
                case "biomeinfo" -> biomeInfo(sender, parts);
                case "setbiome" -> setBiome(sender, parts);
                // forest and flora work on the selection; forestgen and pumpkins work on a cube
                // around the player.
                case "forest", "flora" -> selectionNature(sender, parts, sub);
                case "forestgen", "pumpkins" -> aroundNature(sender, parts, sub);
                case "structure" -> structure(sender, parts);
                default -> throw new WorldcraftCommand.Usage();
            }
        } catch (IllegalArgumentException e) {
            sender.sendMessage(msg().get("error", "message", e.getMessage()));
        }
    }

    // -------------------------------------------------------------------- shared

    /** Short flags mapped to their long forms, before the parse. */
    private static String[] aliases(String[] parts) {
        // The clone leaves the caller's array as it was; index 0 is the subcommand and is skipped.
        // Only the exact tokens -t and -p are rewritten.
        String[] out = parts.clone();
        for (int i = 1; i < out.length; i++) {
            if (out[i].equals("-t")) {
                out[i] = "--target";
            } else if (out[i].equals("-p")) {
                out[i] = "--here";
            }
        }
        return out;
    }

    /**
     * Returns null after telling a non-player sender why, so every caller must stop on null.
     */
    private Player player(CommandSender sender) {
        if (sender instanceof Player p) {
            return p;
        }
        sender.sendMessage(msg().get("players-only"));
        return null;
    }

    // -------------------------------------------------------------------- biomes

    private void biomeList(CommandSender sender, String[] parts) {
        // Arguments may come in any order: a token of digits only sets the page, and any other
        // token sets the filter; a later token of the same kind replaces an earlier one. Example:
        // "biomelist 2 plain" gives page 2 and filter "plain".
        int page = 1;
        String filter = "";
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].matches("\\d+")) {
                page = Integer.parseInt(parts[i]);
            } else {
                filter = parts[i].toLowerCase(Locale.ROOT);
            }
        }
        // Shown without the minecraft: namespace, filtered and paginated.
        List<String> all = new ArrayList<>();
        for (String b : PaperBiomes.names()) {
            String shown = b.startsWith("minecraft:") ? b.substring("minecraft:".length()) : b;
            // The namespace is also dropped from the filter, so "minecraft:plains" still matches
            // the shown "plains"; an empty filter matches every biome.
            if (shown.contains(filter.replace("minecraft:", ""))) {
                all.add(shown);
            }
        }
        // Ceiling division with at least one page, so an empty list still reads page 1 of 1.
        // Example: 40 biomes give (40 + 14) / 15 = 3 pages.
        int pages = Math.max(1, (all.size() + PAGE - 1) / PAGE);
        // The clamp keeps subList in bounds: page 0 becomes 1 and page 99 of 3 becomes 3. With 40
        // entries, page 3 shows indexes 30 to 39.
        page = Math.max(1, Math.min(page, pages));
        sender.sendMessage(msg().get("biomelist-header",
                "count", String.valueOf(all.size()), "page", String.valueOf(page), "pages", String.valueOf(pages)));
        for (String b : all.subList((page - 1) * PAGE, Math.min(all.size(), page * PAGE))) {
            sender.sendMessage(msg().get("biomelist-line", "biome", b));
        }
    }

    private void biomeInfo(CommandSender sender, String[] parts) {
        Args args = Args.parse(aliases(parts), 1, Set.of("target", "here"));
        if (args.problem != null) {
            throw new IllegalArgumentException(args.problem);
        }
        if (!args.positional.isEmpty()) {
            throw new WorldcraftCommand.Usage();
        }
        // Either flag reports one block; when both are given, --target wins.
        if (args.flags.contains("target") || args.flags.contains("here")) {
            Player p = player(sender);
            if (p == null) {
                return;
            }
            int x;
            int y;
            int z;
            if (args.flags.contains("target")) {
                // The block looked at is the one read.
                RayTraceResult hit = Terrain.look(p, plugin.config().tools().range());
                if (hit == null || hit.getHitBlock() == null) {
                    sender.sendMessage(msg().get("tool-no-target",
                            "range", String.valueOf(plugin.config().tools().range())));
                    return;
                }
                x = hit.getHitBlock().getX();
                y = hit.getHitBlock().getY();
                z = hit.getHitBlock().getZ();
            } else {
                Location l = p.getLocation();
                x = l.getBlockX();
                y = l.getBlockY();
                z = l.getBlockZ();
            }
            sender.sendMessage(msg().get("biomeinfo-one",
                    "pos", x + " " + y + " " + z, "biome", short_(PaperBiomes.at(p.getWorld(), x, y, z))));
            return;
        }
        // Without a flag the whole selection is measured, subject to the block limit checked in
        // readable.
        Session ses = edits().session(Edits.owner(sender));
        Region region = readable(sender, ses);
        if (region == null) {
            return;
        }
        World w = Bukkit.getWorld(ses.world());
        // Blocks per biome: each 4x4x4 cell counts the blocks it has inside the region.
        Map<String, Long> counts = new TreeMap<>();
        PaperBiomes bw = new PaperBiomes(plugin, w);
        Box box = region.bounds();
        // The callback gets each cell's corner and biome and counts the cell's 64 blocks that lie
        // inside the region. A cell fully inside adds 64. A cell with only 2 of its 4 x columns
        // inside adds 2 * 4 * 4 = 32.
        BiomeStage st = BiomeStage.read(bw, Cells.of(region), (cx, cy, cz, biome) -> {
            long n = 0;
            for (int dx = 0; dx < 4; dx++) {
                for (int dy = 0; dy < 4; dy++) {
                    for (int dz = 0; dz < 4; dz++) {
                        if (box.contains(cx + dx, cy + dy, cz + dz)
                                && region.contains(cx + dx, cy + dy, cz + dz)) {
                            n++;
                        }
                    }
                }
            }
            // Cells that touch none of the region's blocks add nothing, so a biome only next to
            // the selection is not listed.
            if (n > 0) {
                counts.merge(biome, n, Long::sum);
            }
        });
        // The report is built in the completion callback, after every cell has been counted, and
        // the biome reader is closed there and not earlier.
        edits().readStage(sender, w, new EmptySource(box), "biomeinfo", st, () -> {
            // Closed once the read has finished.
            bw.close();
            // Percentages are taken from the counted total; Math.max(1, total) stops a division by
            // zero when nothing was counted. Example: 96 of 128 blocks shows 75.0.
            long total = counts.values().stream().mapToLong(Long::longValue).sum();
            sender.sendMessage(msg().get("biomeinfo-header",
                    "count", String.valueOf(counts.size()), "blocks", Edits.fmt(total)));
            // Largest counts first and only the top ten lines, while the header still gives the
            // number of all biomes found.
            counts.entrySet().stream()
                    .sorted((o1, o2) -> Long.compare(o2.getValue(), o1.getValue()))
                    .limit(10)
                    .forEach(e -> sender.sendMessage(msg().get("biomeinfo-line",
                            "biome", short_(e.getKey()),
                            "percent", String.format(Locale.ROOT, "%.1f", 100.0 * e.getValue() / Math.max(1, total)))));
        });
    }

    /** The name without the namespace, as the listings show it. */
    static String short_(String biome) {
        // Only the minecraft: namespace is removed; ids in other namespaces are kept whole.
        return biome.startsWith("minecraft:") ? biome.substring("minecraft:".length()) : biome;
    }

    /**
     * Resolves a biome name to its id, or throws with a hint.
     */
    String biome(String name) {
        // The parser returns null for an unknown name, and its hint is added to the message before
        // the pointer to biomelist.
        String id = plugin.config().parser().biome(name);
        if (id == null) {
            throw new IllegalArgumentException("Unknown biome '" + name + "'"
                    + plugin.config().parser().biomeHint(name) + ". See /wc biomelist");
        }
        return id;
    }

    private void setBiome(CommandSender sender, String[] parts) {
        Args args = Args.parse(aliases(parts), 1, Set.of("here"));
        if (args.problem != null) {
            throw new IllegalArgumentException(args.problem);
        }
        // Exactly one positional, the biome name, which is resolved before any session or player
        // lookup, so a bad name fails first.
        if (args.positional.size() != 1) {
            throw new WorldcraftCommand.Usage();
        }
        String biome = biome(args.positional.get(0));
        Session ses = edits().session(Edits.owner(sender));
        // --here changes only the block the player stands in; otherwise the selection.
        Region region;
        World w;
        if (args.flags.contains("here")) {
            Player p = player(sender);
            if (p == null) {
                return;
            }
            Location l = p.getLocation();
            // A one-block box at the player's feet; Cells.of then gives the cells it touches, and
            // the message reports that count.
            region = new Box(l.getBlockX(), l.getBlockY(), l.getBlockZ(),
                    l.getBlockX(), l.getBlockY(), l.getBlockZ());
            w = p.getWorld();
        } else {
            region = main.selection(sender, ses);
            if (region == null) {
                return;
            }
            w = Bukkit.getWorld(ses.world());
        }
        // The cells are computed once and used both for the message and for the operation.
        long[] cells = Cells.of(region);
        sender.sendMessage(msg().get("setbiome-cells",
                "cells", Edits.fmt(cells.length), "biome", short_(biome)));
        edits().request(sender, biomeOp(sender, w, region, cells, biome, "setbiome", short_(biome)), false);
    }

    /**
     * One biome per cell, honouring the session gmask.
     *
     * @param sender the player whose session carries the gmask
     */
    Edits.Op biomeOp(CommandSender sender, World w, Region region, long[] cells,
                     String biome, String kind, String detail) {
        Box bounds = region.bounds();
        // The gmask is read from the sender's session and compiled once for this world, and not
        // once per cell.
        Mask gmask = edits().session(Edits.owner(sender)).gmask;
        Mask.Compiled gm = gmask == null ? null : edits().compile(gmask, w);
        // One random seed for the whole operation, so every cell's mask test uses the same seed.
        long seed = ThreadLocalRandom.current().nextLong();
        PaperBlocks blocks = edits().blocks();
        // Without a global mask every cell gets the biome; with one, the block
        // at the cell's center decides.
        BiomeStage.Step pick = gm == null
                ? (i, x, y, z, c) -> biome
                : (i, x, y, z, c) -> {
                    // The mask looks at the block Cells.center picks for the cell within the
                    // bounds and is given that block's state id; its result chooses between the
                    // biome and null.
                    int[] m = Cells.center(x, y, z, bounds);
                    int st = blocks.id(w.getBlockData(m[0], m[1], m[2]));
                    return gm.test(m[0], m[1], m[2], st, null, seed) ? biome : null;
                };
        // No blocks change, so the block source is empty and the block list is empty; the biome
        // change is added as BiomeWork that applies the chosen step to each cell.
        return new Edits.Op(kind, detail, w, bounds, region.volume(),
                () -> new EmptySource(bounds), List.of(), null)
                .with(new Edits.BiomeWork(
                        (bw, sink) -> BiomeStage.apply(bw, cells, pick, sink), ""));
    }

    /** The selection to read, or null after telling the sender why. */
    private Region readable(CommandSender sender, Session ses) {
        // The selection is refused when its volume is above the sender's maxBlocks limit; the
        // message names the groups that limit comes from.
        Region region = main.selection(sender, ses);
        if (region == null) {
            return null;
        }
        Limits.Resolved lim = edits().limits(sender);
        if (region.volume() > lim.maxBlocks()) {
            sender.sendMessage(msg().get("limit-blocks",
                    "blocks", Edits.fmt(region.volume()), "max", Edits.fmt(lim.maxBlocks()),
                    "groups", String.join(", ", lim.groups())));
            return null;
        }
        return region;
    }

    // -------------------------------------------------------------------- plants

    /**
     * A density: a percent from 0 to 100. A decimal between 0 and 1 is read
     * as a fraction.
     */
    static double density(String text) {
        double d;
        // Examples: "5" gives 5, "0.05" gives 5, "0.5" gives 50, "1" and "1.0" stay 1, "150" is
        // refused and "abc" throws with the hint.
        try {
            d = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + text
                    + "' is not a density: write a % from 0 to 100, like 5");
        }
        // Only a value written with a dot and strictly between 0 and 1 is scaled, so a plain "1"
        // means 1% and not 100%.
        if (text.contains(".") && d > 0 && d < 1) {
            // A fraction such as 0.05 is taken as 5%.
            d *= 100;
        }
        if (!(d >= 0 && d <= 100)) {
            throw new IllegalArgumentException("The density is a % from 0 to 100 ('" + text + "')");
        }
        return d;
    }

    /**
     * True for a plain number, which tells a density or size apart from a tree kind.
     */
    private static boolean number(String s) {
        // No sign is allowed, so "-5" is not a number here and, for forest, is handed to
        // TreeKind.parse.
        return s.matches("\\d+(\\.\\d+)?");
    }

    private void selectionNature(CommandSender sender, String[] parts, String sub) {
        // No aliases are applied here; --preview is the only flag.
        Args args = Args.parse(parts, 1, Set.of("preview"));
        if (args.problem != null) {
            throw new IllegalArgumentException(args.problem);
        }
        TreeKind kind = TreeKind.OAK;
        Double dens = null;
        // The first number is the density and a second number is a usage error; a word is a tree
        // kind only for forest, and a later kind replaces an earlier one. Example: "forest birch
        // 10" gives birch at 10%, and "flora oak" is a usage error.
        for (String w : args.positional) {
            if (number(w) && dens == null) {
                dens = density(w);
            } else if (sub.equals("forest") && !number(w)) {
                kind = TreeKind.parse(w);
            } else {
                throw new WorldcraftCommand.Usage();
            }
        }
        Session ses = edits().session(Edits.owner(sender));
        Region region = main.selection(sender, ses);
        if (region == null) {
            return;
        }
        World w = Bukkit.getWorld(ses.world());
        boolean preview = args.flags.contains("preview");
        if (sub.equals("flora")) {
            // Default density is 10% for flora and 5% for forest.
            new Nature(plugin).flora(sender, w, region, dens == null ? 10 : dens, preview);
            return;
        }
        double d = dens == null ? 5 : dens;
        new Nature(plugin).forest(sender, w, region, kind, d,
                "forest", kind.id() + " " + fmt(d) + "%", preview, () -> { });
    }

    private void aroundNature(CommandSender sender, String[] parts, String sub) {
        // The player check comes before parsing, so a console sender gets players-only even when
        // the arguments are bad.
        Player p = player(sender);
        if (p == null) {
            return;
        }
        Args args = Args.parse(parts, 1, Set.of("preview"));
        if (args.problem != null) {
            throw new IllegalArgumentException(args.problem);
        }
        Integer size = null;
        Double dens = null;
        TreeKind kind = TreeKind.OAK;
        for (String w : args.positional) {
            // The first digits-only token is the size and the next number is the density. Example:
            // "forestgen 20 5" gives size 20 at 5%. "forestgen 0.5" gives density 50 with the
            // default size 10, since a decimal is never a size.
            if (w.matches("\\d+") && size == null) {
                size = Integer.parseInt(w);
            } else if (number(w) && dens == null) {
                dens = density(w);
            } else if (sub.equals("forestgen") && !number(w)) {
                kind = TreeKind.parse(w);
            } else {
                throw new WorldcraftCommand.Usage();
            }
        }
        int n = size == null ? 10 : size;
        int max = plugin.config().nature().maxSize();
        // The size is checked after the defaults, against nature.max_size from the config.
        if (n < 1 || n > max) {
            throw new IllegalArgumentException("The size " + n + " is out of range (1.." + max + ", nature.max_size)");
        }
        Location l = p.getLocation();
        int x = l.getBlockX();
        int y = l.getBlockY();
        int z = l.getBlockZ();
        World w = p.getWorld();
        // The cube around the player, clamped to the height of the world.
        Box box = new Box(x - n, y - n, z - n, x + n, y + n, z + n)
                .clampY(w.getMinHeight(), w.getMaxHeight() - 1);
        if (box == null) {
            sender.sendMessage(msg().get("sel-outside"));
            return;
        }
        boolean preview = args.flags.contains("preview");
        if (sub.equals("pumpkins")) {
            // pumpkins defaults to 2%, forestgen to 5%.
            new Nature(plugin).pumpkins(sender, w, box, dens == null ? 2 : dens, preview);
            return;
        }
        double d = dens == null ? 5 : dens;
        new Nature(plugin).forest(sender, w, box, kind, d, "forestgen",
                kind.id() + " " + fmt(d) + "% size " + n, preview, () -> { });
    }

    /** Whole numbers without decimals, others with one decimal. */
    private static String fmt(double d) {
        // Examples: 5.0 gives "5", 2.5 gives "2.5", 12.34 gives "12.3".
        return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.ROOT, "%.1f", d);
    }

    // ----------------------------------------------------------------- templates

    private void structure(CommandSender sender, String[] parts) {
        if (parts.length < 2) {
            throw new WorldcraftCommand.Usage();
        }
        // The action is matched ignoring case; the original text is kept for the error message.
        String what = parts[1].toLowerCase(Locale.ROOT);
        switch (what) {
            case "list" -> {
                int page = 1;
                String filter = "";
                // As in biomelist, digits set the page and anything else is the filter, but here
                // the filter keeps its case and is passed on as typed.
                for (int i = 2; i < parts.length; i++) {
                    if (parts[i].matches("\\d+")) {
                        page = Integer.parseInt(parts[i]);
                    } else {
                        filter = parts[i];
                    }
                }
                List<String> all = Templates.filter(plugin.structures().all(), filter);
                int pages = Math.max(1, (all.size() + PAGE - 1) / PAGE);
                page = Math.max(1, Math.min(page, pages));
                sender.sendMessage(msg().get("structure-list-header",
                        "count", String.valueOf(all.size()), "page", String.valueOf(page), "pages", String.valueOf(pages)));
                for (String n : all.subList((page - 1) * PAGE, Math.min(all.size(), page * PAGE))) {
                    sender.sendMessage(msg().get("structure-list-line", "name", n));
                }
            }
            case "load" -> {
                // Parsing starts after the action; --palette is the only flag, and its value is
                // read from args.values.
                Args args = Args.parse(parts, 2, Set.of("palette"));
                if (args.problem != null) {
                    throw new IllegalArgumentException(args.problem);
                }
                if (args.positional.size() != 1) {
                    throw new WorldcraftCommand.Usage();
                }
                // Palette 0 unless --palette is given; a value that is not a whole number is
                // reported and nothing is loaded.
                int palette = 0;
                if (args.values.containsKey("palette")) {
                    try {
                        palette = Integer.parseInt(args.values.get("palette"));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("'--palette " + args.values.get("palette")
                                + "' needs a whole number");
                    }
                }
                plugin.structures().load(sender, args.positional.get(0), palette);
            }
            // An unknown action gets an error with a hint from the two known actions, not a usage
            // error.
            default -> sender.sendMessage(msg().get("error", "message",
                    "Unknown '" + parts[1] + "'"
                            + Issues.hint(what, List.of("list", "load"))
                            + ": /wc structure list or /wc structure load <name>"));
        }
    }

    // ------------------------------------------------------------------- complete

    List<String> complete(String sub, String[] parts, String last) {
        // parts.length counts the token being typed, so 2 means the first argument. The
        // suggestions follow the parse order: kind then density for forest, size then kind for
        // forestgen.
        return switch (sub) {
            case "biomelist" -> List.of();
            case "biomeinfo" -> parts.length == 2
                    ? WorldcraftCommand.filter(List.of("--target", "--here"), last) : List.of();
            case "setbiome" -> parts.length == 2
                    ? WorldcraftCommand.filter(shortBiomes(), last)
                    : WorldcraftCommand.filter(List.of("--here"), last);
            case "forest" -> parts.length == 2 ? WorldcraftCommand.filter(TreeKind.ids(), last)
                    : parts.length == 3 ? WorldcraftCommand.filter(List.of("5", "10", "20"), last) : List.of();
            case "forestgen" -> parts.length == 2 ? WorldcraftCommand.filter(List.of("10", "20"), last)
                    : parts.length == 3 ? WorldcraftCommand.filter(TreeKind.ids(), last) : List.of();
            case "flora" -> parts.length == 2
                    ? WorldcraftCommand.filter(List.of("10", "20", "50"), last) : List.of();
            case "pumpkins" -> parts.length == 2
                    ? WorldcraftCommand.filter(List.of("10", "20"), last) : List.of();
            case "structure" -> parts.length == 2 ? WorldcraftCommand.filter(List.of("list", "load"), last)
                    : parts.length == 3 && parts[1].equalsIgnoreCase("load")
                            ? WorldcraftCommand.filter(Templates.filter(plugin.structures().all(), ""), last)
                            : List.of();
            default -> List.of();
        };
    }

    /** Short biome ids, the form the commands receive. */
    static List<String> shortBiomes() {
        // Built from PaperBiomes.names() on each call, without the minecraft: namespace, to match
        // the form biome() is given.
        List<String> out = new ArrayList<>();
        for (String b : PaperBiomes.names()) {
            out.add(short_(b));
        }
        return out;
    }
}
