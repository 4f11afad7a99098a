/*
 * Runs the schematic commands (load, save, import, list, delete) and feeds schematic names to tab
 * completion. Each command cleans the name, claims a per-owner slot in `busy`, does its file work
 * on the plugin's file thread, and replies through `main`, which drops tasks once the plugin is
 * disabled. Loading goes file thread, then main thread to resolve the palette against the server's
 * block table, then file thread to build the clipboard, then main thread to put it on the session.
 * Saving bakes the transform into state ids, converts tile entities in a chunked task, then writes
 * on the file thread. Every path that claims a busy slot releases it in its final callback, and
 * changes refresh the volatile `names` cache.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.config.Issues;
import dev.leo.worldcraft.config.Messages;
import dev.leo.worldcraft.config.Settings;
import dev.leo.worldcraft.edit.Clipboard;
import dev.leo.worldcraft.edit.TaskJob;
import dev.leo.worldcraft.edit.Transform;
import dev.leo.worldcraft.schem.Nbt;
import dev.leo.worldcraft.schem.SchemBlocks;
import dev.leo.worldcraft.schem.SchemConvert;
import dev.leo.worldcraft.schem.SchemFiles;
import dev.leo.worldcraft.schem.SchemFormat;
import dev.leo.worldcraft.schem.Schematic;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Loading, saving, importing, listing and deleting schematic files.
 *
 * <p>Loading never edits the world: it builds a clipboard and puts it on the sender's session.
 */
public final class Schematics {

    public static final String PERM = "worldcraft.schematic";

    /**
     * Checked by save before it may overwrite an existing file.
     */
    public static final String PERM_DELETE = PERM + ".delete";

    public static final String PERM_SAVE = PERM + ".save";

    /** File names listed per page by {@code //schem list}. */
    private static final int PAGE = 10;

    private final Worldcraft plugin;

    /** The plugin's file thread. */
    private final ExecutorService thread;

    /** Runs tasks on the main thread while the plugin is enabled. */
    private final Executor main;

    /** Players with a schematic operation in flight. */
    private final Set<UUID> busy = ConcurrentHashMap.newKeySet();

    /** The file names as last known, for tab completion. */
    private volatile List<SchemFiles.Entry> names = List.of();

    /** When {@link #names} was last refreshed, so completion does not rescan the folder on all keystrokes. */
    private volatile long namesAt;

    /**
     * Tasks handed to `main` after the plugin is disabled are silently dropped, so their callbacks
     * never run.
     */
    public Schematics(Worldcraft plugin, ExecutorService thread) {
        this.plugin = plugin;
        this.thread = thread;
        this.main = task -> {
            if(plugin.isEnabled()) {
                Bukkit.getScheduler().runTask(plugin, task);
            }
        };
    }


    private Settings.Schematics settings() {
        return plugin.config().settings().schematics();
    }

    private Messages msg() {
        return plugin.messages();
    }

    /**
     * Where schematics live: the plugin's own {@code schematics/} folder plus the configured extra folders,
     * built anew on every call.
     */
    public SchemFiles files() {
        // The server root is two levels above the data folder; for example,
        // /srv/mc/plugins/Worldcraft gives /srv/mc. getAbsoluteFile keeps getParent from returning
        // null on a relative data folder.
        Path server = plugin.getDataFolder().getAbsoluteFile().toPath().getParent().getParent();
        List<SchemFiles.Extra> extra = new ArrayList<>();
        for(String f : settings().extraFolders()) {
            // Extra folders are resolved against the server root; an absolute configured path
            // replaces the root entirely, as Path.resolve does.
            Path p = server.resolve(f).normalize();
            // The label is the folder's own name, except for a folder called schematics in any
            // case, which takes its parent's name: plugins/Other/schematics is labelled Other. A
            // root path has no file name, and String.valueOf turns that into "null".
            String label = p.getFileName() != null && p.getFileName().toString().equalsIgnoreCase("schematics")
                    && p.getParent() != null
                    ? p.getParent().getFileName().toString()
                    : String.valueOf(p.getFileName());
            extra.add(new SchemFiles.Extra(p, label));
        }
        return new SchemFiles(plugin.getDataFolder().toPath().resolve("schematics"), extra);
    }

