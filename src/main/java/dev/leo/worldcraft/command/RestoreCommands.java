/*
 * Serves three world-rebuilding subcommands whose flow always ends in apply, which queues a paste
 * of a Clipboard over the selection through Edits. run rewrites short flags and dispatches. regen
 * borrows a temporary world from Regen, copies the selection out of it and releases it before
 * pasting. snapshot and restore fetch the snapshot list on plugin.snapshotThread() and hop back to
 * the main thread with the scheduler before touching messages, the session or the cache. restore
 * then reads chunks off-thread, resolves the palette on the main thread and builds the clipboard
 * off-thread again. The chosen snapshot name lives in Session.snapshot between commands.
 */
package dev.leo.worldcraft.command;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.biome.BiomeStage;
import dev.leo.worldcraft.biome.Cells;
import dev.leo.worldcraft.config.Issues;
import dev.leo.worldcraft.config.Limits;
import dev.leo.worldcraft.config.Messages;
import dev.leo.worldcraft.config.RestoreSettings;
import dev.leo.worldcraft.edit.Clipboard;
import dev.leo.worldcraft.edit.PasteSource;
import dev.leo.worldcraft.paper.Edits;
import dev.leo.worldcraft.paper.PaperBlocks;
import dev.leo.worldcraft.paper.Regen;
import dev.leo.worldcraft.paper.Session;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Region;
import dev.leo.worldcraft.schem.SchemBlocks;
import dev.leo.worldcraft.snapshot.Restore;
import dev.leo.worldcraft.snapshot.SnapshotRepo;
import dev.leo.worldcraft.snapshot.TempWorlds;

import java.io.IOException;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /wc regen}, {@code /wc snapshot} and {@code /wc restore}. One scan, one paste,
 *  the same undo as the rest. The snapshots folder is read off the main thread. */
final class RestoreCommands {

    /** Typed after {@code /wc}. Aliases rewrite to the canonical name. */
    static final List<String> SUBS = List.of("regen", "snapshot", "restore");

    /** Short forms; {@link #canonical} maps them to the full names. */
    static final java.util.Map<String, String> ALIASES = java.util.Map.of("snap", "snapshot");

    /** {@code /wc snapshot} sub-verbs. */
    static final List<String> SNAPSHOT_OPS = List.of("list", "use", "sel", "before", "after");

    /**
     * Only regen uses PERM_REGEN; perm maps snapshot, its alias and restore to PERM_SNAPSHOT.
     */
    static final String PERM_REGEN = "worldcraft.regen";
    static final String PERM_SNAPSHOT = "worldcraft.snapshot";

    /**
     * Entries per page of /wc snapshot list; the same 1-based numbers shown there are what /wc
     * snapshot sel accepts.
     */
    private static final int PAGE = 10;

    /**
     * Source of messages, edits, config, the Regen helper and the executor every disk read runs
     * on.
     */
    private final Worldcraft plugin;
    /**
     * Used only for main.selection, which yields the region that regen and restore rebuild.
     */
    private final WorldcraftCommand main;

    /** Snapshot names per world, so tab completion never touches the disk. */
    private final java.util.Map<String, List<SnapshotRepo.Entry>> cache = new java.util.HashMap<>();
    /**
     * Milliseconds of the last listing per world name; names() re-lists once this is older than 30
     * s, and listed() refreshes it too.
     */
    private final java.util.Map<String, Long> cachedAt = new java.util.HashMap<>();

    RestoreCommands(Worldcraft plugin, WorldcraftCommand main) {
        this.plugin = plugin;
        this.main = main;
    }

    /**
     * Accepts both canonical names and aliases, so "snap" is routed here as well.
     */
    static boolean handles(String sub) {
        return SUBS.contains(sub) || ALIASES.containsKey(sub);
    }

    /**
     * Words without an alias pass through unchanged: "snap" gives "snapshot", "regen" stays
     * "regen".
     */
    static String canonical(String sub) {
        return ALIASES.getOrDefault(sub, sub);
    }

