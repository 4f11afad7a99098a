/*
 * Runs the construction, selection-editing, column and entity commands that share one command
 * object. `run` parses the arguments against the switches from `flags` and sends each word to its
 * handler. Each handler checks ranges, the sender's block limit and radius caps, then finds a
 * place (`--at`/`--world` or the player's feet) or the sender's selection. Edits that depend on
 * existing blocks first read them into a `Snapshot` or `TopScan`; heavy passes go through
 * `compute`, which works off the main thread and answers back on it. Every path ends by handing an
 * `Edits.Op` to `edits().request`. The only state kept between calls is the `sturdy` cache.
 */
package dev.leo.worldcraft.command;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.block.StateTable;
import dev.leo.worldcraft.config.Issues;
import dev.leo.worldcraft.config.Limits;
import dev.leo.worldcraft.config.Messages;
import dev.leo.worldcraft.config.Settings;
import dev.leo.worldcraft.edit.ColumnEdit;
import dev.leo.worldcraft.edit.EditSource;
import dev.leo.worldcraft.edit.EmptySource;
import dev.leo.worldcraft.edit.Flood;
import dev.leo.worldcraft.edit.Liquids;
import dev.leo.worldcraft.edit.MoveSource;
import dev.leo.worldcraft.edit.PointsSource;
import dev.leo.worldcraft.edit.RegionSource;
import dev.leo.worldcraft.edit.Snapshot;
import dev.leo.worldcraft.edit.SolidSource;
import dev.leo.worldcraft.edit.StackSource;
import dev.leo.worldcraft.edit.TopScan;
import dev.leo.worldcraft.entity.Butcher;
import dev.leo.worldcraft.entity.EntityCopy;
import dev.leo.worldcraft.entity.EntityInfo;
import dev.leo.worldcraft.entity.EntityStage;
import dev.leo.worldcraft.entity.RemoveType;
import dev.leo.worldcraft.paper.Edits;
import dev.leo.worldcraft.paper.PaperBlocks;
import dev.leo.worldcraft.paper.Session;
import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.pattern.ParseException;
import dev.leo.worldcraft.pattern.Pattern;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Direction;
import dev.leo.worldcraft.region.Line;
import dev.leo.worldcraft.region.Region;
import dev.leo.worldcraft.region.Shape;
import dev.leo.worldcraft.region.Solid;
import dev.leo.worldcraft.terrain.Masks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntPredicate;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Construction and world commands: the shapes, the selection editors and the column utilities.
 */
final class BuildCommands {

    /**
     * Source of messages, config, terrain, the edit service and the compute executor; every
     * accessor below goes through it on each call instead of caching.
     */
    private final Worldcraft plugin;
    /**
     * Owning command; used here for the sender's selection, for `readAround` and for the `Usage`
     * and `coord` helpers.
     */
    private final WorldcraftCommand main;

    BuildCommands(Worldcraft plugin, WorldcraftCommand main) {
        this.plugin = plugin;
        this.main = main;
    }

    private Messages msg() {
        return plugin.messages();
    }

    private Edits edits() {
        return plugin.edits();
    }

    private PaperBlocks blocks() {
        return edits().blocks();
    }

    private StateTable table() {
        return blocks().table();
    }

    /**
     * Run one of the command words this class owns.
     */
    void run(CommandSender s, String sub, String[] a) {
        // Arguments from index 1 on are parsed, and only the switches `flags(sub)` allows are
        // accepted; on a parse problem nothing runs.
        Args args = Args.parse(a, 1, flags(sub));
        if (args.problem != null) {
            s.sendMessage(msg().get("error", "message", args.problem));
            return;
        }
        try {
            // The seven shape words share one handler, so they are matched before the switch.
            if (SHAPES.contains(sub)) {
                shape(s, sub, args);
                return;
            }
            switch (sub) {
                case "stack" -> stack(s, args);
                case "move" -> move(s, args);
                case "overlay" -> overlay(s, args);
                case "naturalize" -> naturalize(s, args);
                case "smooth" -> smooth(s, args);
                case "hollow" -> hollow(s, args);
                case "center" -> center(s, args);
                case "line" -> line(s, args);
                case "drain", "fixwater", "fixlava" -> liquid(s, sub, args);
                case "fill" -> fill(s, args);
                case "removenear", "replacenear", "extinguish" -> near(s, sub, args);
                case "removeabove", "removebelow" -> remove(s, sub, args);
                case "snow" -> snow(s, args);
                case "thaw", "green" -> top(s, sub, args);
                case "butcher" -> butcher(s, args);
                case "remove" -> removeEntities(s, args);
                // `Usage` is not caught here and goes up to the caller.
                default -> throw new WorldcraftCommand.Usage();
            }
        } catch (ParseException | IllegalArgumentException e) {
            s.sendMessage(msg().get("error", "message", e.getMessage()));
        }
    }

    /** The switches each command word accepts. */
    static Set<String> flags(String sub) {
        // Worked cases: "hsphere" gets preview, at, world, raised and thickness; "hpyramid" gets
        // thickness but not raised; "cone" gets only the first three.
        if (SHAPES.contains(sub)) {
            Set<String> f = new HashSet<>(Set.of("preview", "at", "world"));
            if (sub.equals("sphere") || sub.equals("hsphere"))
                f.add("raised");
            if (sub.startsWith("h"))
                f.add("thickness");
            return f;
        }
        return switch (sub) {
            case "stack" -> Set.of("preview", "air", "select", "entities");
            case "move" -> Set.of("preview", "select", "entities");
            // butcher takes its own selection switches plus at and world, but no preview.
            case "butcher" -> {
                Set<String> f = new HashSet<>(Butcher.FLAGS);
                f.addAll(Set.of("at", "world"));
                yield f;
            }
            case "remove" -> Set.of("at", "world");
            case "drain" -> Set.of("preview", "at", "world", "waterlogged");
            // Utility words can be aimed with `--at`/`--world`; region editors such as overlay,
            // line or center work on the selection and take only preview.
            default -> UTILITIES.contains(sub) ? Set.of("preview", "at", "world")
                    : Set.of("preview");
        };
    }

