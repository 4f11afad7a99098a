/*
 * Serves the selection subcommands: moving corners from the crosshair, chunk selections, growing
 * and shrinking, counting, trimming, block distributions, magic flood selections, the global mask
 * and the clipboard and history clears. Every command looks up the sender's Session through Edits
 * and changes its selection, clipboard or gmask. Commands that read blocks do not answer at once:
 * they hand a Census or Snapshot to edits().read or main.readAround and reply from the completion
 * callback. Magic selection adds one more hop: the flood fill runs on plugin.compute(), and the
 * result is applied back on the server thread.
 */
package dev.leo.worldcraft.command;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.block.StateTable;
import dev.leo.worldcraft.config.Limits;
import dev.leo.worldcraft.config.Messages;
import dev.leo.worldcraft.edit.Census;
import dev.leo.worldcraft.edit.Clipboard;
import dev.leo.worldcraft.edit.Magic;
import dev.leo.worldcraft.edit.Snapshot;
import dev.leo.worldcraft.history.HistoryStore;
import dev.leo.worldcraft.paper.Edits;
import dev.leo.worldcraft.paper.Session;
import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.pattern.ParseException;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.PointSet;
import dev.leo.worldcraft.region.Region;
import dev.leo.worldcraft.region.Selector;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

/** The selection's own menu: hpos, chunk, outset/inset, trim/count/distr, magic, gmask and the clears. */
final class SelectionCommands {

    /**
     * These names match the string cases in run; magic selection is entered through the
     * package-visible magic method instead of this list.
     */
    static final List<String> SUBS = List.of(
            "hpos1", "hpos2", "chunk", "outset", "inset", "trim", "count", "distr",
            "clearclipboard", "clearhistory", "gmask");

    private final Worldcraft plugin;
    private final WorldcraftCommand main;