    static String perm(String sub) {
        return canonical(sub).equals("regen") ? PERM_REGEN : PERM_SNAPSHOT;
    }

    /**
     * These sets are what Args.parse accepts as long flags; snapshot takes none, so its words are
     * read straight from argv.
     */
    static java.util.Set<String> flags(String sub) {
        return switch (canonical(sub)) {
            case "regen" -> java.util.Set.of("biomes", "random", "preview");
            case "restore" -> java.util.Set.of("biomes", "preview");
            default -> java.util.Set.of();
        };
    }

    private Messages msg() {
        return plugin.messages();
    }

    private Edits edits() {
        return plugin.edits();
    }

    private RestoreSettings cfg() {
        return plugin.config().restore();
    }

    /**
     * The same zone both parses typed dates and formats listed ones, so a date copied from the
     * list means the same instant when typed back.
     */
    private static ZoneId zone() {
        return ZoneId.systemDefault();
    }

    /**
     * argv[0] is the subcommand word itself, which is why Args.parse starts at index 1 and
     * snapshot reads its verb from argv[1].
     */
    void run(CommandSender sender, String sub, String[] argv) {
        String canon = canonical(sub);
        // "-b" always means --biomes; "-r" means --random only for regen.
        String[] in = new String[argv.length];
        // The rewrite happens on a copy before parsing, so "-r" on restore reaches Args.parse
        // unchanged and is judged against restore's flag set.
        for (int i = 0; i < argv.length; i++) {
            in[i] = argv[i].equals("-b") ? "--biomes"
                    : argv[i].equals("-r") && canon.equals("regen") ? "--random"
                    : argv[i];
        }
        // Validation failures thrown as IllegalArgumentException anywhere below become one "error"
        // message; other exceptions are not caught here.
        try {
            switch (canon) {
                case "regen" -> regen(sender, in);
                case "restore" -> restore(sender, in);
                default -> snapshot(sender, in);
            }
        } catch (IllegalArgumentException e) {
            sender.sendMessage(msg().get("error", "message", e.getMessage()));
        }
    }

    /** The server's block-count cap, the player's group ceiling. */
    private boolean overLimit(CommandSender sender, long blocks) {
        // Limits depend on the sender, so two players can hit different ceilings for the same
        // region.
        Limits.Resolved lim = edits().limits(sender);
        // A volume exactly equal to maxBlocks is still allowed; the groups named in the message
        // explain where the ceiling came from.
        if (blocks <= lim.maxBlocks()) return false;
        sender.sendMessage(msg().get("limit-blocks", "blocks", Edits.fmt(blocks),
                "max", Edits.fmt(lim.maxBlocks()), "groups", String.join(", ", lim.groups())));
        return true;
    }

    /** The common ending: pastes a finished {@link Clipboard}, optionally with its biomes. */
    private void apply(CommandSender sender, String kind, String detail, World w, Region region,
                       Clipboard clip, boolean biomes, boolean preview) {
        // The clipboard is anchored at the box's minimum corner, so clip coordinates must be
        // relative to that same corner.
        Box box = region.bounds();
        PaperBlocks blocks = edits().blocks();
        // The PasteSource is built lazily by the supplier, so each time Edits asks for a source it
        // gets a fresh one over the same clip.
        Edits.Op op = new Edits.Op(kind, detail, w, box, region.volume(),
                () -> new PasteSource(clip, box.minX(), box.minY(), box.minZ(), true,
                        blocks::isAir, blocks),
                clip.distinct(), null);
        // Biomes are only written when asked and when the clip carries any; a restore read without
        // biomes never has them.
        if (biomes && clip.hasBiomes()) {
            // The cell list is computed once, outside the per-cell callback, and reused for every
            // cell BiomeStage visits.
            long[] cells = Cells.of(region);
            op = op.with(new Edits.BiomeWork((bw, sink) -> BiomeStage.apply(bw, cells, (i, x, y, z, c) -> {
                // Each biome cell is sampled at its centre, and the clip looks up that point
                // relative to the box origin.
                int[] m = Cells.center(x, y, z, box);
                return clip.biomeFor(m[0], m[1], m[2], box.minX(), box.minY(), box.minZ());
            }, sink), msg().text("note-biomes")));
        }
        // Whether the op runs now or is only previewed is decided by Edits from the preview flag.
        edits().request(sender, op, preview);
    }