    /**
     * The `h` prefix marks the hollow variant; `shape` strips it to find the kind.
     */
    static final List<String> SHAPES = List.of("sphere", "hsphere", "cyl", "hcyl", "pyramid", "hpyramid", "cone");
    static final List<String> REGION = List.of("stack", "move", "overlay", "naturalize", "smooth", "hollow", "center", "line");
    /**
     * `flags` gives these words `--at` and `--world`.
     */
    static final List<String> UTILITIES = List.of("drain", "fixwater", "fixlava", "fill", "removenear",
            "replacenear", "removeabove", "removebelow", "extinguish", "snow", "thaw", "green");
    static final List<String> ENTITIES = List.of("butcher", "remove");

    static final String PERM_BUTCHER = "worldcraft.butcher";
    static final String PERM_REMOVE = "worldcraft.remove";

    /** Pulls up to {@code max} trailing number groups ("a" to "a,b,c") off the end of the list, in order. */
    static List<int[]> trailingNumbers(List<String> pos, int max) {
        List<int[]> out = new ArrayList<>();
        while (!pos.isEmpty() && out.size() < max) {
            String last = pos.get(pos.size() - 1);
            if (!last.matches("-?\\d+(,-?\\d+){0,2}"))
                break;
            pos.remove(pos.size() - 1);
            String[] parts = last.split(",");
            int[] v = new int[parts.length];
            for (int i = 0; i < parts.length; i++)
                v[i] = Integer.parseInt(parts[i]);
            // Inserting at the front restores left-to-right order, since the scan runs from the
            // end.
            out.add(0, v);
        }
        return out;
    }

    /**
     * A missing argument gives the default; a present one that is not an integer is a usage error,
     * not a range error.
     */
    private static int intArg(Args args, int i, int def) {
        if (i >= args.positional.size())
            return def;
        try {
            return Integer.parseInt(args.positional.get(i));
        } catch (NumberFormatException e) {
            throw new WorldcraftCommand.Usage();
        }
    }

    /**
     * A block position with its world, so commands can be aimed independently of the sender.
     */
    private record Place(World world, int x, int y, int z) {}

    /**
     * Where a command sits: the feet by default, or a declared point. {@code --at 0,64,0} names
     * the position and {@code --world} the dimension, so a command can be aimed from the console
     * or from far away.
     */
    private Place place(CommandSender s, Args args) {
        // Null for the console and other non-player senders.
        Player p = s instanceof Player pl ? pl : null;
        if (args.values.containsKey("at")) {
            String[] c = args.values.get("at").split(",");
            if (c.length != 3)
                throw new WorldcraftCommand.Usage();
            // The world comes from `--world` first, then the player's world, then the server's
            // first loaded world.
            World w = args.values.containsKey("world") ? Bukkit.getWorld(args.values.get("world"))
                    : p != null ? p.getWorld() : Bukkit.getWorlds().get(0);
            if (w == null)
                throw new IllegalArgumentException("There is no world called '"
                        + args.values.get("world") + "'");
            // The player's block position is passed to `coord` as the base for each axis; without
            // a player the base is 0.
            Location base = p != null ? p.getLocation() : null;
            try {
                return new Place(w, WorldcraftCommand.coord(c[0], base == null ? 0 : base.getBlockX()),
                        WorldcraftCommand.coord(c[1], base == null ? 0 : base.getBlockY()),
                        WorldcraftCommand.coord(c[2], base == null ? 0 : base.getBlockZ()));
            } catch (NumberFormatException e) {
                throw new WorldcraftCommand.Usage();
            }
        }
        // Without `--at` only a player has a position; the console gets a message, and callers
        // stop on the null.
        if (p == null) {
            s.sendMessage(msg().get("needs-place"));
            return null;
        }
        Location l = p.getLocation();
        return new Place(p.getWorld(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }

    /**
     * Explicit text must parse, or the error carries a closest-name hint. With no text a player's
     * yaw and pitch give the direction, and a console sender gets a usage error.
     */
    private Direction direction(CommandSender s, String text) {
        if (text != null) {
            Direction d = Direction.parse(text);
            if (d == null)
                throw new IllegalArgumentException("'" + text + "' is not a direction"
                        + hint(Issues.closest(text, Direction.NAMES))
                        + ": up, down, north, south, east or west");
            return d;
        }
        if (s instanceof Player p)
            return Direction.facing(p.getLocation().getYaw(), p.getLocation().getPitch());
        throw new WorldcraftCommand.Usage();
    }

    /** " (did you mean 'x'?)" when there is a guess. */
    private static String hint(String c) {
        return c == null ? "" : " (did you mean '" + c + "'?)";
    }

    /**
     * A blank pattern is a usage error, so a command missing its pattern shows its usage instead
     * of a parse message.
     */
    private Pattern pattern(String text) throws ParseException {
        if (text.isBlank())
            throw new WorldcraftCommand.Usage();
        return plugin.config().parser().pattern(text);
    }

    /**
     * Each state string the pattern can place is interned into the state table; the resulting ids
     * go into `Edits.Op`'s placed-state list.
     */
    private List<Integer> states(Pattern p) {
        List<Integer> out = new ArrayList<>();
        for (String s : p.placedStates())
            out.add(table().intern(s));
        return out;
    }

    /**
     * Refuse a command whose estimated block count is over the sender's limit.
     *
     * @return true when the command was refused and the caller should stop
     */
    private boolean overLimit(CommandSender s, double blocks) {
        // The estimate is a double so products like volume times copies don't overflow int. It is
        // rounded up for the message, so 1000.2 is shown as 1001.
        Limits.Resolved lim = edits().limits(s);
        if (blocks <= lim.maxBlocks())
            return false;
        s.sendMessage(msg().get("limit-blocks",
                "blocks", Edits.fmt((long) Math.ceil(blocks)),
                "max", Edits.fmt(lim.maxBlocks()),
                "groups", String.join(", ", lim.groups())));
        return true;
    }

    /**
     * Negative radii are refused with the same message as ones over the cap.
     */
    private boolean radiusOk(CommandSender s, int r, int max) {
        if (r >= 0 && r <= max)
            return true;
        s.sendMessage(msg().get("radius-too-big", "radius", String.valueOf(r), "max", String.valueOf(max)));
        return false;
    }

    private Region selection(CommandSender s) {
        return main.selection(s, edits().session(Edits.owner(s)));
    }

    /**
     * Box-like selectors are replaced by the moved box; other selectors keep their shape and shift
     * their points by the same offset.
     */
    private void selectMoved(UUID owner, World w, Box moved, int dx, int dy, int dz) {
        Session ses = edits().session(owner);
        if (ses.selector().boxLike())
            ses.selectBox(w.getName(), moved);
        else
            ses.selector().shift(dx, dy, dz);
    }

    /** The world the sender's selection is in. */
    private World selectionWorld(CommandSender s) {
        return Bukkit.getWorld(edits().session(Edits.owner(s)).world());
    }

    /** Work on the compute executor, answer on the main thread. */
    private <T> void compute(CommandSender s, java.util.function.Supplier<T> work, java.util.function.Consumer<T> then) {
        // The result and any failure are both handed back to the main thread through the
        // scheduler, so `then`, messages and edit requests never run on the executor. On failure
        // the error is logged, the sender gets a generic message and `then` is not called.
        CompletableFuture.supplyAsync(work, plugin.compute()).whenComplete((v, err) ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (err != null) {
                        plugin.getLogger().log(Level.SEVERE, "Calculation failed", err);
                        s.sendMessage(msg().get("compute-error"));
                        return;
                    }
                    then.accept(v);
                }));
    }