    SelectionCommands(Worldcraft plugin, WorldcraftCommand main) {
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
     * Serve one of the subcommands this family owns. Bad masks and bad arguments surface as
     * a message, never as an exception through the dispatcher.
     */
    void run(CommandSender s, String sub, String[] a) {
        try {
            switch (sub) {
                // Maps the subcommand name to the corner number that setCorner expects.
                case "hpos1", "hpos2" -> hpos(s, sub.equals("hpos1") ? 1 : 2);
                case "chunk" -> chunk(s, a);
                case "outset", "inset" -> outset(s, a, sub.equals("inset"));
                case "trim", "count" -> census(s, a, sub);
                case "distr" -> distr(s, a);
                case "clearclipboard" -> {
                    // Stores null for both clipboard arguments on the owner's session, which is
                    // what the message reports as cleared.
                    edits().session(Edits.owner(s)).clipboard(null, null);
                    s.sendMessage(msg().get("clipboard-cleared"));
                }
                case "clearhistory" -> clearHistory(s);
                case "gmask" -> gmask(s, a);
                default -> throw new WorldcraftCommand.Usage();
            }
        } catch (ParseException | IllegalArgumentException e) {
            // Parse and argument errors from any subcommand below end up here as one error line
            // carrying the exception text.
            s.sendMessage(msg().get("error", "message", e.getMessage()));
        }
    }

    // ----------------------------------------------------------- selection builder

    /** The sender as a player, or null after telling a non-player the command is for players only. */
    private Player player(CommandSender s) {
        if (s instanceof Player p) {
            return p;
        }
        s.sendMessage(msg().get("players-only"));
        return null;
    }

    /** {@code //hpos1} / {@code //hpos2}: the block in the crosshair becomes a corner. */
    private void hpos(CommandSender s, int which) {
        Player p = player(s);
        if (p == null) {
            return;
        }
        int reach = plugin.config().terrain().reach();
        // Fluids are passed through (NEVER), and the final true skips passable blocks such as
        // grass, so the trace lands on the first solid block within reach.
        RayTraceResult hit = p.getWorld().rayTraceBlocks(p.getEyeLocation(), p.getEyeLocation().getDirection(),
                reach, FluidCollisionMode.NEVER, true);
        // Nothing solid within reach, or the trace found no block, leaves the corners untouched.
        if (hit == null || hit.getHitBlock() == null) {
            p.sendMessage(msg().get("nav-no-target", "reach", String.valueOf(reach)));
            return;
        }
        Block b = hit.getHitBlock();
        main.setCorner(s, p.getUniqueId(), which, p.getWorld(), b.getX(), b.getY(), b.getZ());
    }

    /**
     * {@code //chunk [-expand|-chunk-coords cx cz]}: select a chunk's footprint at full world
     * height.
     */
    private void chunk(CommandSender s, String[] a) {
        // Index 0 holds the subcommand name, as gmask's copyOfRange below shows, so parsing starts
        // at 1.
        Args args = Args.parse(a, 1, Set.of("expand", "chunk-coords"));
        if (args.problem != null) {
            throw new IllegalArgumentException(args.problem);
        }
        Session ses = edits().session(Edits.owner(s));
        int cx, cz;
        World w;
        if (args.flags.contains("chunk-coords")) {
            if (args.positional.size() != 2) {
                throw new WorldcraftCommand.Usage();
            }
            try {
                cx = Integer.parseInt(args.positional.get(0));
                cz = Integer.parseInt(args.positional.get(1));
            } catch (NumberFormatException e) {
                throw new WorldcraftCommand.Usage();
            }
            // The world comes from the player if there is one, else from the session's world name,
            // else from the first loaded world, so the console can use -chunk-coords.
            w = s instanceof Player p ? p.getWorld()
                    : ses.world() != null ? Bukkit.getWorld(ses.world()) : Bukkit.getWorlds().get(0);
        } else {
            Player p = player(s);
            if (p == null) {
                return;
            }
            if (!args.positional.isEmpty()) {
                throw new WorldcraftCommand.Usage();
            }
            Location l = p.getLocation();
            w = p.getWorld();
            // The arithmetic shift floors toward negative infinity, so block x 37 gives chunk 2
            // and block x -1 gives chunk -1.
            cx = l.getBlockX() >> 4;
            cz = l.getBlockZ() >> 4;
        }
        // getMaxHeight is exclusive, hence the -1: a world with min -64 and max 320 gives Y
        // -64..319.
        Box b = Box.chunk(cx, cz, w.getMinHeight(), w.getMaxHeight() - 1);
        Region old = ses.region();
        // -expand only merges with a selection in the same world; otherwise, or with no selection,
        // the chunk replaces it, and the union of bounds is always a box.
        if (args.flags.contains("expand") && old != null && w.getName().equals(ses.world())) {
            b = old.bounds().union(b);
        }
        ses.selectBox(w.getName(), b);
        s.sendMessage(msg().get("sel-changed", "size", b.size(), "blocks", Edits.fmt(b.volume())));
    }

    /**
     * {@code //outset <n>} grows, {@code //inset <n>} shrinks the selection; {@code -h} and
     * {@code -v} limit the change to the horizontal or vertical directions.
     */
    private void outset(CommandSender s, String[] a, boolean inset) {
        Args args = Args.parse(a, 1, Set.of("horizontal", "vertical"));
        if (args.problem != null) {
            throw new IllegalArgumentException(args.problem);
        }
        if (args.positional.size() != 1) {
            throw new WorldcraftCommand.Usage();
        }
        int n;
        try {
            n = Integer.parseInt(args.positional.get(0));
        } catch (NumberFormatException e) {
            throw new WorldcraftCommand.Usage();
        }
        // Amounts are limited to 0..100000; direction comes from the subcommand, not the sign.
        if (n < 0 || n > 100_000) {
            throw new WorldcraftCommand.Usage();
        }
        Session ses = edits().session(Edits.owner(s));
        if (ses.region() == null) {
            s.sendMessage(msg().get("no-selection"));
            return;
        }
        // A shape has no bounding box to push against, so the selector grows or shrinks it itself.
        if (!ses.selector().boxLike()) {
            Selector sel = ses.selector();
            try {
                sel.outset(inset ? -n : n, args.flags.contains("horizontal"), args.flags.contains("vertical"));
            } catch (IllegalStateException e) {
                s.sendMessage(msg().get("sel-not-for-shape", "kind", sel.kind().id(),
                        "command", inset ? "inset" : "outset"));
                return;
            } catch (IllegalArgumentException e) {
                s.sendMessage(msg().get("sel-empty"));
                return;
            }
            Region r = ses.region();
            s.sendMessage(msg().get("sel-changed", "size", r.size(), "blocks", Edits.fmt(r.volume())));
            return;
        }
        Box b = ses.region().bounds();
        Box c;
        try {
            // Inset is passed as a negative amount, so both commands share one Box.outset call.
            c = b.outset(inset ? -n : n, args.flags.contains("horizontal"), args.flags.contains("vertical"));
        } catch (IllegalArgumentException e) { // the inset ate the whole selection
            s.sendMessage(msg().get("sel-empty"));
            return;
        }
        // If the world is not loaded the clamp is skipped; otherwise the result is cut to build
        // height, and null means no layer of it remains inside the world.
        World w = Bukkit.getWorld(ses.world());
        if (w != null) {
            c = c.clampY(w.getMinHeight(), w.getMaxHeight() - 1);
            if (c == null) {
                s.sendMessage(msg().get("sel-outside"));
                return;
            }
        }
        ses.selectBox(ses.world(), c);
        s.sendMessage(msg().get("sel-changed", "size", c.size(), "blocks", Edits.fmt(c.volume())));
    }

    // -------------------------------------------------------------- read-only

    /**
     * The selection for a command that only reads it, or null when there is none or it is
     * larger than the sender's block limit.
     */
    private Region readable(CommandSender s, Session ses) {
        // Returns null without more messages here when main.selection finds nothing; the size
        // limit is the only check added.
        Region region = main.selection(s, ses);
        if (region == null) {
            return null;
        }
        Limits.Resolved lim = edits().limits(s);
        // Compares the whole region volume against the sender's resolved limit, and the limit
        // message names the permission groups the limit came from.
        if (region.volume() > lim.maxBlocks()) {
            s.sendMessage(msg().get("limit-blocks", "blocks", Edits.fmt(region.volume()),
                    "max", Edits.fmt(lim.maxBlocks()), "groups", String.join(", ", lim.groups())));
            return null;
        }
        return region;
    }

    /**
     * {@code //count} and {@code //trim} both count the blocks matching a mask, then answer
     * on completion. A mask that reads its neighbours is counted over a snapshot.
     */
    private void census(CommandSender s, String[] a, String sub) throws ParseException {
        // No flags are accepted, so every remaining argument is joined into the mask text, spaces
        // included.
        Args args = Args.parse(a, 1, Set.of());
        if (args.problem != null) {
            throw new IllegalArgumentException(args.problem);
        }
        String text = args.join(0);
        if (text.isBlank()) {
            if (sub.equals("count")) {
                throw new WorldcraftCommand.Usage();
            }
            text = "!air"; // //trim defaults to everything that is not air
        }
        // The mask is parsed before the selection is checked, so a bad mask is reported even with
        // no selection; a ParseException propagates to run.
        Mask mask = plugin.config().parser().maskNear(text);
        Session ses = edits().session(Edits.owner(s));
        Region region = readable(s, ses);
        if (region == null) {
            return;
        }
        World w = Bukkit.getWorld(ses.world());
        Mask.Compiled mc = edits().compile(mask, w);
        // A fresh seed is drawn for each run and passed to Census; distr below passes 0 instead.
        long seed = ThreadLocalRandom.current().nextLong();
        // The mask text is captured now because the callback runs after the read completes.
        String shown = mask.text();
        // For count the answer compares matches with region volume; for trim the selection becomes
        // the bounding box of the matches, which turns any shape into a box.
        Consumer<Census> done = c -> {
            if (sub.equals("count")) {
                s.sendMessage(msg().get("count-result", "count", Edits.fmt(c.total()),
                        "mask", shown, "blocks", Edits.fmt(region.volume())));
                return;
            }
            Box t = c.bounds();
            if (t == null) {
                s.sendMessage(msg().get("trim-none", "mask", shown));
                return;
            }
            ses.selectBox(ses.world(), t);
            s.sendMessage(msg().get("sel-changed", "size", t.size(), "blocks", Edits.fmt(t.volume())));
        };
        if (mask.needsNeighbors()) {
            // Masks that read neighbours need the surrounding blocks first, so a snapshot around
            // the bounds is read and the census then runs over it, with snap::get as the neighbour
            // lookup.
            main.readAround(s, w, region.bounds(), sub, snap ->
                    done.accept(new Census(mc, snap::get, seed, false, edits().blocks().table()).over(snap, region)));
            return;
        }
        // Without neighbours the census gets no lookup and is fed block by block during the read,
        // then reports from the completion callback.
        Census c = new Census(mc, null, seed, false, edits().blocks().table());
        edits().read(s, w, region, sub, c, () -> done.accept(c));
    }

    /**
     * {@code //distr}: the top state groups and their percentages, tabulated as the blocks go
     * past, over the selection or the clipboard.
     */
    private void distr(CommandSender s, String[] a) {
        Args args = Args.parse(a, 1, Set.of("states", "clipboard"));
        if (args.problem != null) {
            throw new IllegalArgumentException(args.problem);
        }
        if (!args.positional.isEmpty()) {
            throw new WorldcraftCommand.Usage();
        }
        // -states groups by full state instead of the default grouping; the flag is passed
        // straight into Census.
        boolean byState = args.flags.contains("states");
        Session ses = edits().session(Edits.owner(s));
        // A null mask and seed 0 make this census tabulate every block without matching.
        Census c = new Census(null, null, 0L, byState, edits().blocks().table());
        if (args.flags.contains("clipboard")) {
            Clipboard clip = ses.clipboard();
            if (clip == null) {
                s.sendMessage(msg().get("no-clipboard"));
                return;
            }
            // The clipboard is already in memory, so it is counted and shown at once, with no
            // world read.
            show(s, c.over(clip));
            return;
        }
        Region region = readable(s, ses);
        if (region == null) {
            return;
        }
        // The world read feeds the census and show runs only after it completes.
        edits().read(s, Bukkit.getWorld(ses.world()), region, "distr", c, () -> show(s, c));
    }

    private void show(CommandSender s, Census c) {
        s.sendMessage(msg().get("distr-header", "total", Edits.fmt(c.total())));
        // Only the top ten groups are listed; percent is formatted with Locale.ROOT so the decimal
        // separator is always a dot.
        for (Census.Row r : c.top(10)) {
            s.sendMessage(msg().get("distr-line", "name", r.name(),
                    "count", Edits.fmt(r.count()), "percent", String.format(Locale.ROOT, "%.1f", r.percent())));
        }
        // For example, 14 groups print ten lines and then a count of 4 more.
        int more = c.groups() - 10;
        if (more > 0) {
            s.sendMessage(msg().get("distr-more", "count", String.valueOf(more)));
        }
    }

    /**
     * Magic selection: a flood fill over blocks of the clicked block's material, bounded by
     * the configured radius in every direction. Corner 2 adds to an existing magic selection
     * in the same world.
     */
    void magic(CommandSender s, Session ses, int which, World w, int x, int y, int z) {
        // The search cube is 2r+1 blocks per side: radius 8 gives 17×17×17 = 4913 blocks before
        // the height clamp.
        int r = plugin.config().settings().magicRadius();
        Box around = new Box(x - r, y - r, z - r, x + r, y + r, z + r)
                .clampY(w.getMinHeight(), w.getMaxHeight() - 1);
        // clampY returns null when the cube lies wholly outside build height; contains rejects a
        // click whose own y was clamped away.
        if (around == null || !around.contains(x, y, z)) {
            s.sendMessage(msg().get("sel-outside"));
            return;
        }
        Limits.Resolved lim = edits().limits(s);
        // The limit is checked on the whole cube before anything is read, since the snapshot holds
        // all of it.
        if (around.volume() > lim.maxBlocks()) {
            s.sendMessage(msg().get("limit-blocks", "blocks", Edits.fmt(around.volume()),
                    "max", Edits.fmt(lim.maxBlocks()), "groups", String.join(", ", lim.groups())));
            return;
        }
        StateTable table = edits().blocks().table();
        Snapshot snap = new Snapshot(around);
        edits().read(s, w, around, "magic", snap, () -> {
            // A negative state or air gives the flood nothing to spread over.
            int start = snap.get(x, y, z);
            if (start < 0 || edits().blocks().isAir(start)) {
                s.sendMessage(msg().get("magic-air"));
                return;
            }
            String mat = table.material(start);
            // Every state in the snapshot with the same material is collected, so the fill crosses
            // variants of the clicked block, such as other orientations, and not just its exact
            // state.
            Set<Integer> same = new HashSet<>();
            for (int st : snap.distinct()) {
                if (table.material(st).equals(mat)) {
                    same.add(st);
                }
            }
            // The flood runs off the server thread on plugin.compute(); whenComplete then
            // schedules a task back on the server thread because the session and messages are
            // touched there.
            CompletableFuture.supplyAsync(() -> Magic.flood(snap, x, y, z, same::contains), plugin.compute())
                    .whenComplete((set, err) -> Bukkit.getScheduler().runTask(plugin, () -> {
                        // A null set without an exception also gets the compute error, but only
                        // real exceptions are logged.
                        if (err != null || set == null) {
                            if (err != null) {
                                plugin.getLogger().log(Level.SEVERE, "Magic selection failed", err);
                            }
                            s.sendMessage(msg().get("compute-error"));
                            return;
                        }
                        PointSet before = ses.selector().kind() == Selector.Kind.MAGIC
                                ? ses.selector().magicPoints() : null;
                        // Adding needs corner 2, a current magic selection and the same world; any
                        // other case replaces the selection.
                        boolean add = which == 2 && before != null && w.getName().equals(ses.world());
                        PointSet all = add ? before.union(set) : set;
                        // Each fill fits the cube, but the union with earlier fills can still
                        // exceed the limit, so it is checked again.
                        if (all.volume() > lim.maxBlocks()) {
                            s.sendMessage(msg().get("limit-blocks", "blocks", Edits.fmt(all.volume()),
                                    "max", Edits.fmt(lim.maxBlocks()), "groups", String.join(", ", lim.groups())));
                            return;
                        }
                        // The session's world is set before the selector takes the points.
                        ses.enter(w.getName());
                        ses.selector().magic(all, false);
                        // The edge test uses only the new fill's bounds, not the union.
                        Box b = set.bounds();
                        // The fill touched the radius box somewhere the world itself does not end.
                        boolean edge = b.minX() == around.minX() || b.maxX() == around.maxX()
                                || b.minZ() == around.minZ() || b.maxZ() == around.maxZ()
                                || (b.minY() == around.minY() && around.minY() > w.getMinHeight())
                                || (b.maxY() == around.maxY() && around.maxY() < w.getMaxHeight() - 1);
                        s.sendMessage(msg().get(add ? "sel-magic-added" : "sel-magic",
                                "count", Edits.fmt(set.volume()),
                                "block", mat.replace("minecraft:", ""),
                                "blocks", Edits.fmt(all.volume()),
                                "edge", edge ? msg().raw("sel-magic-edge").replace("{radius}", String.valueOf(r)) : ""));
                    }));
        });
    }

    // ------------------------------------------------------------------- clears

    /** {@code //clearhistory}: forget this player's undo stack after a confirmation. */
    private void clearHistory(CommandSender s) {
        HistoryStore history = edits().history();
        UUID owner = Edits.owner(s);
        // The entry count is taken first so the prompt can show it; with nothing stored no
        // confirmation is asked.
        int n = history.list(owner).size();
        if (n == 0) {
            s.sendMessage(msg().get("history-empty-clear"));
            return;
        }
        // The confirmed action reports the number that clear returns when the player confirms,
        // which can differ from n if history changed in the meantime.
        edits().ask(s, () -> s.sendMessage(msg().get("history-cleared", "count", String.valueOf(history.clear(owner)))));
        // The prompt goes out after the action is registered with ask.
        s.sendMessage(msg().get("clearhistory-confirm", "count", String.valueOf(n),
                "seconds", String.valueOf(plugin.config().settings().confirmSeconds())));
    }

    /**
     * {@code //gmask}: show, set or turn off ({@code off}) a mask applied to every editing
     * command from here on; a mask that reads neighbouring blocks is refused.
     */
    private void gmask(CommandSender s, String[] a) throws ParseException {
        Session ses = edits().session(Edits.owner(s));
        // The mask text is taken verbatim from the arguments after the subcommand, without Args
        // parsing, and trimmed.
        String text = a.length < 2 ? "" : String.join(" ", Arrays.copyOfRange(a, 1, a.length)).trim();
        if (text.isEmpty()) {
            s.sendMessage(ses.gmask == null ? msg().get("gmask-none") : msg().get("gmask-current", "mask", ses.gmask.text()));
            return;
        }
        // off in any letter case turns the mask off; it is checked before parsing, so it never
        // reaches the mask parser.
        if (text.equalsIgnoreCase("off")) {
            ses.gmask = null;
            s.sendMessage(msg().get("gmask-off"));
            return;
        }
        Mask m = plugin.config().parser().maskNear(text);
        // The check runs on the parsed mask, so the refusal depends on what the mask reads, not on
        // its text.
        if (m.needsNeighbors()) {
            throw new IllegalArgumentException("'" + text + "' looks at the blocks around: a global mask can't"
                    + " (every edit would read twice); use it in replace or count");
        }
        // The mask is stored on the session field and replaces any earlier global mask.
        ses.gmask = m;
        s.sendMessage(msg().get("gmask-set", "mask", m.text()));
    }

}