    /** Sender's world, or the session world from console, else the first world. */
    private org.bukkit.World world(CommandSender sender) {
        // Players always use the world they stand in; only console falls back to the session
        // world, then to the server's first world.
        if (sender instanceof Player p) return p.getWorld();
        String w = edits().session(Edits.owner(sender)).world();
        org.bukkit.World out = w == null ? null : Bukkit.getWorld(w);
        return out != null ? out : Bukkit.getWorlds().get(0);
    }

    // ---------- regen ----------

    private void regen(CommandSender sender, String[] argv) {
        // Flags are pulled out first, so positional keeps only the seed and biome words in typed
        // order.
        Args args = Args.parse(argv, 1, flags("regen"));
        if (args.problem != null) throw new IllegalArgumentException(args.problem);
        List<String> p = args.positional;
        // Three or more words fall through to the usage message, not to the
        // IllegalArgumentException path.
        if (p.size() > 2) throw new WorldcraftCommand.Usage();
        // One word is a seed or a biome, two is both. A sender who typed a biome gets
        // biomes whether or not --biomes was given.
        String seedText = args.flags.contains("random") ? "random" : null;
        String biomeText = null;
        if (p.size() == 2) { seedText = p.get(0); biomeText = p.get(1); }
        else if (p.size() == 1) {
            // A lone word is a biome only when it does not look like a seed and the parser knows
            // it: "plains" becomes a biome, "12345" a seed, an unknown word is left to
            // TempWorlds.seed.
            if (!TempWorlds.looksLikeSeed(p.get(0)) && plugin.config().parser().biome(p.get(0)) != null)
                biomeText = p.get(0);
            else seedText = p.get(0);
        }
        Biome biome = null;
        String biomeId = null;
        if (biomeText != null) {
            biomeId = plugin.config().parser().biome(biomeText);
            if (biomeId == null) throw new IllegalArgumentException("Unknown biome '" + biomeText + "'"
                    + plugin.config().parser().biomeHint(biomeText) + ". See /wc biomelist");
            biome = dev.leo.worldcraft.paper.PaperBiomes.biome(biomeId);
            // The parser can know an id that PaperBiomes still cannot map to a generator Biome;
            // that case is refused here.
            if (biome == null) throw new IllegalArgumentException("The biome '" + biomeText + "' can't be used to generate");
        }
        Session ses = edits().session(Edits.owner(sender));
        Region region = main.selection(sender, ses);
        // A null selection stops the command here without any further message from this method.
        if (region == null) return;
        // The session world, not the sender's, is where the selection lives and where the paste
        // lands.
        org.bukkit.World w = Bukkit.getWorld(ses.world());
        // The server cap comes before the chunk cap and before any world is generated.
        if (overLimit(sender, region.volume())) return;

        // Example: a box spanning 3 chunks in x and 2 in z counts 6, checked against
        // regenMaxChunks.
        long chunks = Restore.chunkCount(region.bounds());
        if (chunks > cfg().regenMaxChunks()) {
            sender.sendMessage(msg().get("regen-too-many-chunks", "chunks", Edits.fmt(chunks),
                    "max", Edits.fmt(cfg().regenMaxChunks())));
            return;
        }
        Regen regen = plugin.regen();
        // busy() holds the name of whoever owns the temporary world, used in the message; only one
        // regen runs at a time.
        if (regen.busy() != null) {
            sender.sendMessage(msg().get("regen-running", "who", regen.busy()));
            return;
        }

        // Order matters: a seed that won't validate must not still generate a world.
        long seed = TempWorlds.seed(seedText, w.getSeed(), ThreadLocalRandom.current());
        World temp;
        try {
            // acquire is given the sender's name, which is what busy() later reports to others.
            temp = regen.acquire(w, seed, biome, sender.getName());
        } catch (Regen.Problem e) {
            // A Problem whose message starts with "another" is the lost race for the temporary
            // world; any other message is reported as a failure with its reason.
            sender.sendMessage(msg().get(e.getMessage().startsWith("another") ? "regen-running" : "regen-failed",
                    "who", regen.busy() == null ? "" : regen.busy(), "reason", e.getMessage()));
            return;
        }

        // A chosen biome forces biome copying; otherwise the generated biome would not reach the
        // live world.
        boolean biomes = args.flags.contains("biomes") || biome != null;
        boolean preview = args.flags.contains("preview");
        // Strips only the namespace: "minecraft:plains" shows as "plains".
        String shortBiome = biomeId == null ? "" : biomeId.replace("minecraft:", "");
        // Example detail for the undo history: "seed 42 biome plains --biomes".
        String detail = "seed " + seed + (biome == null ? "" : " biome " + shortBiome)
                + (biomes ? " --biomes" : "");
        sender.sendMessage(msg().get("regen-start", "chunks", Edits.fmt(chunks), "world", w.getName(),
                "seed", String.valueOf(seed),
                "biome", biome == null ? "" : ", biome " + shortBiome));
        // The failure callback is regen::release, so the temporary world is returned whether the
        // copy succeeds or fails.
        edits().readClip(sender, temp, region, "regen", biomes, clip -> {
            // The copy is out; give the world back before the pasting starts.
            regen.release();
            apply(sender, "regen", detail, w, region, clip, biomes, preview);
        }, regen::release);
    }