    /** Keep a box inside the world's height. */
    private Box clampY(World w, Box b) {
        // Callers treat a null result as a box lying wholly outside the world's height.
        return b.clampY(w.getMinHeight(), w.getMaxHeight() - 1);
    }

    private int air() {
        return blocks().air();
    }

    // ---- shapes -------------------------------------------------------------------------

    private void shape(CommandSender s, String sub, Args args) throws ParseException {
        // The `h` prefix marks a hollow shape, and the rest of the word is the kind.
        boolean hollow = sub.startsWith("h");
        String kind = hollow ? sub.substring(1) : sub;
        List<String> pos = new ArrayList<>(args.positional);
        // sphere and pyramid take one number group of radii; cyl and cone also take a second group
        // for the height. Example: "cyl stone 5,3 10" gives `nums [[5,3],[10]]`, so a=5, c=3 and
        // h=10.
        List<int[]> nums = trailingNumbers(pos, kind.equals("sphere") || kind.equals("pyramid") ? 1 : 2);
        if (nums.isEmpty()) throw new WorldcraftCommand.Usage();
        Pattern pattern = pattern(String.join(" ", pos));
        int[] radii = nums.get(0);
        int a = radii[0];
        int b = radii.length > 1 ? radii[1] : a;
        // This default gives c the second radius when only two are given; sphere overrides it
        // below.
        int c = radii.length > 2 ? radii[2] : radii.length > 1 ? radii[1] : a;
        int h = 1;
        switch (kind) {
            case "sphere" -> {
                // For a sphere, b and c each fall back to a on their own. "sphere stone 5,3" gives
                // a=5, b=3, c=5, not c=3.
                b = radii.length > 1 ? radii[1] : a;
                c = radii.length > 2 ? radii[2] : a;
            }
            case "cyl" -> {
                c = radii.length > 1 ? radii[1] : a;
                // cyl's second radius goes to c; its height defaults to 1.
                h = nums.size() > 1 ? nums.get(1)[0] : 1;
            }
            case "cone" -> {
                // A cone needs its height group.
                if (nums.size() < 2) throw new WorldcraftCommand.Usage();
                h = nums.get(1)[0];
            }
        }
        int max = plugin.config().settings().shapesMaxRadius();
        // The height is checked as half its absolute value. With a cap of 50, heights up to 101
        // pass (101/2 = 50).
        for (int r : new int[]{a, b, c, Math.abs(h) / 2})
            if (!radiusOk(s, r, max)) return;

        int t = 1;
        if (args.values.containsKey("thickness")) {
            try {
                t = Integer.parseInt(args.values.get("thickness"));
            } catch (NumberFormatException e) {
                throw new WorldcraftCommand.Usage();
            }
            if (t < 1 || t > 32) throw new IllegalArgumentException("The thickness must be 1 to 32");
        }
        // Hollow shapes are estimated at half the solid count.
        if (overLimit(s, Solid.estimate(kind, a, b, c, h) * (hollow ? 0.5 : 1)))
            return;
        Place at = place(s, args);
        if (at == null) return;

        Solid solid = switch (kind) {
            // `--raised` lifts the centre by the vertical radius b, so the sphere's bottom sits at
            // the place.
            case "sphere" -> Solid.sphere(at.x, args.flags.contains("raised") ? at.y + b : at.y, at.z, a, b, c);
            case "cyl" -> Solid.cylinder(at.x, at.y, at.z, a, c, h);
            case "pyramid" -> Solid.pyramid(at.x, at.y, at.z, a);
            default -> Solid.cone(at.x, at.y, at.z, a, h);
        };
        if (hollow) solid = solid.hollow(t, kind.equals("cyl"));
        Box bounds = solid.bounds();
        // The op keeps the unclamped bounds; the clamp here only refuses shapes that lie entirely
        // above or below the world.
        if (bounds == null || clampY(at.world, bounds) == null) {
            s.sendMessage(msg().get("sel-outside"));
            return;
        }
        Pattern.Compiled pc = pattern.compile(table());
        // The seed is fixed once, so every source the supplier builds gets the same seed.
        long seed = ThreadLocalRandom.current().nextLong();
        // Effectively final copy of the possibly reassigned `solid`, for the lambda.
        Solid fin = solid;
        // For example "stone 5,3 h=10" for a cylinder; only cyl and cone show a height.
        String detail = pattern.text() + " " + String.join(",",
                Arrays.stream(radii).mapToObj(String::valueOf).toList())
                + (kind.equals("cyl") || kind.equals("cone") ? " h=" + h : "");
        edits().request(s, new Edits.Op(sub, detail, at.world, bounds, solid.volume(),
                () -> new SolidSource(fin, pc, seed), states(pattern), null),
                args.flags.contains("preview"));
    }

    // ---- region editors -----------------------------------------------------------------

