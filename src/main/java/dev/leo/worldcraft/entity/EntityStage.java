/*
 * Runs long entity jobs as resumable stages that the caller steps with a deadline until step()
 * returns true. Each stage keeps its cursor in fields, so a step that stops at the deadline, or
 * while a chunk loads, resumes exactly where it left off. Kill and Spawn pull their work list
 * lazily from a Supplier, which returns null while the list is not yet available. Scan walks the
 * chunks that cover a region's bounds. chain() runs two stages back to back, and action() wraps a
 * one-off task.
 */
package dev.leo.worldcraft.entity;

import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Region;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * One time-budgeted entity operation, stepped until it reports completion. A chunk
 * that is not loaded is waited for a bounded number of steps and then given up on.
 */
public interface EntityStage {

    /** Steps to spend waiting for one chunk before giving it up. */
    int MAX_WAIT = 200;

    /** Does a slice of work, returning {@code false} early at the deadline and
     *  {@code true} once finished. */
    boolean step(long deadlineNanos, LongSupplier clock);

    /**
     * The number of entities the stage has handled so far; each stage decides what it counts.
     */
    int done();

    /** Entities that could not be handled (chunk never loaded, UUID gone). */
    default int skipped() { return 0; }

    /** Runs its body as the first step and completes. */
    static EntityStage action(Runnable r) {
        return new EntityStage() {
            // Ignores the deadline: the whole body runs in a single step.
            @Override public boolean step(long d, LongSupplier c) { r.run(); return true; }
            @Override public int done() { return 0; }
        };
    }

    /**
     * Runs {@code a} to completion, then {@code b}. Either may be {@code null}, in which
     * case the other is returned. The counts reported are those of {@code a}.
     */
    static EntityStage chain(EntityStage a, EntityStage b) {
        if (a == null) return b;
        if (b == null) return a;
        return new EntityStage() {
            private boolean firstDone;

            @Override
            public boolean step(long deadline, LongSupplier clock) {
                // firstDone stops a finished first stage from being stepped again.
                if (!firstDone) {
                    if (!a.step(deadline, clock)) return false;
                    firstDone = true;
                }
                // b gets its first step in the same call that finishes a, using whatever is left
                // before the deadline.
                return b.step(deadline, clock);
            }

            // b's counts are never reported; a Kill chained before a Spawn reports only the kills.
            @Override public int done() { return a.done(); }
            @Override public int skipped() { return a.skipped(); }
        };
    }

    /**
     * Removes exactly the listed entities, by UUID, once each. An entity that has
     * since vanished or changed type is skipped.
     */
    final class Kill implements EntityStage {
        private final EntityWorld world;
        private final Supplier<List<Target>> targets;
        private List<Target> list;
        private int next, done, skipped;

        public Kill(EntityWorld world, Supplier<List<Target>> targets) {
            this.world = world;
            this.targets = targets;
        }

        @Override
        public boolean step(long deadline, LongSupplier clock) {
            // A null result leaves list unset, so the supplier is asked again on the next step.
            // Once the list is non-null, it is fixed for the life of the stage.
            if (list == null && (list = targets.get()) == null) return false;
            while (next < list.size()) {
                // next advances before the work, so an item is never retried after a resumed step.
                Target t = list.get(next++);
                // the type is re-read and must still match: a remembered uuid
                // may belong to a different creature by now.
                if (t.type().equals(world.type(t.id())) && world.remove(t.id())) done++;
                else skipped++;
                // The clock is checked after each item, so every step handles at least one entity
                // even when the deadline has already passed.
                if (clock.getAsLong() >= deadline) return false;
            }
            return true;
        }

        @Override public int done() { return done; }
        @Override public int skipped() { return skipped; }
    }

    /** An entity to remove, pinned by the type it had when it was recorded. */
    record Target(UUID id, String type) {}

    /**
     * Places a list of copies. The world issues each spawned entity its own uuid,
     * which is reported to the sink.
     */
    final class Spawn implements EntityStage {
        private final EntityWorld world;
        private final Supplier<List<Item>> items;
        private final EntitySink sink;
        private List<Item> list;
        private int next, waited, done, failed;

        public Spawn(EntityWorld world, Supplier<List<Item>> items, EntitySink sink) {
            this.world = world;
            this.items = items;
            this.sink = sink;
        }

        @Override
        public boolean step(long deadline, LongSupplier clock) {
            if (list == null && (list = items.get()) == null) return false;
            while (next < list.size()) {
                Item it = list.get(next);
                EntityCopy c = it.copy();
                // Flooring before the shift gives the right chunk for negative coordinates: x =
                // -0.5 floors to -1 and lands in chunk -1, whereas a plain cast would give 0.
                int cx = (int) Math.floor(c.x()) >> 4;
                int cz = (int) Math.floor(c.z()) >> 4;

                if (!world.ready(cx, cz)) {
                    // The same item is retried on the next step. waited counts only this item's
                    // steps, so the 200th not-ready step drops it, and the counter resets whenever
                    // the stage moves on.
                    if (++waited < MAX_WAIT) return false;   // give the load a few steps
                    waited = 0;
                    next++;
                    failed++;                               // bounded: this entity is lost
                    continue;
                }
                waited = 0;
                next++;

                UUID id = world.spawn(c);
                // A null id counts as a failure and nothing is reported to the sink.
                if (id == null) failed++;
                else {
                    done++;
                    // An item with a recorded id reports its new id as a remap instead of an
                    // addition.
                    if (it.original() != null) sink.remapped(it.original(), id);
                    else {
                        // report what the world actually holds after the spawn.
                        EntityCopy now = world.copy(id);
                        // Falls back to the spawned copy when the world gives no copy for the new
                        // id.
                        sink.added(id, now != null ? now : c);
                    }
                }
                if (clock.getAsLong() >= deadline) return false;
            }
            return true;
        }