    /** Called on enable: creates {@code schematics/}, purges expired trash, and warms the names cache. */
    public void start() {
        // Files and the trash age are read on the calling thread, so the background task does not
        // touch the config.
        SchemFiles files = files();
        int days = settings().trashDays();
        thread.execute(() -> {
            try{
                Files.createDirectories(files.own());
                int n = files.purgeTrash(System.currentTimeMillis(), days);
                if(n > 0) {
                    plugin.getLogger().info("Emptied " + n + " old schematic(s) from schematics/.trash");
                }
                // The first fill of the completion cache; until this finishes, names is empty.
                names = files.list();
                namesAt = System.currentTimeMillis();
            } catch(IOException e) {
                plugin.getLogger().warning("Could not prepare the schematics folder: " + e.getMessage());
            }
        });
    }

    /** Claims {@code owner}'s slot, or tells the sender that an operation is already running. */
    private boolean begin(CommandSender s, UUID owner) {
        // Set.add is atomic on this concurrent set and returns false when the owner is already
        // present, so only one operation per owner can run at once.
        if(busy.add(owner)) {
            return true;
        }
        s.sendMessage(msg().get("schem-busy"));
        return false;
    }

    private void fail(CommandSender s, String name, Throwable t) {
        s.sendMessage(failure(name, t));
    }

    /** Turns a failure into a message for the sender; unexpected errors are also logged. */
    private Component failure(String name, Throwable t) {
        // Async stages wrap failures in CompletionException, so the cause is unwrapped. NotFound
        // and FileAlreadyExistsException are both IOExceptions, so their checks must come before
        // the generic IOException branch.
        Throwable e = t instanceof CompletionException && t.getCause() != null ? t.getCause() : t;
        if(e instanceof FileAlreadyExistsException) {
            return msg().get("schem-exists", "name", name);
        }
        if(e instanceof NotFound) {
            return msg().get("schem-not-found", "name", name, "hint", hint(name));
        }
        if(e instanceof SchemFiles.SchemFileException || e instanceof Nbt.NbtException) {
            return msg().get("schem-bad", "name", name, "reason", e.getMessage());
        }
        if(e instanceof IOException) {
            // String.valueOf covers an IOException whose message is null.
            return msg().get("schem-io", "name", name, "reason", String.valueOf(e.getMessage()));
        }
        // Anything unexpected is logged with its stack trace, and the sender only gets a generic
        // error.
        plugin.getLogger().log(Level.WARNING, "Could not handle the schematic '" + name + "'", e);
        return msg().get("schem-error", "name", name);
    }

    /**
     * Suggests the closest cached name. The cache may be stale, and the result is an empty string
     * when Issues.closest finds nothing.
     */
    private String hint(String name) {
        List<String> all = new ArrayList<>();
        for(SchemFiles.Entry e : names) {
            all.add(e.name());
        }
        String c = Issues.closest(name, all);
        return c == null ? "" : " (did you mean '" + c + "'?)";
    }

    /** Thrown so {@link #failure} can tell "there is no such file" from a read error. */
    private static final class NotFound extends IOException {
        NotFound() {
            super("not found");
        }
    }


    /** What a file thread read produces, handed to the main thread to become a clipboard. */
    private record Read(SchemFiles.Entry entry, Schematic schem, long[] counts) {}

    /**
     * //schem load: reads the file off the main thread, resolves the palette, builds the clipboard, and
     * puts it on the sender's session. The world is untouched.
     */
    public void load(CommandSender s, String name) {
        // Invalid names are rejected before the busy slot is claimed, so this early return has
        // nothing to release.
        String clean;
        try{
            clean = SchemFiles.clean(name);
        } catch(SchemFiles.SchemFileException e) {
            s.sendMessage(msg().get("error", "message", e.getMessage()));
            return;
        }
        UUID owner = Edits.owner(s);
        if(!begin(s, owner)) {
            return;
        }
        // Captured now, so the completion callback refreshes the same folder set.
        SchemFiles files = files();
        s.sendMessage(msg().get("schem-loading", "name", clean));
        read(clean).whenCompleteAsync((Object[] o, Throwable t) -> {
            // The slot is released before anything else, so a failure or a thrown message still
            // frees the owner.
            busy.remove(owner);
            if(t != null) { fail(s, clean, t); return; }
            Read r = (Read) o[0];
            SchemBlocks.Result res = (SchemBlocks.Result) o[1];
            SchemConvert.Loaded l = (SchemConvert.Loaded) o[2];
            Session ses = plugin.edits().session(owner);
            // The clipboard's source world is the player's current world; a non-player sender
            // records null.
            ses.clipboard(l.clipboard(), s instanceof Player p ? p.getWorld().getName() : null);

            Schematic sc = r.schem;
            s.sendMessage(msg().get("schem-loaded",
                    "name", clean,
                    "folder", r.entry.folder() == null ? "" : " [" + r.entry.folder() + "]",
                    "version", String.valueOf(sc.version()),
                    "size", sc.width() + "×" + sc.height() + "×" + sc.length(),
                    "blocks", Edits.fmt(sc.volume())));
            notes(s, sc, res, l);
            refreshNames(files);
        }, main);
    }