    private void stack(CommandSender s, Args args) {
        // Copies default to 1; the direction comes from the second word or the player's facing.
        int n = intArg(args, 0, 1);
        if (n < 1 || n > 1000) throw new IllegalArgumentException("Stack 1 to 1000 copies");
        Direction d = direction(s, args.positional.size() > 1 ? args.positional.get(1) : null);
        Region region = selection(s);
        if (region == null) return;
        Box box = region.bounds();
        World w = selectionWorld(s);
        if (overLimit(s, (double) region.volume() * n)) return;
        // Copies that would leave the world's height are refused whole.
        Box all = StackSource.copies(box, d, n);
        // The whole span of copies must fit: if clamping changes it at all, the command is
        // refused.
        if (clampY(w, all) == null || !all.equals(clampY(w, all))) {
            s.sendMessage(msg().get("sel-outside"));
            return;
        }
        boolean air = args.flags.contains("air");
        UUID owner = Edits.owner(s);
        // `read` fills this snapshot of the bounds and then runs the callback, so the op is built
        // only once the blocks are known.
        Snapshot snap = new Snapshot(box);
        boolean entities = args.flags.contains("entities");
        // The selection's entities are scanned along with the blocks when asked for.
        EntityStage.Scan scan = entities ? edits().scan(s, w, region) : null;
        edits().read(s, w, region, "stack", snap, scan, () -> {
            // The placed states are those read from the selection, since the copies repeat them.
            Edits.Op op = new Edits.Op("stack", n + " " + d.id() + (air ? " with air" : "")
                    + (entities ? " with entities" : ""), w, all, region.volume() * n,
                    () -> new StackSource(snap, d, n, air, blocks()::isAir), snap.distinct(), null);
            if (scan != null && !scan.result().isEmpty()) {
                // One copy of each scanned entity per stacked copy.
                List<EntityStage.Item> items = new ArrayList<>();
                Set<String> types = new TreeSet<>();
                // Copy k is offset by k box sizes along the direction. With width 4, `d.dx` 1 and
                // n 3, the x offsets are 4, 8 and 12.
                for (int k = 1; k <= n; k++) {
                    for (EntityCopy e : scan.result())
                        items.add(new EntityStage.Item(null, e.shifted(
                                d.dx * box.width() * k, d.dy * box.height() * k, d.dz * box.depth() * k)));
                }
                // Collects the type names from every scanned entity for the op's entity work.
                for (EntityCopy e : scan.result())
                    types.addAll(e.contains());
                op = op.with(new Edits.EntityWork(null,
                        (ew, sink, max, b) -> new EntityStage.Spawn(ew, () -> items, sink), items.size(), types,
                        msg().text("note-entities-add", "count", Edits.fmt(items.size()))));
            }
            // With `--select` the selection moves onto the last copy; the offset is the difference
            // of the min corners.
            Box last = StackSource.last(box, d, n);
            if (args.flags.contains("select"))
                op = op.then(() -> selectMoved(owner, w, last,
                        last.minX() - box.minX(), last.minY() - box.minY(), last.minZ() - box.minZ()));
            edits().request(s, op, args.flags.contains("preview"));
        });
    }

    private void move(CommandSender s, Args args) throws ParseException {
        List<String> pos = args.positional;
        int n = intArg(args, 0, 1);
        if (n < 1 || n > 10000) throw new IllegalArgumentException("Move 1 to 10000 blocks");
        // The second word is taken as a direction only if it parses as one. Otherwise it begins
        // the fill pattern: "move 5 stone" moves the way the player faces and leaves stone, and an
        // empty fill leaves air.
        int next = 1;
        String dirText = null;
        if (pos.size() > 1 && Direction.parse(pos.get(1)) != null) {
            dirText = pos.get(1);
            next = 2;
        }
        Direction d = direction(s, dirText);
        String fillText = args.join(next);
        Pattern fill = fillText.isBlank() ? Pattern.of("minecraft:air") : pattern(fillText);
        Region region = selection(s);
        if (region == null) return;
        Box box = region.bounds();
        World w = selectionWorld(s);
        // The estimate counts the source and the destination.
        if (overLimit(s, (double) region.volume() * 2)) return; // source + destination
        Box dest = box.shift(d, n);
        // As with stack, the destination must fit the world's height unchanged.
        if (clampY(w, dest) == null || !dest.equals(clampY(w, dest))) {
            s.sendMessage(msg().get("sel-outside"));
            return;
        }
        Pattern.Compiled fc = fill.compile(table());
        long seed = ThreadLocalRandom.current().nextLong();
        UUID owner = Edits.owner(s);
        Snapshot snap = new Snapshot(box);
        edits().read(s, w, region, "move", snap, () -> {
            // The placed states are the ones read from the region plus the fill's.
            MoveSource probe = new MoveSource(snap, d.dx * n, d.dy * n, d.dz * n, fc, seed);
            // Keeps the read states first and drops fill states already among them.
            Set<Integer> placed = new LinkedHashSet<>(snap.distinct());
            placed.addAll(states(fill));
            Edits.Op op = new Edits.Op("move", n + " " + d.id()
                    + (fillText.isBlank() ? "" : ", leaving " + fill.text()), w, probe.bounds(),
                    probe.volume(), () -> new MoveSource(snap, d.dx * n, d.dy * n, d.dz * n, fc, seed),
                    placed, null);
            if (args.flags.contains("select"))
                op = op.then(() -> selectMoved(owner, w, dest, d.dx * n, d.dy * n, d.dz * n));
            // Entity moving has two stages: a scan of the region that matches every entity, then a
            // spawn of each result shifted by the move. The spawn lambda casts its fourth argument
            // to `EntityStage.Scan`, so it must be given the scan stage.
            if (args.flags.contains("entities"))
                op = op.with(new Edits.EntityWork(
                        (ew, sink, max, b) -> new EntityStage.Scan(ew, region, e -> true, true, max, sink),
                        (ew, sink, max, b) -> new EntityStage.Spawn(ew, () -> ((EntityStage.Scan) b).result().stream()
                                .map(e -> new EntityStage.Item(null, e.shifted(d.dx * n, d.dy * n, d.dz * n)))
                                .toList(), sink), 0, Set.of(), msg().text("note-entities-move")));
            edits().request(s, op, args.flags.contains("preview"));
        });
    }

    private void butcher(CommandSender s, Args args) {
        Settings set = plugin.config().settings();
        // The radius defaults to the configured butcher radius, and at most one positional word is
        // allowed.
        int r = intArg(args, 0, set.butcherRadius());
        if (args.positional.size() > 1) throw new WorldcraftCommand.Usage();
        Butcher who = Butcher.of(args.flags);
        // Only the selection switches, sorted, go into the detail, so it reads in a stable order
        // whatever order they were typed in.
        Set<String> chosen = new TreeSet<>(args.flags);
        chosen.retainAll(Butcher.FLAGS);
        entities(s, args, "butcher",
                r + (chosen.isEmpty() ? "" : " --" + String.join(" --", chosen)), r, e -> who.kills(e.kinds()));
    }

