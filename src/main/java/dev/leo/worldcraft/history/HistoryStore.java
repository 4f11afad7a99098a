/*
 * Keeps an in-memory log of operations for each player, keyed by UUID, and mirrors it to one
 * index.yml per player under root. begin opens a RUNNING entry after discarding that player's
 * UNDONE ones, finish closes it as DONE or CANCELLED, and mark moves entries between states for
 * undo and redo; lastUndoable and nextRedo pick the entries those commands act on. Every mutation
 * calls save, which copies the player's fields on the calling thread and passes rendering and the
 * atomic write to the io executor; dropping an entry deletes its .wcj journal there too. load
 * should run first: otherwise the first save for a player replaces that player's index.yml with
 * only the in-memory entries.
 */
package dev.leo.worldcraft.history;

import dev.leo.worldcraft.region.Box;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps each player's operation log. Undo and redo only change an entry's
 * state; starting a new operation drops every entry that could still be redone.
 *
 * <p>Every mutation saves the player's whole log to their {@code index.yml};
 * file work (saving the index, deleting journals) runs on the given executor.
 */
public final class HistoryStore {
    /** Where an operation stands. */
    public enum State { RUNNING, DONE, CANCELLED, UNDONE }

    /**
     * One logged operation; time is the timestamp passed to begin, and changed starts at 0 in
     * begin and is set by finish.
     */
    public record Entry(int id, UUID owner, String ownerName, String kind, String detail,
                        String world, Box bounds, long time, long changed, State state) {
        /**
         * Returns a copy with a new state and changed value; every other field, including id and
         * owner, is kept.
         */
        Entry with(State s, long n) {
            return new Entry(id, owner, ownerName, kind, detail, world, bounds, time, n, s);
        }
    }

    /**
     * Each owner gets a subdirectory named by the UUID's string form, holding index.yml and that
     * owner's numbered journals.
     */
    private final Path root;
    private final Executor io;
    /** Entries are kept sorted by id, oldest first. */
    private static final class Player {
        /**
         * Stays "?" until begin or load sets a real name.
         */
        String name = "?";
        /**
         * The id the next begin hands out; ids start at 1 and are never reused within a loaded
         * log.
         */
        int next = 1;
        final TreeMap<Integer, Entry> entries = new TreeMap<>();
    }
    /**
     * The whole in-memory state; save and the query methods read it on the calling thread, and
     * only snapshots of it reach the executor.
     */
    private final Map<UUID, Player> players = new HashMap<>();

    public HistoryStore(Path root, Executor io) { this.root = root; this.io = io; }

    /**
     * Resolves to root/<uuid>/<id>.wcj, e.g. id 7 gives 7.wcj; drop deletes this same path.
     */
    public Path journal(UUID owner, int id) { return root.resolve(owner.toString()).resolve(id + ".wcj"); }