    /**
     * The same read and build as {@link #load}, without a session: the clipboard is only handed back.
     */
    public CompletableFuture<Clipboard> loadClipboard(String name) {
        // Unlike load, this claims no busy slot and touches no session. Every failure surfaces as
        // an IllegalArgumentException: an invalid name fails at once.
        String clean;
        try{
            clean = SchemFiles.clean(name);
        } catch(SchemFiles.SchemFileException e) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(e.getMessage()));
        }
        CompletableFuture<Clipboard> out = new CompletableFuture<>();
        read(clean).whenCompleteAsync((Object[] o, Throwable t) -> {
            if(t != null) {
                // The message is the plain-text form of what a player would be told, so callers
                // can show it directly.
                out.completeExceptionally(new IllegalArgumentException(
                        PlainTextComponentSerializer.plainText().serialize(failure(clean, t))));
            } else {
                out.complete(((SchemConvert.Loaded) o[2]).clipboard());
            }
        }, main);
        return out;
    }

    /**
     * The read both {@link #load} and {@link #loadClipboard} perform: file thread to main thread to file
     * thread. Resolves to {@code [0] = Read, [1] = SchemBlocks.Result, [2] = SchemConvert.Loaded}.
     */
    private CompletableFuture<Object[]> read(String clean) {
        // Settings and the server data version are read on the calling thread, before any hop to
        // the file thread.
        SchemFiles files = files();
        Settings.Schematics st = settings();
        // The limit is converted to bytes with long arithmetic; for example, 2048 KB gives
        // 2,097,152 bytes.
        long maxBytes = st.maxFileKb() * 1024L;
        int dv = TileNbt.serverDataVersion();

        return CompletableFuture.supplyAsync(() -> {
            try{
                SchemFiles.Entry e = files.find(clean, true);
                if(e == null) {
                    throw new NotFound();
                }
                // The size from the listing is checked before readAllBytes, so an oversized file
                // is never loaded into memory. A 3,500,000-byte file is reported as 3417 KB.
                if(e.bytes() > maxBytes) {
                    throw new SchemFiles.SchemFileException("the file is " + (e.bytes() / 1024) + " KB;"
                            + " the limit is " + st.maxFileKb() + " KB (schematics.max_file_kb)");
                }
                Schematic sc = SchemFormat.read(Files.readAllBytes(e.path()), st.maxBlocks());
                return new Read(e, sc, SchemBlocks.counts(sc));
            } catch(IOException ex) {
                // Checked IOExceptions cannot escape a Supplier, so they are wrapped here and
                // unwrapped again in failure.
                throw new CompletionException(ex);
            }
        }, thread).thenApplyAsync(r -> {
            // This stage runs on the main thread because it reads the server's block table and
            // biome registry.
            PaperBlocks blocks = plugin.edits().blocks();
            SchemBlocks.Result res = SchemBlocks.resolve(r.schem.palette(), r.counts, blocks, blocks.table());
            // Collects every resolved id that is air. This set and the biome names are copied into
            // immutable sets, so the next stage reads fixed snapshots on the file thread.
            Set<Integer> air = new HashSet<>();
            for(int id : res.map()){
                if(blocks.isAir(id)) {
                    air.add(id);
                }
            }
            // Slots are Read, SchemBlocks.Result, air ids and biome names; the next stage casts
            // them back by position.
            return new Object[] { r, res, Set.copyOf(air), Set.copyOf(PaperBiomes.names()) };
        }, main).thenApplyAsync(o -> {
            Read r = (Read) o[0];
            Set<Integer> air = (Set<Integer>) o[2];
            Set<String> biomes = (Set<String>) o[3];
            // The clipboard is built off the main thread, using only the snapshots and the data
            // version captured earlier.
            SchemConvert.Loaded l = SchemConvert.toClipboard(
                    r.schem, ((SchemBlocks.Result) o[1]).map(), air::contains, dv, biomes::contains);
            // Slots 2 and 3 are replaced by the Loaded result, giving the shape documented above.
            return new Object[] { r, o[1], l };
        }, thread);
    }

    /**
     * Tells the sender what the loaded schematic brought with it and what was dropped or changed.
     */
    private void notes(CommandSender s, Schematic sc, SchemBlocks.Result res, SchemConvert.Loaded l) {
        // Each note is sent only when it has something to report, in a fixed order;
        // schem-loaded-next always closes the list.
        if(l.placeable() > 0) {
            s.sendMessage(msg().get("schem-note-tiles", "count", String.valueOf(l.placeable())));
        }
        if(!l.kept().isEmpty()) {
            // kept maps a kind to a count; the message totals all counts and names the four
            // largest.
            int n = l.kept().values().stream().mapToInt(Integer::intValue).sum();
            s.sendMessage(msg().get("schem-note-kept", "count", String.valueOf(n), "kinds", top(l.kept(), 4)));
        }
        if(res.unknown() > 0) {
            Map<String, Long> named = new LinkedHashMap<>();
            // Strips the minecraft: namespace for display; the LinkedHashMap keeps the incoming
            // order until top sorts it.
            res.unknownByName().forEach((k, v) -> named.put(k.replace("minecraft:", ""), v));
            s.sendMessage(msg().get("schem-note-unknown",
                    "count", Edits.fmt(res.unknown()), "kinds", top(named, 5)));
        }
        if(res.adjusted() > 0) {
            s.sendMessage(msg().get("schem-note-adjusted", "count", String.valueOf(res.adjusted())));
        }
        if(res.renamed() > 0) {
            s.sendMessage(msg().get("schem-note-renamed", "count", String.valueOf(res.renamed())));
        }
        if(!sc.entityList().isEmpty()) {
            s.sendMessage(msg().get("schem-note-entities", "count", String.valueOf(sc.entityList().size())));
        }
        // The declared entity count exceeds the parsed list when some entities could not be read;
        // the difference is reported.
        if(sc.entities() > sc.entityList().size()) {
            s.sendMessage(msg().get("schem-note-entities-bad",
                    "count", String.valueOf(sc.entities() - sc.entityList().size())));
        }
        if(l.biomes() > 0) {
            s.sendMessage(msg().get("schem-note-biomes", "count", String.valueOf(l.biomes())));
        }
        if(!l.unknownBiomes().isEmpty()) {
            s.sendMessage(msg().get("schem-note-biomes-unknown",
                    "count", String.valueOf(l.unknownBiomes().size()),
                    "kinds", String.join(", ", l.unknownBiomes().stream().limit(5).toList())));
        }
        if(sc.badBlockEntities() > 0) {
            s.sendMessage(msg().get("schem-note-bad", "count", String.valueOf(sc.badBlockEntities())));
        }
        // Warns when the schematic was written by a newer data version than the server's.
        if(sc.dataVersion() > TileNbt.serverDataVersion()) {
            s.sendMessage(msg().get("schem-note-newer",
                    "version", String.valueOf(sc.dataVersion()), "server", String.valueOf(TileNbt.serverDataVersion())));
        }
        s.sendMessage(msg().get("schem-loaded-next"));
    }

    /**
     * Sorts entries by value, largest first, formats the first max of them, and appends … when
     * more remain. For example, with counts 5, 9 and 1 and max 2, it lists the 9 entry, then the 5
     * entry, then ….
     */
    private static String top(Map<String, ? extends Number> m, int max) {
        List<String> out = new ArrayList<>();
        m.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue().longValue(), a.getValue().longValue()))
                .limit(max)
                .forEach(e -> out.add(e.getKey() + " ×" + Edits.fmt(e.getValue().longValue())));
        if(m.size() > max) {
            out.add("…");
        }
        return String.join(", ", out);
    }

    // ── Saving ───────────────────────────────────────────────────────────────

    /**
     * //schem save: bakes the clipboard's transform into its block states, converts tile entities to
     * standard NBT in a chunked task, then writes the file on the file thread.
     */
    public void save(CommandSender s, String name, boolean overwrite) {
        // The name is validated, and then the overwrite permission is checked, before the busy
        // slot is claimed.
        String clean;
        try{
            clean = SchemFiles.clean(name);
        } catch(SchemFiles.SchemFileException e) {
            s.sendMessage(msg().get("error", "message", e.getMessage()));
            return;
        }
        if(overwrite && !s.hasPermission(PERM_DELETE)) {
            s.sendMessage(msg().get("schem-overwrite-permission"));
            return;
        }
        UUID owner = Edits.owner(s);
        // Saving works from the session's clipboard; without one, nothing is claimed.
        Clipboard clip = plugin.edits().session(owner).clipboard();
        if(clip == null) {
            s.sendMessage(msg().get("no-clipboard"));
            return;
        }
        if(!begin(s, owner)) {
            return;
        }

        PaperBlocks blocks = plugin.edits().blocks();
        Transform transform = clip.transform();

        // Every distinct state goes through the transform steps in order, so a clipboard rotated
        // twice passes each state through rotate90 twice. turned maps original to final ids, and
        // stateNames holds the names written to the file.
        Map<Integer, Integer> turned = new HashMap<>();
        Map<Integer, String> stateNames = new HashMap<>();
        for(int st : clip.distinct()) {
            int t = st;
            for(Transform.Step step : transform.steps()) {
                t = switch(step) {
                    case ROTATE_90 -> blocks.rotate90(t);
                    case FLIP_X -> blocks.flip(t, 'x');
                    case FLIP_Y -> blocks.flip(t, 'y');
                    case FLIP_Z -> blocks.flip(t, 'z');
                };
            }
            turned.put(st, t);
            stateNames.put(t, blocks.table().state(t));
        }

        // Each tile's key indexes rawStates, so the material of the block holding the tile is
        // looked up on the main thread. A negative state falls back to air.
        List<Map.Entry<Integer, byte[]>> tiles = new ArrayList<>(clip.rawTiles().entrySet());
        int[] raw = clip.rawStates();
        String[] materials = new String[tiles.size()];
        for(int i = 0; i < tiles.size(); i++){
            int st = raw[tiles.get(i).getKey()];
            materials[i] = st < 0 ? "minecraft:air" : blocks.table().material(st);
        }
        // std is concurrent because the task fills it and the file thread reads it. failed is a
        // one-element array so the lambdas can increment it.
        Map<Integer, byte[]> std = new ConcurrentHashMap<>();
        int[] failed = new int[1];
        int dv = TileNbt.serverDataVersion();
        String author = s.getName();
        String version = plugin.getPluginMeta().getVersion();
        // Biome names and data are copied now, so the write does not depend on the live
        // clipboard's biome storage.
        String[] biomeNames = clip.hasBiomes() ? clip.biomeNames().toArray(new String[0]) : null;
        int[] biomeData = clip.hasBiomes() ? clip.rawBiomes().clone() : null;
        SchemFiles files = files();

        s.sendMessage(msg().get("schem-saving", "name", clean));

        // The write rebuilds a clipboard on the file thread from the raw states and converted tile
        // NBT, then reapplies the entities, biomes and transform. It bakes with the turned lookup,
        // and states missing from the map pass through unchanged.
        Runnable write = () -> CompletableFuture.supplyAsync(() -> {
            try{
                Clipboard c = Clipboard.of(clip.width(), clip.height(), clip.depth(),
                        clip.offset()[0], clip.offset()[1], clip.offset()[2], raw, std);
                c.entities(clip.entities());
                if(biomeNames != null) {
                    c.biomes(biomeNames, biomeData);
                }
                c.transform(transform);
                Clipboard baked = c.baked(st -> turned.getOrDefault(st, st));

                Schematic sc = SchemConvert.fromClipboard(baked, stateNames, "minecraft:air", dv, clean, author, System.currentTimeMillis());
                byte[] bytes = SchemFormat.write(sc, version);
                files.write(clean, bytes, overwrite);
                // Returns width, height, length and file size in bytes, for the success message.
                return new long[] { sc.width(), sc.height(), sc.length(), bytes.length };
            } catch( IOException e ) {
                throw new CompletionException(e);
            } catch( IllegalArgumentException e ) {
                // A conversion IllegalArgumentException becomes a SchemFileException, so failure
                // reports it as a bad schematic rather than an unexpected error.
                throw new CompletionException(new SchemFiles.SchemFileException(e.getMessage()));
            }
        }, thread).whenCompleteAsync((r, t) -> {
            busy.remove(owner);
            if(t != null) {
                fail(s, clean, t);
                return;
            }
            s.sendMessage(msg().get("schem-saved",
                    "name", clean,
                    "size", r[0] + "×" + r[1] + "×" + r[2],
                    "blocks", Edits.fmt(r[0] * r[1] * r[2]),
                    "kb", String.valueOf(Math.max(1, (r[3] + 1023) / 1024))));
            if(failed[0] > 0) {
                s.sendMessage(msg().get("schem-note-tiles-failed", "count", String.valueOf(failed[0])));
            }
            refreshNames(files);
        }, main);

        // With no tile entities there is nothing to convert, so the write starts at once.
        if(tiles.isEmpty()) {
            write.run();
            return;
        }

        // One step per tile. The write runnable is handed over as the follow-up, and the last
        // lambda releases the slot and reports a cancellation.
        plugin.edits().submitTask(id -> new TaskJob(id, owner, tiles.size(),
                i -> {
                    try{
                        byte[] b = TileNbt.standard(tiles.get(i).getValue(), materials[i]);
                        // A null conversion stores nothing, so that tile is simply absent from
                        // std.
                        if(b != null) std.put(tiles.get(i).getKey(), b);
                    } catch(IOException | RuntimeException e) {
                        // A failed tile is counted, not fatal; the count is reported after a
                        // successful write.
                        failed[0]++;
                    }
                },
                System::nanoTime, write, () -> {
                    busy.remove(owner);
                    s.sendMessage(msg().get("schem-save-cancelled", "name", clean));
        }));
    }

    // ── import and listing ───────────────────────────────────────────────────────────────────

    /** {@code //schem import}: copies schematic files into our own folder through {@link SchemFiles#importAll}. */
    public void importAll(CommandSender s, boolean overwrite) {
        UUID owner = Edits.owner(s);
        if(!begin(s, owner)) {
            return;
        }
        SchemFiles files = files();
        // The same KB-to-bytes limit as loading, applied to each file being imported.
        long max = settings().maxFileKb() * 1024L;
        CompletableFuture.supplyAsync(() -> {
            try{
                return files.importAll(overwrite, max);
            } catch(IOException e) {
                throw new CompletionException(e);
            }
        }, thread).whenCompleteAsync((r, t) -> {
            busy.remove(owner);
            if(t != null) {
                // The word import stands in for a file name in the failure message.
                fail(s, "import", t);
                return;
            }
            // All three counts are zero only when there was nothing to import at all.
            if(r.copied() + r.skipped() + r.tooBig() == 0) {
                s.sendMessage(msg().get("schem-import-none"));
                return;
            }
            s.sendMessage(msg().get("schem-imported",
                    "copied", String.valueOf(r.copied()),
                    "skipped", String.valueOf(r.skipped()),
                    "big", String.valueOf(r.tooBig()),
                    "max", String.valueOf(settings().maxFileKb())));
            refreshNames(files);
        }, main);
    }

    /** {@code //schem list}: one page of our files and the extra folders, filtered and paged. */
    public void list(CommandSender s, int page, String filter) {
        SchemFiles files = files();
        UUID owner = Edits.owner(s);
        if(!begin(s, owner)) {
            return;
        }
        // Listing also takes the busy slot, so one owner cannot start overlapping scans.
        CompletableFuture.supplyAsync(() -> {
            try{
                return files.list();
            } catch(IOException e) {
                throw new CompletionException(e);
            }
        }, thread).whenCompleteAsync((List<SchemFiles.Entry> all, Throwable t) -> {
            busy.remove(owner);
            if(t != null) {
                fail(s, "", t);
                return;
            }
            // A full listing doubles as a cache refresh.
            names = all;
            namesAt = System.currentTimeMillis();

            List<SchemFiles.Entry> shown = new ArrayList<>();
            // The filter is a case-insensitive substring; a null or empty filter matches
            // everything.
            String f = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
            for(SchemFiles.Entry e : all) {
                if(e.name().toLowerCase(Locale.ROOT).contains(f)) {
                    shown.add(e);
                }
            }
            if(shown.isEmpty()) {
                // schem-list-empty means no files exist at all; schem-list-none means files exist
                // but none match the filter.
                s.sendMessage(msg().get(all.isEmpty() ? "schem-list-empty" : "schem-list-none",
                        "filter", filter == null ? "" : filter));
                return;
            }
            // Ceiling division: 23 matches give (23+9)/10 = 3 pages.
            int pages = (shown.size() + PAGE - 1) / PAGE;
            // The requested page is clamped into 1..pages, so page 0 shows page 1 and page 9 of 3
            // shows page 3.
            int p = Math.max(1, Math.min(page, pages));
            s.sendMessage(msg().get("schem-list-header",
                    "count", String.valueOf(shown.size()),
                    "page", String.valueOf(p),
                    "pages", String.valueOf(pages)));

            // Created per call, since SimpleDateFormat is not thread-safe.
            var date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            // Page 3 of 23 entries shows indices 20 to 22.
            for(SchemFiles.Entry e : shown.subList((p - 1) * PAGE, Math.min(shown.size(), p * PAGE))) {
                s.sendMessage(msg().get("schem-list-line",
                        "name", e.name(),
                        "folder", e.folder() == null ? "" : "[" + e.folder() + "] ",
                        "kb", String.valueOf(Math.max(1, (e.bytes() + 1023) / 1024)),
                        "date", date.format(new Date(e.modified()))));
            }
            if(p < pages) {
                s.sendMessage(msg().get("schem-list-more", "next", String.valueOf(p + 1)));
            }
        }, main);
    }

    /**
     * {@code //schem delete}: moves one of our own files to the trash and tells the sender after how many
     * days it goes for real (see {@code schematics.trash_days}). Files in the extra folders are read-only.
     */
    public void delete(CommandSender s, String name) {
        String clean;
        try{
            clean = SchemFiles.clean(name);
        } catch(SchemFiles.SchemFileException e) {
            s.sendMessage(msg().get("error", "message", e.getMessage()));
            return;
        }
        UUID owner = Edits.owner(s);
        if(!begin(s, owner)) {
            return;
        }
        SchemFiles files = files();
        int days = settings().trashDays();
        CompletableFuture.supplyAsync(() -> {
            try{
                // Trashing covers our own folder only. When it returns false, the name is looked
                // up everywhere, and a match's folder label is returned, to be reported as
                // read-only.
                if(files.trash(clean, System.currentTimeMillis())) {
                    return "deleted";
                }
                SchemFiles.Entry other = files.find(clean, true);
                if(other == null) {
                    throw new NotFound();
                }
                return other.folder();
            } catch(IOException e) {
                throw new CompletionException(e);
            }
        }, thread).whenCompleteAsync((String r, Throwable t) -> {
            busy.remove(owner);
            if(t != null) {
                fail(s, clean, t);
                return;
            }
            // The string deleted marks a successful trash; any other value is the folder label of
            // the match.
            if(r.equals("deleted")) {
                s.sendMessage(msg().get("schem-deleted", "name", clean, "days", String.valueOf(days)));
            } else {
                s.sendMessage(msg().get("schem-read-only", "name", clean, "folder", r));
            }
            refreshNames(files);
        }, main);
    }

    // ── tab completion support ───────────────────────────────────────────────

    /**
     * The names for completion; {@code ownOnly} leaves out the extra folders. The cache is refreshed in the
     * background when it is older than ten seconds.
     */
    public List<String> names(boolean ownOnly) {
        // A stale cache triggers a background refresh, but this call still returns the cached
        // list.
        if(System.currentTimeMillis() - namesAt > 10_000) {
            refreshNames(files());
        }
        List<String> out = new ArrayList<>();
        for(SchemFiles.Entry e : names) {
            if(ownOnly && e.folder() != null) {
                continue;
            }
            out.add(e.name());
        }
        return out;
    }

    /**
     * The timestamp is set before the scan is queued, so calls within the next ten seconds do not
     * queue more scans. A failed scan keeps the old list.
     */
    private void refreshNames(SchemFiles files) {
        namesAt = System.currentTimeMillis();
        thread.execute(() -> {
            try{
                names = files.list();
            } catch(IOException ignored) {}
        });
    }
}