    private void removeEntities(CommandSender s, Args args) {
        // A type word and an optional radius; an unknown type gets a closest-name hint instead of
        // a usage error.
        if (args.positional.isEmpty() || args.positional.size() > 2) throw new WorldcraftCommand.Usage();
        String text = args.positional.get(0);
        RemoveType type = RemoveType.parse(text, blocks().entityTypes());
        if (type == null) {
            s.sendMessage(msg().get("unknown-entity-type", "input", text,
                    "hint", hint(Issues.closest(text, RemoveType.words(blocks().entityTypes())))));
            return;
        }
        int r = intArg(args, 1, plugin.config().settings().butcherRadius());
        entities(s, args, "remove", type.name() + " " + r, r, type::matches);
    }

    private void entities(CommandSender s, Args args, String kind, String detail, int r,
            java.util.function.Predicate<EntityInfo> which) {
        // Shared path for butcher and remove: the radius is capped by `entitiesMaxRadius` before
        // the place is resolved.
        if (!radiusOk(s, r, plugin.config().settings().entitiesMaxRadius())) return;
        Place at = place(s, args);
        if (at == null) return;
        entitiesAt(s, at, kind, detail, r, which);
    }

    /**
     * Butcher around a given point, for brushes: the same scan as the command, aimed where the
     * brush was cast.
     */
    public void butcherAt(CommandSender s, World w, int x, int y, int z, int r, Set<String> flags) {
        // Unlike `entities`, this applies no radius cap and needs no place lookup, so the caller
        // must bound r.
        Butcher who = Butcher.of(flags);
        entitiesAt(s, new Place(w, x, y, z), "brush butcher",
                r + (flags.isEmpty() ? "" : " --" + String.join(" --", new TreeSet<String>(flags))), r,
                e -> who.kills(e.kinds()));
    }

    private void entitiesAt(CommandSender s, Place at, String kind, String detail, int r,
            java.util.function.Predicate<EntityInfo> which) {
        // A cube around the point, clamped to the world's height; it is the area the scan walks.
        Box box = clampY(at.world, new Box(at.x - r, at.y - r, at.z - r, at.x + r, at.y + r, at.z + r));
        if (box == null) {
            s.sendMessage(msg().get("sel-outside"));
            return;
        }
        // Only entities inside the sphere, not the whole box around it.
        double cx = at.x + 0.5, cy = at.y + 0.5, cz = at.z + 0.5, r2 = (r + 0.5) * (r + 0.5);
        java.util.function.Predicate<EntityInfo> f = e -> {
            double dx = e.x() - cx, dy = e.y() - cy, dz = e.z() - cz;
            return dx * dx + dy * dy + dz * dz <= r2 && which.test(e);
        };
        // No blocks change; the work is all on entities.
        Edits.Op op = new Edits.Op(kind, detail, at.world, box, 0, () -> new EmptySource(box), List.of(), null)
                .with(new Edits.EntityWork(
                        (ew, sink, max, b) -> new EntityStage.Scan(ew, box, f, true, max, sink),
                        null, 0, Set.of(), ""));
        // Entity commands never go through preview.
        edits().request(s, op, false);
    }

    /** Air, or a cover block that is not water or lava. */
    private IntPredicate open() {
        Masks m = plugin.terrain().masksForCommands();
        // `&&` binds tighter than `||`, so this reads as air, or (cover and not a liquid).
        return st -> blocks().isAir(st) || m.cover().test(st) && !liquid(st);
    }

    /** Whether a state is water or lava. */
    private boolean liquid(int st) {
        // Tested by material name, so any water or lava state counts, whatever its properties.
        String mat = table().material(st);
        return mat.equals("minecraft:water") || mat.equals("minecraft:lava");
    }

    private void overlay(CommandSender s, Args args) throws ParseException {
        Pattern p = pattern(args.join(0));
        Region region = selection(s);
        if (region == null) return;
        Box box = region.bounds();
        World w = selectionWorld(s);
        // The limit counts one block per column of the bounds.
        if (overLimit(s, (double) box.width() * box.depth())) return; // one layer per column
        // The top of each column is the highest block that is neither open nor buryable.
        Masks m = plugin.terrain().masksForCommands();
        IntPredicate open = open();
        // The scan's top for each column is the highest block that is neither open nor buryable. A
        // plain box accepts every column; other regions only columns with a span.
        java.util.function.IntPredicate skip = st -> open.test(st) || m.buryable().test(st);
        TopScan scan = new TopScan(box, skip.negate(),
                region instanceof Box ? (x, z) -> true : (x, z) -> region.span(x, z) != null);
        Pattern.Compiled pc = p.compile(table());
        long seed = ThreadLocalRandom.current().nextLong();
        // `readWith` fills the scan before the callback builds the edit.
        edits().readWith(s, w, scan, "overlay", scan, () -> {
            // Grown one level up so the layer above the highest top still falls inside, then
            // clamped.
            Box target = clampY(w, box.expand(Direction.UP, 1));
            java.util.function.Supplier<EditSource> src = () -> new ColumnEdit(target,
                    ColumnEdit.aboveTop(scan, 1),
                    ColumnEdit.overlay(open, pc, seed));
            request(s, w, "overlay", p.text(), src, states(p), args);
        });
    }

    /**
     * Requests an edit whose bounds and volume come from a probe of its source, or reports that
     * nothing was found when the source is empty.
     */
    private void request(CommandSender s, World w, String kind, String detail, java.util.function.Supplier<EditSource> src,
            java.util.Collection<Integer> placed, Args args) {
        // The probe is built only to get bounds and volume; the op keeps the supplier to build
        // sources later. `args` must not be null, since its flags are read.
        EditSource probe = src.get();
        if (probe.volume() == 0) {
            s.sendMessage(msg().get("nothing-found", "kind", kind));
            return;
        }
        edits().request(s, new Edits.Op(kind, detail, w, probe.bounds(), probe.volume(), src,
                placed, null), args.flags.contains("preview"));
    }