    // ---------- snapshot ----------

    /** A sorted list of the world's snapshots, read off the main thread — fetched when a
     *  command needs it and cached for tab completion. */
    private void listed(CommandSender sender, org.bukkit.World w, Consumer<List<SnapshotRepo.Entry>> then) {
        // The configured folder is resolved against the server's working directory; null means
        // snapshots are switched off.
        Path folder = cfg().folder(Path.of("").toAbsolutePath());
        if (folder == null) {
            sender.sendMessage(msg().get("snapshots-off"));
            return;
        }
        // The world name is read here on the main thread; the async task only gets plain values.
        String world = w.getName();
        // The checked IOException is wrapped because a supplier cannot throw it; it comes back as
        // err below.
        CompletableFuture.supplyAsync(() -> {
            try {
                return SnapshotRepo.list(folder, world, zone());
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }, plugin.snapshotThread()).whenComplete((list, err) -> Bukkit.getScheduler().runTask(plugin, () -> {
            // err normally arrives wrapped by CompletableFuture, so the inner cause carries the
            // useful message.
            if (err != null) {
                Throwable cause = err.getCause() != null ? err.getCause() : err;
                sender.sendMessage(msg().get("snapshot-folder-error", "folder", folder.toString(),
                        "reason", String.valueOf(cause.getMessage())));
                return;
            }
            // The cache is refreshed even with an empty list, so tab completion stops offering
            // removed snapshots.
            cache.put(world, list);
            cachedAt.put(world, System.currentTimeMillis());
            if (list.isEmpty()) {
                sender.sendMessage(msg().get("snapshot-none", "world", world,
                        "folder", folder.toString()));
                return;
            }
            // then only ever sees a non-empty list, which is why callers may take list.get(0)
            // without a check.
            then.accept(list);
        }));
    }

    private void snapshot(CommandSender sender, String[] argv) {
        // With no verb, "/wc snapshot" behaves as "/wc snapshot list".
        String op = argv.length > 1 ? argv[1].toLowerCase(java.util.Locale.ROOT) : "list";
        if (!SNAPSHOT_OPS.contains(op)) {
            // The suggestion is the closest known verb to the typo, if any is close enough.
            String closest = Issues.closest(op, SNAPSHOT_OPS);
            throw new IllegalArgumentException("Unknown '" + argv[1] + "'"
                    + (closest == null ? "" : " (did you mean '" + closest + "'?)")
                    + ": list, use, sel, before or after");
        }
        org.bukkit.World w = world(sender);
        Session ses = edits().session(Edits.owner(sender));
        // Everything after the verb is joined with single spaces, so a name or date typed as
        // several words arrives as one string.
        String rest = argv.length > 2 ? String.join(" ", Arrays.asList(argv).subList(2, argv.length)) : "";
        if (!op.equals("list") && rest.isEmpty()) throw new WorldcraftCommand.Usage();
        // Parsed here, so a typo costs nothing; the list load below is the slow part.
        long date = op.equals("before") || op.equals("after") ? SnapshotRepo.parseDate(rest, zone()) : 0;
        int page;
        // Only list reads a page number; a non-number such as "two" is rejected before the list is
        // loaded.
        try { page = op.equals("list") && !rest.isEmpty() ? Integer.parseInt(rest.trim()) : 1; }
        catch (NumberFormatException e) { throw new IllegalArgumentException("'" + rest + "' is not a page number"); }

        listed(sender, w, list -> {
            switch (op) {
                case "list" -> {
                    // Ceiling division: 23 entries give (23 + 9) / 10 = 3 pages.
                    int pages = (list.size() + PAGE - 1) / PAGE;
                    // Out-of-range pages clamp: 0 or -4 show page 1, 7 shows page 3 of 3.
                    int pg = Math.max(1, Math.min(page, pages));
                    sender.sendMessage(msg().get("snapshot-list-header", "world", w.getName(),
                            "count", String.valueOf(list.size()),
                            "page", String.valueOf(pg), "pages", String.valueOf(pages)));
                    // Page 2 shows indices 10 to 19, numbered 11 to 20.
                    for (int i = (pg - 1) * PAGE; i < Math.min(list.size(), pg * PAGE); i++) {
                        SnapshotRepo.Entry e = list.get(i);
                        // The entry whose exact name is pinned in the session uses the "chosen"
                        // line.
                        sender.sendMessage(msg().get(e.name().equals(ses.snapshot)
                                        ? "snapshot-list-line-chosen" : "snapshot-list-line",
                                "n", String.valueOf(i + 1),
                                "name", e.name(), "date", e.date(zone())));
                    }
                }
                case "use" -> {
                    // "latest" takes index 0, the same entry restore announces as the newest when
                    // nothing is pinned.
                    SnapshotRepo.Entry e = rest.equalsIgnoreCase("latest") ? list.get(0) : find(list, rest);
                    if (e == null) { unknown(sender, list, rest, w); return; }
                    choose(sender, ses, e);
                }
                case "sel" -> {
                    int n;
                    // The number is parsed inside the callback, after the list has loaded, and
                    // reported as a message, not thrown.
                    try { n = Integer.parseInt(rest.trim()); }
                    catch (NumberFormatException ex) {
                        sender.sendMessage(msg().get("error", "message",
                                "'" + rest + "' is not a number from /wc snapshot list"));
                        return;
                    }
                    // Numbers are 1-based, matching the list; with 12 entries only 1 to 12 pass.
                    if (n < 1 || n > list.size()) {
                        sender.sendMessage(msg().get("snapshot-bad-number", "n", String.valueOf(n),
                                "count", String.valueOf(list.size())));
                        return;
                    }
                    choose(sender, ses, list.get(n - 1));
                }
                default -> {
                    // The date parsed before the load is matched here against the sorted list.
                    SnapshotRepo.Entry e = op.equals("before") ? SnapshotRepo.before(list, date)
                            : SnapshotRepo.after(list, date);
                    if (e == null) {
                        sender.sendMessage(msg().get(op.equals("before")
                                ? "snapshot-none-before" : "snapshot-none-after",
                                "world", w.getName(), "date", rest));
                        return;
                    }
                    choose(sender, ses, e);
                }
            }
        });
    }

    /**
     * Choosing only pins the name in the session; nothing is read until restore runs.
     */
    private void choose(CommandSender sender, Session ses, SnapshotRepo.Entry e) {
        ses.snapshot = e.name();
        sender.sendMessage(msg().get("snapshot-chosen", "name", e.name(), "date", e.date(zone())));
    }

    /**
     * An exact match wins over a case-insensitive one; otherwise the first case-insensitive match
     * in list order is returned.
     */
    private static SnapshotRepo.Entry find(List<SnapshotRepo.Entry> list, String name) {
        for (SnapshotRepo.Entry e : list) if (e.name().equals(name)) return e;
        for (SnapshotRepo.Entry e : list) if (e.name().equalsIgnoreCase(name)) return e;
        return null;
    }

    /**
     * The hint offers the nearest existing snapshot name for a mistyped one.
     */
    private void unknown(CommandSender sender, List<SnapshotRepo.Entry> list, String name, org.bukkit.World w) {
        String closest = Issues.closest(name, list.stream().map(SnapshotRepo.Entry::name).toList());
        sender.sendMessage(msg().get("snapshot-unknown", "input", name, "world", w.getName(),
                "hint", closest == null ? "" : " (did you mean '" + closest + "'?)"));
    }

    // ---------- restore ----------

    private void restore(CommandSender sender, String[] argv) {
        // Restore takes at most one positional word, the snapshot name.
        Args args = Args.parse(argv, 1, flags("restore"));
        if (args.problem != null) throw new IllegalArgumentException(args.problem);
        if (args.positional.size() > 1) throw new WorldcraftCommand.Usage();
        Session ses = edits().session(Edits.owner(sender));
        Region region = main.selection(sender, ses);
        if (region == null) return;
        // The session world is the one whose snapshots are listed and whose region is rebuilt.
        org.bukkit.World w = Bukkit.getWorld(ses.world());
        // Before the list, the guard and the read: everything below rebuilds the region.
        if (overLimit(sender, region.volume())) return;

        // Restore has its own chunk cap, snapshotsMaxChunks, separate from regen's.
        long chunks = Restore.chunkCount(region.bounds());
        if (chunks > cfg().snapshotsMaxChunks()) {
            sender.sendMessage(msg().get("restore-too-many-chunks", "chunks", Edits.fmt(chunks),
                    "max", Edits.fmt(cfg().snapshotsMaxChunks())));
            return;
        }
        boolean biomes = args.flags.contains("biomes");
        boolean preview = args.flags.contains("preview");
        // asked is captured before the async list so the callback reads a fixed value.
        String asked = args.positional.isEmpty() ? null : args.positional.get(0);

        listed(sender, w, list -> {
            SnapshotRepo.Entry e;
            // Precedence: a typed name, then the snapshot pinned in the session, then the newest
            // entry.
            if (asked != null) {
                e = find(list, asked);
                if (e == null) { unknown(sender, list, asked, w); return; }
            } else if (ses.snapshot != null) {
                // the snapshot chosen with /wc snapshot stays pinned in the session
                e = find(list, ses.snapshot);
                if (e == null) {
                    sender.sendMessage(msg().get("snapshot-gone", "name", ses.snapshot, "world", w.getName()));
                    return;
                }
            } else {
                // With nothing pinned the newest snapshot is used, and the sender is told which
                // one.
                e = list.get(0);
                sender.sendMessage(msg().get("snapshot-newest", "name", e.name(), "date", e.date(zone())));
            }
            // The list is only used to pick an entry; the region read itself starts a second async
            // step.
            read(sender, w, region, e, biomes, preview);
        });
    }

    /** Reads the region out of one snapshot, then hands it on to be resolved. */
    private void read(CommandSender sender, org.bukkit.World w, Region region, SnapshotRepo.Entry e, boolean biomes, boolean preview) {
        // The chunk count is recomputed only for the progress message.
        long chunks = Restore.chunkCount(region.bounds());
        sender.sendMessage(msg().get("restore-reading", "chunks", Edits.fmt(chunks), "name", e.name()));
        String world = w.getName();
        CompletableFuture.supplyAsync(() -> {
            // The try-with-resources closes the opened snapshot even when the read throws.
            try (SnapshotRepo.Chunks src = SnapshotRepo.open(e, world)) {
                // Raw carries the palette, block counts and skipped-chunk tallies; biomes are read
                // only when asked.
                return Restore.read(region, src, biomes);
            } catch (IOException ex) {
                throw new java.io.UncheckedIOException(ex);
            }
        }, plugin.snapshotThread()).whenComplete((raw, err) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (err != null) {
                Throwable cause = err.getCause() != null ? err.getCause() : err;
                sender.sendMessage(msg().get("restore-failed", "name", e.name(),
                        "reason", String.valueOf(cause.getMessage())));
                return;
            }
            // Resolution needs the server's live block table, so it runs here on the main thread.
            resolved(sender, w, region, e, raw, biomes, preview);
        }));
    }

    /** Turns stored names into live materials, warns about the gaps, and packs. */
    private void resolved(CommandSender sender, org.bukkit.World w, Region region, SnapshotRepo.Entry e,
                          Restore.Raw raw, boolean biomes, boolean preview) {
        // Skipped chunks are reported but do not stop the restore; the rest of the region is still
        // pasted.
        if (raw.skipped() > 0) {
            sender.sendMessage(msg().get("restore-skipped", "count", Edits.fmt(raw.skipped()),
                    "why", why(raw)));
        }
        PaperBlocks blocks = edits().blocks();
        // resolve maps each palette entry to a live block id using the counts and the server's
        // table.
        SchemBlocks.Result res = SchemBlocks.resolve(raw.palette, raw.counts, blocks, blocks.table());
        // The map is cloned so the -1 markings below do not change the array inside res.
        int[] map = res.map().clone();
        for (int i = 0; i < map.length; i++) {
            String st = raw.palette[i];
            // The block state is cut off and the name lowercased:
            // "minecraft:oak_stairs[facing=north]" becomes "minecraft:oak_stairs".
            int b = st.indexOf('[');
            String mat = (b < 0 ? st : st.substring(0, b)).toLowerCase(java.util.Locale.ROOT);
            // Palette entries whose material the server does not know are set to -1.
            if (res.unknownByName().containsKey(mat)) map[i] = -1;
        }
        // unknownBlocks counts the blocks in raw whose palette entry maps to -1.
        long unknown = Restore.unknownBlocks(raw, map);
        if (unknown > 0) {
            List<String> names = new ArrayList<>();
            // At most five unknown names are shown, without the namespace; the count covers all of
            // them.
            for (String n : res.unknownByName().keySet()) if (names.size() < 5) names.add(n.replace("minecraft:", ""));
            sender.sendMessage(msg().get("restore-unknown-blocks", "count", Edits.fmt(unknown),
                    "names", String.join(", ", names)));
        }

        // Only biomes this server knows are kept.
        java.util.Set<String> knownBiomes = new java.util.HashSet<>(blocks.biomes());
        java.util.function.IntPredicate isAir = blocks::isAir;
        // Building the clipboard runs off-thread again; isAir and the biome filter travel with it.
        CompletableFuture.supplyAsync(() -> Restore.toClipboard(raw, map, isAir, knownBiomes::contains),
                plugin.snapshotThread()).whenComplete((clip, err) -> Bukkit.getScheduler().runTask(plugin, () -> {
            // Any exception from toClipboard is reported under the same restore-failed message as
            // a read error.
            if (err != null) {
                sender.sendMessage(msg().get("restore-failed", "name", e.name(),
                        "reason", String.valueOf(err.getMessage())));
                return;
            }
            // A clipboard with no distinct blocks means nothing is left to paste, so no op is
            // queued.
            if (clip.distinct().isEmpty()) {
                sender.sendMessage(msg().get("restore-nothing"));
                return;
            }
            // The detail shown in history is the snapshot name plus " --biomes" when biomes were
            // restored.
            apply(sender, "restore", e.name() + (biomes ? " --biomes" : ""), w, region, clip, biomes, preview);
        }));
    }

    /**
     * Each reason appears only when its count is above zero; broken and unsupported both fill
     * their text from raw.problem.
     */
    private String why(Restore.Raw raw) {
        List<String> parts = new ArrayList<>();
        if (raw.missing > 0) parts.add(msg().text("restore-why-missing", "count", Edits.fmt(raw.missing)));
        if (raw.unfinished > 0) parts.add(msg().text("restore-why-unfinished", "count", Edits.fmt(raw.unfinished)));
        if (raw.old > 0) parts.add(msg().text("restore-why-old", "count", Edits.fmt(raw.old)));
        if (raw.broken > 0) parts.add(msg().text("restore-why-broken", "count", Edits.fmt(raw.broken), "reason", raw.problem));
        if (raw.unsupported > 0) parts.add(msg().text("restore-why-unsupported", "count", Edits.fmt(raw.unsupported), "what", raw.problem));
        return String.join(", ", parts);
    }

    // ---------- completions ----------

    /** Tab completion: seeds and biomes for regen, snapshot names for restore, verbs and
     *  their arguments for snapshot. Tab never waits for a disk; names come from the cache. */
    List<String> complete(CommandSender sender, String sub, String[] argv, String last) {
        String canon = canonical(sub);
        // Counts the non-flag words after argv[0], including the one being typed: "/wc regen 42
        // pl" gives 2.
        long words = java.util.Arrays.stream(argv).skip(1).filter(x -> !x.startsWith("-")).count();
        return switch (canon) {
            case "regen" -> {
                List<String> out = new ArrayList<>();
                // "random" is offered only in the first word; biomes are offered in the first two.
                if (words <= 1) out.add("random");
                // a second position is the biome
                if (words <= 2) for (String b : edits().blocks().biomes()) out.add(b.replace("minecraft:", ""));
                yield WorldcraftCommand.filter(out, last);
            }
            // Restore completes one name only, taken from the cache.
            case "restore" ->
                    words <= 1 ? WorldcraftCommand.filter(names(sender), last) : List.of();
            default -> {
                // argv.length 2 means the verb itself is being typed.
                if (argv.length == 2) yield WorldcraftCommand.filter(SNAPSHOT_OPS, last);
                String op = argv[1].toLowerCase(java.util.Locale.ROOT);
                // Only the word right after the verb is completed.
                if (argv.length != 3) yield List.of();
                yield switch (op) {
                    case "use" -> {
                        List<String> out = new ArrayList<>(names(sender));
                        out.add("latest");
                        yield WorldcraftCommand.filter(out, last);
                    }
                    case "sel" -> {
                        List<String> out = new ArrayList<>();
                        // At most 9 numbers are offered, one per cached snapshot, starting at 1.
                        for (int i = 1; i <= Math.min(9, names(sender).size()); i++) out.add(String.valueOf(i));
                        yield WorldcraftCommand.filter(out, last);
                    }
                    case "before", "after" ->
                            WorldcraftCommand.filter(List.of(java.time.LocalDate.now(zone()).toString()), last);
                    default -> List.of();
                };
            }
        };
    }

    /** Snapshot names, cached over half a minute and else re-listed in the background. */
    private List<String> names(CommandSender sender) {
        org.bukkit.World w = world(sender);
        Long at = cachedAt.get(w.getName());
        Path folder = cfg().folder(Path.of("").toAbsolutePath());
        // The timestamp is checked per world, and a disabled folder never triggers a listing.
        if (folder != null && (at == null || System.currentTimeMillis() - at > 30_000)) {
            // Stamping before the listing starts keeps repeated tab presses within 30 s from
            // starting more listings.
            cachedAt.put(w.getName(), System.currentTimeMillis());
            String world = w.getName();
            CompletableFuture.supplyAsync(() -> {
                // A read error yields an empty list, which is cached like any other result.
                try { return SnapshotRepo.list(folder, world, zone()); }
                catch (IOException e) { return List.<SnapshotRepo.Entry>of(); }
            }, plugin.snapshotThread())
                    // the cache is only written on the main thread
                    .thenAccept(list -> Bukkit.getScheduler().runTask(plugin, () -> cache.put(world, list)));
        }
        // The cached names are returned straight away, so the first tab in a world may see none
        // until the background listing lands.
        return cache.getOrDefault(w.getName(), List.<SnapshotRepo.Entry>of()).stream()
                .map(SnapshotRepo.Entry::name).toList();
    }
}