        @Override public int done() { return done; }
        @Override public int skipped() { return failed; }
    }

    /**
     * One entity to place.
     * @param original the id the entity had when it was recorded, or {@code null}
     * @param copy     what to place
     */
    record Item(UUID original, EntityCopy copy) {}

    /**
     * Lists the entities in a region, copies those the filter accepts (up to a
     * maximum), and optionally removes them.
     */
    final class Scan implements EntityStage {
        private final EntityWorld world;
        private final Region region;
        private final Predicate<EntityInfo> filter;
        private final boolean remove;
        private final int max;
        private final EntitySink sink;
        /**
         * Packed chunk keys, with x in the high 32 bits and z in the low 32, stored x-major.
         */
        private final long[] chunks;
        private final List<EntityCopy> result = new ArrayList<>();
        private final Map<String, Integer> types = new TreeMap<>();
        private List<EntityInfo> pending;   // listed, awaiting fetch
        private int chunk, next, waited;
        private int unloaded;
        private boolean truncated, finished;

        public Scan(EntityWorld world, Region region, Predicate<EntityInfo> filter, boolean remove, int max,
                EntitySink sink) {
            this.world = world;
            this.region = region;
            this.filter = filter;
            this.remove = remove;
            this.max = max;
            this.sink = sink;
            Box b = region.bounds();
            // The shift floors negative block coordinates as well: minX = -1 gives chunk -1.
            int cx0 = b.minX() >> 4;
            int cx1 = b.maxX() >> 4;
            int cz0 = b.minZ() >> 4;
            int cz1 = b.maxZ() >> 4;

            // Example: bounds x 0..31 and z 0..15 cover chunks x 0..1 and z 0..0, which makes two
            // keys.
            this.chunks = new long[(cx1 - cx0 + 1) * (cz1 - cz0 + 1)];
            int i = 0;
            for (int cx = cx0; cx <= cx1; cx++)
                for (int cz = cz0; cz <= cz1; cz++) this.chunks[i++] = (long) cx << 32 | cz & 0xFFFFFFFFL;
        }

        @Override
        public boolean step(long deadline, LongSupplier clock) {
            while (!finished) {
                // chunks are listed whole; entities are fetched one at a time against the deadline.
                if (pending == null) {
                    if (chunk >= chunks.length) { finished = true; break; }
                    // The shift recovers x, and the int cast keeps the low 32 bits, which restores
                    // a negative z.
                    int cx = (int) (chunks[chunk] >> 32);
                    int cz = (int) chunks[chunk];
                    if (!world.ready(cx, cz)) {
                        // The same bounded wait as in Spawn: after MAX_WAIT steps the chunk is
                        // counted in unloaded and passed over.
                        if (++waited < MAX_WAIT) return false;
                        // give up on a chunk that does not load in time.
                        unloaded++;
                        waited = 0;
                        chunk++;
                        continue;
                    }
                    waited = 0;
                    // The whole chunk is filtered in one go without checking the deadline; only
                    // the per-entity copying is split across steps.
                    pending = new ArrayList<>();
                    // the region is tested against the block the entity is in.
                    for (EntityInfo e : world.list(cx, cz)) {
                        // Players are excluded here whatever the filter says.
                        if (e.is(Kind.PLAYER)) continue;
                        // The chunks come from the bounding box, so this test drops entities that
                        // sit in a covered chunk but outside the region itself.
                        if (!region.contains((int)Math.floor(e.x()), (int)Math.floor(e.y()), (int)Math.floor(e.z()))) continue;
                        if (filter.test(e)) pending.add(e);
                    }
                    next = 0;
                    // chunk advances now, and from here only pending and next track progress
                    // through this chunk.
                    chunk++;
                } else if (next < pending.size()) {
                    // The cap is checked before fetching, so once max is reached the remaining
                    // entities are neither copied nor removed. With max 0, the first candidate
                    // already sets truncated.
                    if (result.size() >= max) { truncated = true; finished = true; break; }
                    EntityInfo e = pending.get(next++);
                    // A null copy means the entity vanished after listing; it is passed over
                    // without being counted anywhere.
                    EntityCopy c = world.copy(e.id());
                    if (c != null) {
                        if (remove) {
                            // gone before it could be removed: it is not recorded.
                            if (world.remove(e.id())) sink.removed(e.id(), c);
                            else c = null;
                        }
                        if (c != null) {
                            result.add(c);
                            // Tallies entities by type name with minecraft: stripped; because
                            // types is a TreeMap, names come out in sorted order.
                            types.merge(c.type().replace("minecraft:", ""), 1, Integer::sum);
                        }
                    }
                    if (clock.getAsLong() >= deadline) return false;
                } else {
                    // An exhausted pending list sends the loop back to the next chunk.
                    pending = null;
                }
            }
            return true;
        }

        public List<EntityCopy> result() { return result; }
        public Map<String, Integer> types() { return types; }
        public boolean truncated() { return truncated; }
        public int unloaded() { return unloaded; }

        /**
         * Counts the copies kept; when removing, that means only the entities that were actually
         * removed.
         */
        @Override public int done() { return result.size(); }
    }
}