    private void naturalize(CommandSender s, Args args) {
        Region region = selection(s);
        if (region == null) return;
        Box box = region.bounds();
        World w = selectionWorld(s);
        // Estimated as the full region volume.
        if (overLimit(s, region.volume())) return;
        int grass = state("minecraft:grass_block");
        int dirt = state("minecraft:dirt");
        int stone = state("minecraft:stone");
        // Blocks counted as natural; coarse dirt is among them although it is never placed.
        Set<String> natural = Set.of("minecraft:grass_block", "minecraft:dirt", "minecraft:coarse_dirt", "minecraft:stone");
        IntPredicate nat = st -> natural.contains(table().material(st));
        // Each column's span in the region is rewritten from grass, dirt and stone, and only those
        // three states are declared as placed.
        edits().request(s, new Edits.Op("naturalize", region.size(), w, box, region.volume(),
                () -> new ColumnEdit(box, region::span,
                        ColumnEdit.naturalize(nat, grass, dirt, stone)),
                List.of(grass, dirt, stone), null), args.flags.contains("preview"));
    }

    private int state(String block) {
        // Parses the block string through Bukkit and maps the data to this plugin's state id.
        return blocks().id(Bukkit.createBlockData(block));
    }

    private void smooth(CommandSender s, Args args) {
        int passes = intArg(args, 0, 1);
        // From 1 to 20 passes, defaulting to 1; the work itself is handed to the terrain module.
        if (passes < 1 || passes > 20) throw new IllegalArgumentException("Smooth 1 to 20 passes");
        Region region = selection(s);
        if (region == null) return;
        if (overLimit(s, region.volume())) return;
        plugin.terrain().smooth(s, selectionWorld(s), region, passes, args.flags.contains("preview"));
    }

    private void hollow(CommandSender s, Args args) throws ParseException {
        // The first word is the wall thickness; the rest is the fill, which defaults to air.
        int t = intArg(args, 0, 1);
        if (t < 1 || t > 32) throw new IllegalArgumentException("The thickness must be 1 to 32");
        String fillText = args.join(1);
        Pattern fill = fillText.isBlank() ? Pattern.of("minecraft:air") : pattern(fillText);
        Region region = selection(s);
        if (region == null) return;
        Box box = region.bounds();
        World w = selectionWorld(s);
        // The inside is at most the box.
        if (overLimit(s, box.volume())) return;
        Pattern.Compiled fc = fill.compile(table());
        long seed = ThreadLocalRandom.current().nextLong();
        Snapshot snap = new Snapshot(box);
        java.util.function.IntPredicate isAir = blocks()::isAir;
        // The whole box is read, then the interior is computed on the compute executor. For
        // non-box regions, packed point keys are unpacked and kept only if the region contains
        // them.
        edits().read(s, w, box, "hollow", snap, () -> compute(s, () ->
                        // For a region that is not a box, keep only the points inside the region.
                        region instanceof Box ? Flood.interior(snap, isAir, t)
                                : Arrays.stream(Flood.interior(snap, isAir, t))
                                        .filter(k -> region.contains(PointsSource.unpackX(k),
                                                PointsSource.unpackY(k), PointsSource.unpackZ(k)))
                                        .toArray(),
                inside -> request(s, w, "hollow", "thickness " + t
                        + (fillText.isBlank() ? "" : ", " + fill.text()),
                () -> new PointsSource(inside, (x, y, z, c) -> fc.apply(x, y, z, c, seed)),
                states(fill), args)));
    }

    private void center(CommandSender s, Args args) throws ParseException {
        Pattern p = pattern(args.join(0));
        Region r = selection(s);
        if (r == null) return;
        World w = selectionWorld(s);
        // Uses the centre box of the selection's bounds, and its volume is the op's volume.
        Box c = r.bounds().center();
        Pattern.Compiled pc = p.compile(table());
        long seed = ThreadLocalRandom.current().nextLong();
        edits().request(s, new Edits.Op("center", p.text(), w, c, c.volume(),
                () -> new RegionSource(c, Shape.FILL, null, pc, seed),
                states(p), null), args.flags.contains("preview"));
    }

    // ---- world -------------------------------------------------------------------------

    private void line(CommandSender s, Args args) throws ParseException {
        List<String> pos = new ArrayList<>(args.positional);
        // A single trailing number is the thickness, 0 to 16, defaulting to 0.
        List<int[]> nums = trailingNumbers(pos, 1);
        int r = nums.isEmpty() ? 0 : nums.get(0)[0];
        if (r < 0 || r > 16) throw new IllegalArgumentException("The thickness must be 0 to 16");
        Pattern p = pattern(String.join(" ", pos));
        Session ses = edits().session(Edits.owner(s));
        // The line runs between the two corners, so only box-like selectors with both corners set
        // are usable.
        if (!ses.selector().boxLike()) {
            s.sendMessage(msg().get("sel-not-for-shape", "kind", ses.selector().kind().id(), "command", "line"));
            return;
        }
        int[] a = ses.corner1(), b = ses.corner2();
        if (a == null || b == null) {
            s.sendMessage(msg().get("no-selection"));
            return;
        }
        World w = Bukkit.getWorld(ses.world());
        // Length is the largest axis span plus 1. Corners 10 apart on x with r=1 estimate 11 × 27
        // = 297 blocks.
        double len = Math.max(Math.abs(a[0] - b[0]), Math.max(Math.abs(a[1] - b[1]), Math.abs(a[2] - b[2]))) + 1;
        if (overLimit(s, len * Math.pow(2 * r + 1, 3))) return;
        long[] pts = Line.points(a[0], a[1], a[2], b[0], b[1], b[2], r, PointsSource::pack);
        Pattern.Compiled pc = p.compile(table());
        long seed = ThreadLocalRandom.current().nextLong();
        // Points above or below the world's height get -1 instead of a pattern state.
        int lo = w.getMinHeight(), hi = w.getMaxHeight() - 1;
        request(s, w, "line", p.text() + (r > 0 ? " thickness " + r : ""),
                () -> new PointsSource(pts, (x, y, z, c) ->
                        y >= lo && y <= hi ? pc.apply(x, y, z, c, seed) : -1), states(p), args);
    }

    /** A cube of radius {@code r} around the place, clamped to the world's height. */
    private Box around(CommandSender s, Place at, int r) {
        // A cube capped by `utilitiesMaxRadius`; a null return has already been reported.
        if (!radiusOk(s, r, plugin.config().settings().utilitiesMaxRadius())) return null;
        Box b = clampY(at.world, new Box(at.x - r, at.y - r, at.z - r, at.x + r, at.y + r, at.z + r));
        if (b == null) s.sendMessage(msg().get("sel-outside"));
        return b;
    }