    /** Rebuild every player's list from disk; returns the number of operations that were interrupted mid-run. */
    public int load() throws IOException {
        // Cleared first, so a second load replaces the previous contents instead of merging with
        // them.
        players.clear();
        if (!Files.isDirectory(root)) return 0;
        int interrupted = 0;
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(root, Files::isDirectory)) {
            for (Path dir : dirs) {
                final UUID owner;
                // Directories whose names are not UUIDs are skipped rather than treated as errors.
                try { owner = UUID.fromString(dir.getFileName().toString()); }
                catch (IllegalArgumentException e) { continue; }
                Path idx = dir.resolve("index.yml");
                if (!Files.exists(idx)) continue;
                YamlConfiguration y = new YamlConfiguration();
                try {
                    y.loadFromString(Files.readString(idx, StandardCharsets.UTF_8));
                } catch (InvalidConfigurationException e) {
                    // A malformed index aborts the whole load; players read before it stay in the
                    // map.
                    throw new IOException(idx + ": " + e.getMessage(), e);
                }
                Player p = new Player();
                p.name = y.getString("name", "?");
                p.next = Math.max(1, y.getInt("next", 1));
                ConfigurationSection ops = y.getConfigurationSection("operations");
                if (ops != null) {
                    for (String k : ops.getKeys(false)) {
                        ConfigurationSection s = ops.getConfigurationSection(k);
                        if (s == null) continue;
                        // A missing state defaults to DONE; a name that is not a State constant
                        // makes valueOf throw IllegalArgumentException out of load.
                        State st = State.valueOf(s.getString("state", "DONE"));
                        // A RUNNING entry on disk belongs to an operation that never reached
                        // finish, so it is recovered as CANCELLED and counted.
                        if (st == State.RUNNING) { st = State.CANCELLED; interrupted++; }
                        List<Integer> b = s.getIntegerList("bounds");
                        // Bounds are kept only when exactly six ints are present, otherwise null;
                        // render writes no bounds key for null, so such entries survive a save and
                        // reload.
                        Box box = b.size() == 6 ? new Box(b.get(0), b.get(1), b.get(2),
                                b.get(3), b.get(4), b.get(5)) : null;
                        // Section keys are the entry ids that render wrote; a non-numeric key
                        // throws NumberFormatException.
                        int id = Integer.parseInt(k);
                        p.entries.put(id, new Entry(id, owner, p.name, s.getString("kind", "?"),
                                s.getString("detail", ""), s.getString("world", "?"), box,
                                s.getLong("time"), s.getLong("changed"), st));
                        // Raises next past the highest stored id, so new ids never collide: a
                        // stored next of 3 with an entry 9 gives next 10.
                        p.next = Math.max(p.next, id + 1);
                    }
                }
                players.put(owner, p);
                if (interrupted > 0) save(owner); // recovered ops are CANCELLED now
            }
        }
        return interrupted;
    }

    /** Drop the player's undone entries and start a fresh RUNNING entry. */
    public Entry begin(UUID owner, String ownerName, String kind, String detail,
                       String world, Box bounds, long now) {
        // A player's log is created on their first begin.
        Player p = players.computeIfAbsent(owner, k -> new Player());
        p.name = ownerName;
        // A new edit forfeits everything that could be redone.
        List<Integer> undone = new ArrayList<>();
        // Ids are collected first because drop removes from p.entries, and removing while
        // iterating its values would throw ConcurrentModificationException.
        for (Entry e : p.entries.values()) if (e.state() == State.UNDONE) undone.add(e.id());
        for (int id : undone) drop(p, owner, id);
        // Post-increment: the entry takes the current next and the counter moves on; changed stays
        // 0 until finish.
        Entry e = new Entry(p.next++, owner, ownerName, kind, detail, world, bounds, now,
                0, State.RUNNING);
        p.entries.put(e.id(), e);
        // One save covers both the dropped entries and the new one.
        save(owner);
        return e;
    }

    /**
     * A complete run becomes DONE and an interrupted one CANCELLED; both are later offered by
     * lastUndoable.
     */
    public Entry finish(Entry e, long changed, boolean complete) {
        return put(e.with(complete ? State.DONE : State.CANCELLED, changed));
    }

    /** Re-mark an entry with a new state. */
    public Entry mark(Entry e, State s) { return put(e.with(s, e.changed())); }

    private Entry put(Entry e) {
        Player p = players.get(e.owner());
        // An entry no longer in the log (its player unknown, or the id pruned or cleared) is
        // returned unchanged without saving.
        if (p == null || !p.entries.containsKey(e.id())) return e;
        p.entries.put(e.id(), e);
        save(e.owner());
        return e;
    }

    /** The newest DONE or CANCELLED entry. */
    public Optional<Entry> lastUndoable(UUID owner) {
        Player p = players.get(owner);
        if (p == null) return Optional.empty();
        // Walks newest to oldest and skips RUNNING and UNDONE entries.
        return p.entries.descendingMap().values().stream()
                .filter(e -> e.state() == State.DONE || e.state() == State.CANCELLED)
                .findFirst();
    }

    /** The oldest UNDONE entry. */
    public Optional<Entry> nextRedo(UUID owner) {
        Player p = players.get(owner);
        if (p == null) return Optional.empty();
        // Because undo walks newest-first, the oldest UNDONE entry is the one undone last: with 1
        // to 5 DONE, undoing 5 then 4 leaves 4 and 5 UNDONE, and redo picks 4.
        return p.entries.values().stream().filter(e -> e.state() == State.UNDONE).findFirst();
    }

    /** All entries, newest first. */
    public List<Entry> list(UUID owner) {
        Player p = players.get(owner);
        if (p == null) return List.of();
        // Returns a copy, so callers cannot alter the TreeMap.
        return new ArrayList<>(p.entries.descendingMap().values());
    }

    /** Case-insensitive lookup of a player by name. */
    public Optional<UUID> ownerByName(String name) {
        // Locale.ROOT keeps the case folding the same on every server locale; when several players
        // share a name, which one matches depends on HashMap order.
        String n = name.toLowerCase(Locale.ROOT);
        return players.entrySet().stream()
                .filter(e -> e.getValue().name.toLowerCase(Locale.ROOT).equals(n))
                .map(Map.Entry::getKey).findFirst();
    }

    public List<String> names() {
        // Sorted by natural String order, which is case-sensitive.
        return players.values().stream().map(p -> p.name).sorted().toList();
    }

    /**
     * Enforce the per-player cap (count) and a retention window (days). RUNNING
     * entries are never pruned. Returns how many operations were dropped.
     */
    public int prune(long now, int maxPerPlayer, int keepDays) {
        int removed = 0;
        // keepDays of 0 or less turns off age expiry; otherwise, for 30 days the cutoff is now
        // minus 2,592,000,000 ms, computed in long thanks to the L suffix.
        long cutoff = keepDays <= 0 ? Long.MIN_VALUE : now - keepDays * 86_400_000L;
        for (Map.Entry<UUID, Player> pe : players.entrySet()) {
            Player p = pe.getValue();
            List<Entry> old = new ArrayList<>(p.entries.values());
            old.sort(Comparator.comparingInt(Entry::id)); // oldest first
            int keep = old.size();
            List<Integer> drop = new ArrayList<>();
            for (Entry e : old) {
                // RUNNING entries are neither dropped nor subtracted from keep.
                if (e.state() == State.RUNNING) continue;
                // Oldest entries go first while the count is over the cap: with 5 entries and a
                // cap of 3, entries 1 and 2 drop (keep falls 5, 4, 3), and later ones drop only if
                // older than the cutoff.
                boolean expired = keep > maxPerPlayer || e.time() < cutoff;
                if (!expired) continue;
                drop.add(e.id());
                keep--;
            }
            // Dropping waits until the scan ends, since drop edits the map that old was copied
            // from.
            for (int id : drop) drop(p, pe.getKey(), id);
            // The index is rewritten only for players who actually lost entries.
            if (!drop.isEmpty()) save(pe.getKey());
            removed += drop.size();
        }
        return removed;
    }

    /** Drop every operation of a player that is not running. */
    public int clear(UUID owner) {
        Player p = players.get(owner);
        if (p == null) return 0;
        List<Integer> drop = new ArrayList<>();
        // RUNNING entries survive, so an operation in progress can still finish into the log.
        for (Entry e : p.entries.values()) if (e.state() != State.RUNNING) drop.add(e.id());
        for (int id : drop) drop(p, owner, id);
        if (!drop.isEmpty()) save(owner);
        return drop.size();
    }

    private void drop(Player p, UUID owner, int id) {
        // The entry leaves the log at once; its journal is deleted later on the executor, and a
        // failed delete is ignored.
        p.entries.remove(id);
        Path j = journal(owner, id);
        io.execute(() -> {
            try { Files.deleteIfExists(j); } catch (IOException ignored) {}
        });
    }

    /**
     * Field values and a copy of the entries are taken here so the executor renders a fixed
     * snapshot even if the log changes before the task runs.
     */
    private void save(UUID owner) {
        Player p = players.get(owner);
        if (p == null) return;
        String name = p.name;
        int next = p.next;
        List<Entry> entries = List.copyOf(p.entries.values());
        Path file = root.resolve(owner.toString()).resolve("index.yml");
        // write throws UncheckedIOException inside the executor task, so a failed save never
        // reaches the caller of the mutating method.
        io.execute(() -> write(file, render(name, next, entries)));
    }

    /**
     * Produces the layout load reads back: name, next, and operations.<id> sections with kind,
     * detail, world, optional six-int bounds, time, changed and the state name.
     */
    static String render(String name, int next, List<Entry> entries) {
        YamlConfiguration y = new YamlConfiguration();
        y.set("name", name);
        y.set("next", next);
        for (Entry e : entries) {
            String k = "operations." + e.id();
            y.set(k + ".kind", e.kind());
            y.set(k + ".detail", e.detail());
            y.set(k + ".world", e.world());
            if (e.bounds() != null) {
                Box b = e.bounds();
                y.set(k + ".bounds", List.of(b.minX(), b.minY(), b.minZ(),
                        b.maxX(), b.maxY(), b.maxZ()));
            }
            y.set(k + ".time", e.time());
            y.set(k + ".changed", e.changed());
            y.set(k + ".state", e.state().name());
        }
        return y.saveToString();
    }

    /** Write-then-rename, so a partial write never survives a crash. */
    static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            // The temporary file sits next to the target, e.g. index.yml.tmp, so the rename stays
            // on one file system.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, text, StandardCharsets.UTF_8);
            try {
                // Readers see either the old or the complete new index; where an atomic move is
                // unsupported, it falls back to a plain replacing move.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
