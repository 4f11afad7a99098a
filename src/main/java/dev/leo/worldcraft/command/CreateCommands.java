/*
 * Runs the create subcommands. run maps the alias, drops the switches that ores ignores, parses
 * Args against the subcommand's flags, and reports parse, argument and image errors as chat
 * messages. Each subcommand reads its numbers, checks the selection and the block cap, then
 * computes its points through the formula worker; the callback sends a summary and builds a Pick
 * that returns, for each point and its current block, the state to place or -1 to leave it.
 * request wraps the points in an Edits.Op, and complete suggests words by counting the non-dash
 * words typed so far.
 */
package dev.leo.worldcraft.command;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.block.StateTable;
import dev.leo.worldcraft.color.BlockColors;
import dev.leo.worldcraft.config.CreateSettings;
import dev.leo.worldcraft.config.Limits;
import dev.leo.worldcraft.config.Messages;
import dev.leo.worldcraft.create.Caves;
import dev.leo.worldcraft.create.ImageBlocks;
import dev.leo.worldcraft.create.Ores;
import dev.leo.worldcraft.edit.PointsSource;
import dev.leo.worldcraft.formula.Shapes;
import dev.leo.worldcraft.paper.Edits;
import dev.leo.worldcraft.paper.Images;
import dev.leo.worldcraft.paper.Session;
import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.pattern.ParseException;
import dev.leo.worldcraft.pattern.Parser;
import dev.leo.worldcraft.pattern.Pattern;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The `//create` family: caves, ore, ores, image. Each subcommand plans its
 * point set first and hands it to {@link Edits#request}, so `--preview` and
 * the limits work as for the other edits.
 */
final class CreateCommands {

    /**
     * handles accepts these names plus the ALIASES keys, and canonical maps "img" to "image"
     * before any other lookup.
     */
    static final List<String> SUBS = List.of("caves", "ore", "ores", "image");
    static final Map<String, String> ALIASES = Map.of("img", "image");
    /** Needed to load an image from a link rather than from the images folder. */
    static final String PERM_LINK = "worldcraft.image.link";

    private final Worldcraft plugin;
    private final WorldcraftCommand main;

    CreateCommands(Worldcraft plugin, WorldcraftCommand main) { this.plugin = plugin; this.main = main; }

    static boolean handles(String sub) { return SUBS.contains(sub) || ALIASES.containsKey(sub); }
    static String canonical(String sub) { return ALIASES.getOrDefault(sub, sub); }

    /**
     * Every subcommand knows --preview; ore and ores know nothing else, so for example --rooms on
     * ore is reported as an unknown option.
     */
    static Set<String> flags(String sub) {
        return switch (canonical(sub)) {
            case "caves" -> Set.of("rooms", "preview");
            case "image" -> Set.of("floor", "wall", "preview");
            default -> Set.of("preview");
        };
    }

    private Messages msg() { return plugin.messages(); }
    private Edits edits() { return plugin.edits(); }
    private CreateSettings cfg() { return plugin.config().create(); }

    void run(CommandSender sender, String sub, String[] a) {
        sub = canonical(sub);
        // `ores` accepts the -d and -b switches and ignores them.
        if (sub.equals("ores")) {
            // Dropped before parsing because single-dash words are positional in Args and would
            // otherwise join the mask text.
            a = Arrays.stream(a).filter(w -> !w.equals("-d") && !w.equals("-b")).toArray(String[]::new);
        }
        // Parsing begins at index 1, skipping the first word, as complete also does.
        Args args = Args.parse(a, 1, flags(sub));
        try {
            // Rethrowing the stored parse problem sends it through the same catch, so it reads
            // like any other argument error.
            if (args.problem != null) throw new IllegalArgumentException(args.problem);
            switch (sub) {
                case "caves" -> caves(sender, args);
                case "ore" -> ore(sender, args);
                case "ores" -> ores(sender, args);
                default -> image(sender, args);
            }
        } catch (ParseException | IllegalArgumentException e) {
            sender.sendMessage(msg().get("error", "message", e.getMessage()));
        } catch (Images.Problem p) {
            sender.sendMessage(msg().get(p.key(), p.args()));
        }
    }

    /** Refuse an edit over the caller's block cap — before anything is computed. */
    private boolean overLimit(CommandSender sender, long blocks) {
        Limits.Resolved lim = edits().limits(sender);
        // A count equal to the cap passes; with a cap of 100000, 100000 is allowed and 100001 is
        // refused.
        if (blocks <= lim.maxBlocks()) return false;
        sender.sendMessage(msg().get("limit-blocks", "blocks", Edits.fmt(blocks),
                "max", Edits.fmt(lim.maxBlocks()),
                "groups", String.join(", ", lim.groups())));
        return true;
    }

    // -- the small readers every subcommand shares --

    private static int number(List<String> pos, int i, int def, int lo, int hi, String what) {
        // A missing word yields the default without checking it against lo and hi.
        if (pos.size() <= i) return def;
        String v = pos.get(i);
        int n;
        try { n = Integer.parseInt(v); }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + v + "' is not a whole number (" + what + ")");
        }
        // Both bounds are inclusive: caves size 10 passes, 11 is reported with the range.
        if (n < lo || n > hi) {
            throw new IllegalArgumentException("The " + what + " goes from " + lo + " to " + hi + " (you wrote " + n + ")");
        }
        return n;
    }

    /**
     * Only the first state the pattern can place is interned, so a multi-block pattern gives just
     * its first block.
     */
    private int state(String text) throws ParseException {
        return edits().blocks().table().intern(plugin.config().parser().pattern(text)
                .placedStates().get(0));
    }

    /** Hand a planned point set to the shared edit request. The probe supplies
     *  bounds and volume; each run gets a fresh source over the same points. */
    private void request(CommandSender sender, String kind, String detail, World w,
                         long[] pts, PointsSource.Pick pick, Collection<Integer> placed, Args args) {
        // The probe only measures bounds and volume for the Op; it is never handed to the edit
        // itself.
        PointsSource probe = new PointsSource(pts, pick);
        edits().request(sender, new Edits.Op(kind, detail, w, probe.bounds(), probe.volume(),
                () -> new PointsSource(pts, pick), placed, null), args.flags.contains("preview"));
    }

    // -- //create caves --

    private void caves(CommandSender sender, Args args) throws ParseException {
        // At most two words: size (default 3, from 1 to 10) and frequency (default 40, from 1 to
        // 100).
        if (args.positional.size() > 2) throw new WorldcraftCommand.Usage();
        int size = number(args.positional, 0, 3, 1, 10, "size");
        int freq = number(args.positional, 1, 40, 1, 100, "frequency");
        boolean rooms = args.flags.contains("rooms");

        Session ses = edits().session(Edits.owner(sender));
        Region region = main.selection(sender, ses);
        // A null selection ends the command here with nothing computed.
        if (region == null) return;
        World w = Bukkit.getWorld(ses.world());
        // The cap is tested against the whole selection volume, not the carved count, so it runs
        // before any carving.
        if (overLimit(sender, region.volume())) return;

        var c = cfg();
        // Compiled once against the shared state table so the Pick can test state ids directly.
        Mask.Compiled mask = plugin.config().parser().mask(c.cavesMask())
                .compile(edits().blocks().table());
        int air = edits().blocks().air();
        int lava = state("lava");
        int lavaY = c.lavaY();
        // A fresh seed each time, so the same command carves a different cave system on every run.
        long seed = ThreadLocalRandom.current().nextLong();

        // The carve is computed through the formula worker; the callback gets the points.
        var work = plugin.formulas().work(sender);
        sender.sendMessage(msg().get("caves-calculating", "blocks", Edits.fmt(region.volume())));
        plugin.formulas().compute(sender, work, region.volume(), () -> Caves.carve(region, size, freq, rooms, seed, work), pts -> {
            if (pts.length == 0) {
                sender.sendMessage(msg().get("caves-nothing"));
                return;
            }
            sender.sendMessage(msg().get("caves-planned", "blocks", Edits.fmt(pts.length), "mask", c.cavesMask()));
            // Inside the mask, blocks at or below lavaY become lava, the rest air.
            PointsSource.Pick pick = (x, y, z, cur) -> mask.test(cur) ? (y <= lavaY ? lava : air) : -1;
            // Lava is listed as placed only when the selection's bottom reaches lavaY: with lavaY
            // -55, a bottom of -60 lists air and lava, a bottom of -50 only air.
            request(sender, "caves", "size " + size + " frequency " + freq + (rooms ? " --rooms" : ""),
                    w, pts, pick, y(region) <= lavaY ? List.of(air, lava) : List.of(air), args);
        }, null, "caves");
    }

    private static int y(Region r) { return r.bounds().minY(); }

    // -- //create ore --

    private void ore(CommandSender sender, Args args) throws ParseException {
        List<String> p = args.positional;
        // Two to seven words: mask, pattern, size, frequency, rarity, min y, max y.
        if (p.size() < 2 || p.size() > 7) throw new WorldcraftCommand.Usage();
        Mask parsedMask = plugin.config().parser().mask(p.get(0));
        Pattern pattern = plugin.config().parser().pattern(p.get(1));
        // The upper bound comes from the configured vein size, which the message names so the
        // player knows where it is set.
        int size = number(p, 2, 8, 1, cfg().maxVein(), "size (ores.max_size)");
        int freq = number(p, 3, 10, 1, 1000, "frequency");
        int rarity = number(p, 4, 100, 0, 100, "rarity");

        Session ses = edits().session(Edits.owner(sender));
        Region region = main.selection(sender, ses);
        if (region == null) return;
        World w = Bukkit.getWorld(ses.world());
        Box b = region.bounds();
        // The Y limits default to the selection's bounds; only typed values are range-checked.
        int minY = number(p, 5, b.minY(), -2048, 2047, "min y");
        int maxY = number(p, 6, b.maxY(), -2048, 2047, "max y");
        // Equal values are allowed and limit the veins to one layer.
        if (minY > maxY) throw new IllegalArgumentException("The min y (" + minY + ") is above the max y (" + maxY + ")");
        if (overLimit(sender, region.volume())) return;

        Mask.Compiled mask = parsedMask.compile(edits().blocks().table());
        Pattern.Compiled pc = pattern.compile(edits().blocks().table());
        List<Integer> placed = new ArrayList<>();
        // Every state the pattern can place is interned and listed, not just the first as in
        // state().
        for (String st : pattern.placedStates()) placed.add(edits().blocks().table().intern(st));
        long seed = ThreadLocalRandom.current().nextLong();

        Ores.Spec spec = new Ores.Spec(size, freq, rarity, minY, maxY);
        var work = plugin.formulas().work(sender);
        plugin.formulas().compute(sender, work, region.volume(), () -> Ores.place(region, spec, seed, work), r -> {
            if (r.points().length == 0) {
                sender.sendMessage(msg().get("ore-nothing", "min", String.valueOf(minY),
                        "max", String.valueOf(maxY), "rarity", String.valueOf(rarity)));
                return;
            }
            sender.sendMessage(msg().get("ore-planned", "veins", Edits.fmt(r.veins()),
                    "blocks", Edits.fmt(r.points().length), "mask", parsedMask.text()));
            // The pattern gets the same seed as the veins, so its choice at a point depends only
            // on position and that seed.
            PointsSource.Pick pick = (x, y, z, cur) -> mask.test(cur) ? pc.apply(x, y, z, cur, seed) : -1;
            request(sender, "ore", parsedMask.text() + " " + pattern.text() + " " + size + " " + freq
                    + " " + rarity + " " + minY + " " + maxY, w, r.points(), pick, placed, args);
        }, null, "ores");
    }

    // -- //create ores --

    private void ores(CommandSender sender, Args args) throws ParseException {
        var c = cfg();
        // Joining all the words lets a mask that contains spaces be typed without quotes.
        String maskText = args.positional.isEmpty() ? c.oresMask() : args.join(0);
        Mask mask = plugin.config().parser().mask(maskText);

        Session ses = edits().session(Edits.owner(sender));
        Region region = main.selection(sender, ses);
        if (region == null) return;
        World w = Bukkit.getWorld(ses.world());
        if (overLimit(sender, region.volume())) return;
        Box b = region.bounds();

        List<CreateSettings.Ore> kinds = new ArrayList<>();
        // Keeps kinds whose Y range overlaps the selection; an ore from -64 to 16 is left out of a
        // selection spanning 20 to 80.
        for (CreateSettings.Ore o : c.ores()) if (o.minY() <= b.maxY() && o.maxY() >= b.minY()) kinds.add(o);
        if (kinds.isEmpty()) {
            sender.sendMessage(msg().get("ores-nothing", "min", String.valueOf(b.minY()), "max", String.valueOf(b.maxY())));
            return;
        }

        StateTable table = edits().blocks().table();
        Mask.Compiled mc = mask.compile(table);
        Mask.Compiled deep = plugin.config().parser().mask(c.deepslateIn()).compile(table);
        // Parallel arrays indexed by a kind's position in kinds, which is also the value stored in
        // the point map below.
        int[] block = new int[kinds.size()], deepBlock = new int[kinds.size()];
        Set<Integer> placed = new LinkedHashSet<>();
        for (int i = 0; i < kinds.size(); i++) {
            block[i] = table.intern(kinds.get(i).block());
            deepBlock[i] = table.intern(kinds.get(i).deepslate());
            // The set collapses a kind whose deepslate block is the same as its normal block, and
            // keeps first-seen order.
            placed.add(block[i]);
            placed.add(deepBlock[i]);
        }
        long seed = ThreadLocalRandom.current().nextLong();

        // Where veins of several kinds overlap, the first kind in the list wins.
        var work = plugin.formulas().work(sender);
        plugin.formulas().compute(sender, work, region.volume(), () -> {
            Map<Long, Integer> at = new HashMap<>(); // packed point → kind
            int veins = 0;
            for (int k = 0; k < kinds.size(); k++) {
                CreateSettings.Ore o = kinds.get(k);
                // Each kind is placed at full rarity.
                Ores.Result r = Ores.place(region, new Ores.Spec(o.size(), o.perChunk(), 100.0, o.minY(), o.maxY()),
                        seed + k * -7046029254386353131L, work);
                veins += r.veins();
                // putIfAbsent leaves a point claimed by an earlier kind, so later kinds only fill
                // points that are still free.
                for (long pt : r.points()) at.putIfAbsent(pt, k);
            }
            // The map and the vein count travel as one array; the callback reads them back by
            // index, so the order must match.
            return new Object[] { at, veins };
        }, res -> {
            @SuppressWarnings("unchecked")
            Map<Long, Integer> at = (Map<Long, Integer>) res[0];
            int veins = (Integer) res[1];
            if (at.isEmpty()) {
                sender.sendMessage(msg().get("ores-nothing", "min", String.valueOf(b.minY()), "max", String.valueOf(b.maxY())));
                return;
            }
            List<String> names = new ArrayList<>();
            for (CreateSettings.Ore o : kinds) names.add(o.name());
            // veins counts every vein placed, including those whose points were all claimed by
            // earlier kinds, so it can exceed what the blocks suggest.
            sender.sendMessage(msg().get("ores-planned", "veins", Edits.fmt(veins),
                    "kinds", String.join(", ", names), "blocks", Edits.fmt(at.size()),
                    "mask", mask.text(), "deepslate", c.deepslateIn()));

            long[] pts = new long[at.size()];
            int n = 0;
            // The key order is arbitrary, which does not matter because the Pick looks each point
            // up by its packed position.
            for (long pt : at.keySet()) pts[n++] = pt;
            PointsSource.Pick pick = (x, y, z, cur) -> {
                if (!mc.test(cur)) return -1;
                // The lookup only works if pack yields the same long as the points returned by
                // Ores.place.
                Integer k = at.get(PointsSource.pack(x, y, z));
                if (k == null) return -1;
                // Deepslate is chosen by the block that is there when the edit runs, not when the
                // veins were planned.
                return deep.test(cur) ? deepBlock[k] : block[k];
            };
            request(sender, "ores", mask.text(), w, pts, pick, placed, args);
        }, null, "ores");
    }

    // -- //create image --

    private void image(CommandSender sender, Args args) {
        if (args.positional.isEmpty()) throw new WorldcraftCommand.Usage();
        String source = args.positional.get(0);
        Images images = plugin.images();
        String folder = plugin.getDataFolder().getName() + "/" + cfg().imagesFolder();

        // "list" lists files only when it is the only word; "list 64" is loaded as an image named
        // list.
        if (source.equalsIgnoreCase("list") && args.positional.size() == 1) {
            List<String> files = images.files();
            sender.sendMessage(files.isEmpty()
                    ? msg().get("image-list-empty", "folder", folder)
                    : msg().get("image-list", "folder", folder, "names", String.join(", ", files)));
            return;
        }
        // At most two words: the source and the long-side size.
        if (args.positional.size() > 2) throw new WorldcraftCommand.Usage();
        if (!(sender instanceof Player p)) {
            sender.sendMessage(msg().get("image-in-game"));
            return;
        }
        if (args.flags.contains("floor") && args.flags.contains("wall")) {
            throw new IllegalArgumentException("Choose one of --floor and --wall");
        }
        // side stays 0 when no size is typed, and 0 is what load receives in that case.
        int max = cfg().imagesMaxSize();
        int side = 0;
        if (args.positional.size() == 2) {
            String v = args.positional.get(1);
            try { side = Integer.parseInt(v); }
            catch (NumberFormatException e) {
                throw new IllegalArgumentException("'" + v + "' is not a whole number (the size, in blocks on the long side)");
            }
            if (side < 1) throw new IllegalArgumentException("The size is at least 1");
            // A size over the configured maximum gets its own message instead of an error.
            if (side > max) {
                sender.sendMessage(msg().get("image-too-big", "size", String.valueOf(side), "max", String.valueOf(max)));
                return;
            }
        }
        // A link must pass both the config switch and the permission; a name from the images
        // folder needs neither.
        boolean link = Images.isLink(source);
        if (link) {
            if (!cfg().links()) {
                sender.sendMessage(msg().get("links-off", "folder", folder));
                return;
            }
            // Links need their own permission.
            if (!sender.hasPermission(PERM_LINK)) {
                sender.sendMessage(msg().get("no-permission"));
                return;
            }
        }

        // Capture where the player stands and faces now, before the image loads.
        Location loc = p.getLocation();
        World w = p.getWorld();
        int fx = loc.getBlockX(), fy = loc.getBlockY(), fz = loc.getBlockZ();
        // The two facing values are passed on as d[0] and d[1] to the floor or wall placement.
        int[] d = ImageBlocks.facing(loc.getYaw());
        // A floor when asked for, or when looking steeply down without --wall; a wall otherwise.
        boolean floor = args.flags.contains("floor")
                || (!args.flags.contains("wall") && loc.getPitch() > 45f);
        // A link is shown by its own label, while a folder file is shown by the name as typed.
        String label = link ? images.link(source).label() : source;
        sender.sendMessage(msg().get("image-loading", "name", label));

        // place runs once the image has loaded, using the position, facing and floor choice
        // captured above.
        images.load(sender, source, side, img -> place(p, w, img, fx, fy, fz, d, floor, args));
    }

    /** Turn a loaded image into points in front of the player and request the edit. */
    private void place(Player p, World w, Images.Loaded img, int fx, int fy, int fz,
                       int[] d, boolean floor, Args args) {
        // These are the sizes after scaling; the source sizes are reported separately in the
        // summary.
        int width = img.width(), height = img.height();
        ImageBlocks.Placement at = floor
                ? ImageBlocks.floor(fx, fy, fz, d[0], d[1], width, height)
                : ImageBlocks.wall(fx, fy, fz, d[0], d[1], width, height);
        Parser parser = plugin.config().parser();
        BlockColors colors = parser.colors();
        StateTable table = edits().blocks().table();

        // Per palette entry: the block it places, or -1 when it has none.
        int[] ids = new int[colors.size()];
        Set<Integer> placed = new LinkedHashSet<>();
        for (int i = 0; i < ids.length; i++) {
            String st = parser.colorState(colors.entries().get(i).id());
            // A palette color with no state gets -1 and is skipped like a transparent pixel.
            ids[i] = st == null ? -1 : table.intern(st);
        }

        // hi is the highest placeable Y: a world from -64 to 320 accepts -64 through 319.
        int lo = w.getMinHeight(), hi = w.getMaxHeight() - 1;
        int[] blocks = img.blocks();
        // Sized for every pixel and trimmed to n once skipped pixels are known.
        long[] pts = new long[blocks.length];
        int n = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Pixels are stored row by row: column 3 of row 2 in a 10-wide image is index 23.
                int b = blocks[row * width + col];
                if (b < 0 || ids[b] < 0) continue; // transparent, or no block for this color
                int y = at.y(col, row);
                if (y < lo || y > hi) continue; // outside the world's height
                pts[n++] = PointsSource.pack(at.x(col, row), y, at.z(col, row));
                // Only blocks that actually appear are listed as placed.
                placed.add(ids[b]);
            }
        }
        if (n == 0) {
            p.sendMessage(msg().get("image-invalid", "name", img.label(),
                    "reason", "every pixel is transparent or outside the world"));
            return;
        }
        pts = Arrays.copyOf(pts, n);
        String where = floor ? "on the ground ahead of you" : "standing in front of you";
        p.sendMessage(msg().get("image-planned", "name", img.label(),
                "source", Images.size(img.sourceWidth(), img.sourceHeight()),
                "size", Images.size(width, height), "where", where, "blocks", Edits.fmt(n)));

        // Maps a world point back to its pixel and that pixel's block.
        PointsSource.Pick pick = (x, y, z, cur) -> {
            // The Pick reverses the placement, mapping a world point back to a pixel; anything
            // outside the image grid returns -1.
            int col = at.col(x, y, z), row = at.row(x, y, z);
            if (col < 0 || col >= width || row < 0 || row >= height) return -1;
            int b = blocks[row * width + col];
            return (b < 0 || ids[b] < 0) ? -1 : ids[b];
        };
        request(p, "image", img.label() + " " + Images.size(width, height)
                + (floor ? " --floor" : " --wall"), w, pts, pick, placed, args);
    }

    // -- completion --

    List<String> complete(String sub, String[] a, String last) {
        sub = canonical(sub);
        // Counts the words after the subcommand that do not start with "-", so flags do not move
        // the suggestions along.
        long words = Arrays.stream(a).skip(1).filter(x -> !x.startsWith("-")).count();
        return switch (sub) {
            case "caves" -> words <= 1 ? WorldcraftCommand.filter(List.of("2", "3", "5", "8"), last)
                    : words == 2 ? WorldcraftCommand.filter(List.of("20", "40", "60", "80"), last) : List.of();
            // ore suggests blocks in one mode for the first word and the other mode for the
            // second, then vein sizes for the third.
            case "ore" -> words <= 1 ? main.blockSuggestions(last, true)
                    : words == 2 ? main.blockSuggestions(last, false)
                    : words == 3 ? WorldcraftCommand.filter(List.of("4", "8", "12", "17"), last) : List.of();
            case "ores" -> main.blockSuggestions(last, true);
            case "image" -> {
                // Once the source has been typed, only sizes are offered.
                if (words > 1) yield WorldcraftCommand.filter(List.of("32", "64", "128"), last);
                List<String> out = new ArrayList<>(plugin.images().files());
                out.add("list");
                // Offered only while links are allowed; the permission is checked when the command runs.
                if (cfg().links()) out.add("https://");
                yield WorldcraftCommand.filter(out, last);
            }
            default -> List.of();
        };
    }
}