    /**
     * The columns within {@code r} of a position, from the bottom of the world up to {@code r}
     * above the position, clamped to the world's height.
     */
    static Box surfaceBox(int x, int y, int z, int r, int worldMin, int worldMax) {
        // Example: (0,70,0), r=5 and a world minimum of -64 give x and z from -5 to 5 and y from
        // -64 to 75. The max keeps the top from falling below the bottom when y+r is under
        // `worldMin`.
        return new Box(x - r, worldMin, z - r, x + r, Math.max(worldMin, y + r), z + r)
                .clampY(worldMin, worldMax);
    }

    /**
     * drain, fixwater and fixlava: finds the liquid around the place and replaces it.
     */
    private void liquid(CommandSender s, String sub, Args args) {
        // A radius word is required here; without one it is a usage error.
        if (args.positional.isEmpty()) throw new WorldcraftCommand.Usage();
        int r = intArg(args, 0, 10);
        Place at = place(s, args);
        if (at == null) return;
        Box box = around(s, at, r);
        if (box == null) return;
        boolean waterlogged = args.flags.contains("waterlogged");
        // The command word chooses the kind: "fixwater" becomes FIXWATER.
        Liquids.Kind kind = Liquids.Kind.valueOf(sub.toUpperCase(java.util.Locale.ROOT));
        Liquids liquids = new Liquids(table(), air(), state("minecraft:water"), state("minecraft:lava"));
        Snapshot snap = new Snapshot(box);
        // The box is read first; finding the liquid points runs on the compute executor, and an
        // empty result is reported instead of requested.
        edits().read(s, at.world, box, sub, snap, () -> compute(s, () ->
                liquids.find(snap, kind, at.x, at.y, at.z, r, waterlogged), pts -> {
                    if (pts.length == 0) {
                        s.sendMessage(msg().get("nothing-found", "kind", sub));
                        return;
                    }
                    request(s, at.world, sub, "radius " + r,
                            () -> new PointsSource(pts, liquids.pick(kind)), List.of(liquids.placed(kind)), args);
                }));
    }

    /**
     * Fill the air connected to the place, from its level down to {@code depth} levels and
     * within the radius.
     */
    private void fill(CommandSender s, Args args) throws ParseException {
        // The first number is the radius; the second, the depth, defaults to the radius and must
        // be at least 1.
        List<String> pos = new ArrayList<>(args.positional);
        List<int[]> nums = trailingNumbers(pos, 2);
        if (nums.isEmpty()) throw new WorldcraftCommand.Usage();
        int r = nums.get(0)[0];
        int depth = nums.size() > 1 ? nums.get(1)[0] : r;
        if (depth < 1) throw new IllegalArgumentException("The depth must be at least 1");
        Pattern p = pattern(String.join(" ", pos));
        Place at = place(s, args);
        if (at == null) return;
        Box box = around(s, at, r);
        if (box == null) return;
        java.util.function.IntPredicate isAir = blocks()::isAir;
        Pattern.Compiled pc = p.compile(table());
        long seed = ThreadLocalRandom.current().nextLong();
        double r2 = (r + 0.5) * (r + 0.5);
        // Allows levels from the place's y down through depth levels, inside a circle of radius r
        // + 0.5. With r=3, depth 2 and y 64, only y 64 and 63 qualify.
        Flood.Bound bound = (x, y, z) -> y <= at.y && y > at.y - depth
                && (double) (x - at.x) * (x - at.x) + (double) (z - at.z) * (z - at.z) <= r2;
        Snapshot snap = new Snapshot(box);
        edits().read(s, at.world, box, "fill", snap, () -> compute(s, () ->
                Flood.connected(snap, at.x, at.y, at.z, bound, isAir), pts -> {
                    if (pts.length == 0) {
                        s.sendMessage(msg().get("nothing-found", "kind", "fill"));
                        return;
                    }
                    request(s, at.world, "fill", p.text() + " radius " + r,
                            () -> new PointsSource(pts, (x, y, z, c) ->
                                    isAir.test(c) ? pc.apply(x, y, z, c, seed) : -1), states(p), args);
                }));
    }

    /** removenear, replacenear, extinguish: one matcher, the three ways it is used. */
    private void near(CommandSender s, String sub, Args args) throws ParseException {
        int r;
        String maskText;
        Pattern p;
        // removenear takes the mask first and a trailing radius; replacenear takes the radius
        // first, then a mask and a pattern; extinguish takes only a radius and uses a fixed fire
        // mask.
        switch (sub) {
            case "removenear" -> {
                List<String> pos = new ArrayList<>(args.positional);
                List<int[]> nums = trailingNumbers(pos, 1);
                r = nums.isEmpty() ? 10 : nums.get(0)[0];
                maskText = String.join(" ", pos);
                if (maskText.isBlank()) throw new WorldcraftCommand.Usage();
                p = Pattern.of("minecraft:air");
            }
            case "replacenear" -> {
                r = intArg(args, 0, 10);
                // Built from the words after the radius so `maskAndPattern` sees only the mask and
                // the pattern.
                Args rest = new Args(); // the arguments after the radius
                rest.positional.addAll(args.positional.stream().skip(1).toList());
                String[] mp = rest.maskAndPattern();
                if (mp == null) throw new WorldcraftCommand.Usage();
                maskText = mp[0];
                p = pattern(mp[1]);
            }
            default -> {
                r = intArg(args, 0, 10);
                maskText = "fire, soul_fire";
                p = Pattern.of("minecraft:air");
            }
        }
        Mask mask = plugin.config().parser().maskNear(maskText);
        Place at = place(s, args);
        if (at == null) return;
        Box box = around(s, at, r);
        if (box == null) return;
        // The whole cube counts toward the limit, whatever the mask matches.
        if (overLimit(s, box.volume())) return;
        Mask.Compiled mc = edits().compile(mask, at.world);
        Pattern.Compiled pc = p.compile(table());
        long seed = ThreadLocalRandom.current().nextLong();
        String detail = (sub.equals("replacenear") ? mask.text() + " -> " + p.text() : mask.text())
                + " radius " + r;
        boolean preview = args.flags.contains("preview");
        // A mask that looks at neighbours needs the blocks read first; the snapshot's getter is
        // then passed to the source.
        if (mask.needsNeighbors()) {
            main.readAround(s, at.world, box, sub, snap -> edits().request(s, new Edits.Op(sub, detail,
                    at.world, box, box.volume(), () -> new RegionSource(box, Shape.FILL, mc, pc, seed, snap::get),
                            states(p), null), preview));
        } else {
            edits().request(s, new Edits.Op(sub, detail, at.world, box, box.volume(),
                    () -> new RegionSource(box, Shape.FILL, mc, pc, seed),
                    states(p), null), preview);
        }
    }

    private void remove(CommandSender s, String sub, Args args) {
        // Size 1 is one column; the box's half-width is size - 1, so size 3 covers 5 by 5.
        int size = intArg(args, 0, 1);
        Place at = place(s, args);
        if (at == null) return;
        int max = plugin.config().settings().utilitiesMaxRadius();
        if (!radiusOk(s, size - 1, max)) return;
        boolean above = sub.equals("removeabove");
        int lo = at.world.getMinHeight(), hi = at.world.getMaxHeight() - 1;
        // By default the height reaches from the feet to the world's top (above) or from the block
        // below the feet to the bottom (below).
        int height = intArg(args, 1, above ? hi - at.y + 1 : at.y - lo);
        if (height < 1) throw new IllegalArgumentException("The height must be at least 1");
        int r = size - 1;
        // removeabove includes the feet level; removebelow starts one level under it.
        Box box = above
                ? new Box(at.x - r, at.y, at.z - r, at.x + r, at.y + height - 1, at.z + r)
                : new Box(at.x - r, at.y - height, at.z - r, at.x + r, at.y - 1, at.z + r);
        box = clampY(at.world, box);
        if (box == null) {
            s.sendMessage(msg().get("sel-outside"));
            return;
        }
        if (overLimit(s, box.volume())) return;
        Box fin = box;
        Pattern.Compiled pc = Pattern.of("minecraft:air").compile(table());
        // With no mask, every block in the box is set to air.
        edits().request(s, new Edits.Op(sub, "size " + size + ", height " + fin.height(), at.world, fin, fin.volume(),
                () -> new RegionSource(fin, Shape.FILL, null, pc, 0),
                List.of(air()), null), args.flags.contains("preview"));
    }

    /**
     * The surface box around a place, after the radius check.
     */
    private Box surface(CommandSender s, Place at, int r) {
        if (!radiusOk(s, r, plugin.config().settings().utilitiesMaxRadius())) return null;
        // Capped by `utilitiesMaxRadius`; the box comes from `surfaceBox`, and null means it is
        // wholly outside the world.
        Box b = surfaceBox(at.x, at.y, at.z, r, at.world.getMinHeight(), at.world.getMaxHeight() - 1);
        if (b == null) s.sendMessage(msg().get("sel-outside"));
        return b;
    }

    /** The circle {@code snow}, {@code thaw} and {@code green} work inside of. */
    private static TopScan.Columns circle(Place at, int r) {
        // Same r + 0.5 circle as `fill`: r=10 allows squared horizontal distances up to 110.25.
        double r2 = (r + 0.5) * (r + 0.5);
        return (x, z) -> (double) (x - at.x) * (x - at.x) + (double) (z - at.z) * (z - at.z) <= r2;
    }

    private void snow(CommandSender s, Args args) {
        int r = intArg(args, 0, 10);
        Place at = place(s, args);
        if (at == null) return;
        Box box = surface(s, at, r);
        if (box == null) return;
        // The limit counts one block per column.
        if (overLimit(s, (double) box.width() * box.depth())) return; // one layer per column
        java.util.function.IntPredicate open = open();
        // The top of each column in the circle is the highest block that is not open.
        TopScan scan = new TopScan(box, open.negate(), circle(at, r));
        int water = state("minecraft:water");
        int ice = state("minecraft:ice");
        int snow = state("minecraft:snow");
        edits().readWith(s, at.world, scan, "snow", scan, () -> {
            // Grown one level up so a layer above the highest top still fits.
            Box target = clampY(at.world, box.expand(Direction.UP, 1));
            request(s, at.world, "snow", "radius " + r, () -> new ColumnEdit(target, ColumnEdit.aboveTop(scan, 0),
                    ColumnEdit.snow(scan, st -> st == water, this::sturdy, blocks()::isAir,
                            ice, snow)), List.of(ice, snow), args);
        });
    }

    /** Cached answers of {@link #sturdy(int)}, per state. */
    private final Map<Integer, Boolean> sturdy = new HashMap<>();

    /** Whether a state's top face is fully sturdy, answered once per state. */
    private boolean sturdy(int st) {
        // Asks Bukkit whether the block's up face gives full support.
        return sturdy.computeIfAbsent(st, k ->
                blocks().data(k).isFaceSturdy(org.bukkit.block.BlockFace.UP, org.bukkit.block.BlockSupport.FULL));
    }

    /** thaw turns top snow to air and top ice to water; green turns top dirt to grass. */
    private void top(CommandSender s, String sub, Args args) {
        int r = intArg(args, 0, 10);
        Place at = place(s, args);
        if (at == null) return;
        Box box = surface(s, at, r);
        if (box == null) return;
        if (overLimit(s, (double) box.width() * box.depth())) return;
        // Here the top is simply the highest non-air block in each column of the circle.
        TopScan scan = new TopScan(box, st -> !blocks().isAir(st), circle(at, r));
        java.util.function.IntUnaryOperator change;
        List<Integer> placed;
        StateTable t = table();
        if (sub.equals("thaw")) {
            int air = air(), water = state("minecraft:water");
            // Only the material decides, so every snow or ice state is changed.
            change = st -> switch (t.material(st)) {
                case "minecraft:snow" -> air;
                case "minecraft:ice" -> water;
                default -> st;
            };
            placed = List.of(air, water);
        } else {
            int grass = state("minecraft:grass_block");
            // Only plain dirt
            change = st -> t.material(st).equals("minecraft:dirt") ? grass : st;
            placed = List.of(grass);
        }
        edits().readWith(s, at.world, scan, sub, scan, () -> request(s, at.world, sub, "radius " + r,
                // Each column's edit covers just its top block.
                () -> new ColumnEdit(box, (x, z) -> {
                    int top = scan.top(x, z);
                    // `Integer.MIN_VALUE` means no top was found, so the column gets null instead
                    // of a range.
                    return top == Integer.MIN_VALUE ? null : new int[]{top, top};
                }, ColumnEdit.firstSolid(blocks()::isAir, change)), placed, args));
    }
}
