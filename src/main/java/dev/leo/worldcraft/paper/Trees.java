/*
 * Turns a tree kind into a vanilla tree type, runs the world's tree generator with a supplied
 * Random, and records each block state it would place as packed position to state id instead of
 * writing it. Planter drives that capture over a list of anchor spots as a tick-sliced scheduler
 * job. It walks the spots in order, pins the 3x3 chunk neighbourhood of each anchor with plugin
 * tickets before generating, and derives a per-spot Random from the seed and the spot's index.
 * When the last spot is done, or on cancel, it drops every ticket. On completion it merges the
 * trees using the log predicate and reports grown and failed counts.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.edit.PointsSource;
import dev.leo.worldcraft.edit.Scheduler;
import dev.leo.worldcraft.nature.NatureMath;
import dev.leo.worldcraft.nature.TreeKind;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.ChunkOrder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.plugin.Plugin;

/**
 * World-touching tree machinery for the Paper adapter. Planting goes through vanilla's own generator with our RNG, and what it would
 * place is recorded instead of written to the world.
 **/
public final class Trees {
    private Trees() {}

    /**
     * Maps the kind's paper name to a Bukkit TreeType; a null name, or one valueOf does not
     * recognise, yields null, which capture treats as no generator.
     */
    static TreeType type(TreeKind k) {
        try { return k.paper == null ? null : TreeType.valueOf(k.paper); } catch (IllegalArgumentException e) { return null; }
    }

    /**
     * Runs vanilla's generator for one tree and reads back the states it would place, keyed by packed position, rather than letting it
     * write them. Null when the type has no generator or nothing grew.
     **/
    public static Map<Long, Integer> capture(World w, PaperBlocks blocks, int x, int y, int z, TreeKind kind, Random r) {
        TreeType t = type(kind);
        if (t == null) return null;
        Map<Long, Integer> out = new LinkedHashMap<>();
        // Records each state under its packed coordinates, where a later state at the same
        // position overwrites the value but keeps first insertion order, and returns false so the
        // generator does not write it to the world.
        Predicate<BlockState> keep = bs -> { out.put(PointsSource.pack(bs.getX(), bs.getY(), bs.getZ()), blocks.id(bs.getBlockData())); return false; };
        // A false return means the generator declined to grow here, so anything recorded is
        // discarded by the check below.
        boolean ok = w.generateTree(new Location(w, x, y, z), r, t, keep);
        return ok && !out.isEmpty() ? out : null;
    }

    /** Outcome of a planting job: the merged block map and how much of the asked-for count actually grew. **/
    public record Result(Map<Long, Integer> blocks, int planted, int failed) {}

    /**
     * Grows the trees across ticks. Every 3x3 chunk neighbourhood a tree is grown in is held under a plugin ticket until the job ends.
     * Anchors whose chunks never arrive are skipped rather than allowed to stall the queue behind them.
     **/
    public static final class Planter implements Scheduler.Job {
        /** Steps an anchor may wait for its chunks before it is counted failed instead of holding everything behind it. **/
        private static final int MAX_WAIT = 200;
        /**
         * spots holds packed anchor positions processed strictly in index order; held are chunk
         * keys under this job's ticket, and loading are keys with an async load in flight so each
         * is requested only once.
         */
        private final int id; private final UUID owner; private final Plugin plugin; private final World world; private final PaperBlocks blocks;
        private final long[] spots; private final TreeKind kind; private final long seed; private final IntPredicate isLog;
        private final Consumer<Result> done; private final Runnable onCancel;
        private final Set<Long> held = new HashSet<>();
        private final Set<Long> loading = new HashSet<>();
        private final List<Map<Long, Integer>> trees = new ArrayList<>();
        /**
         * next is the index of the current spot, waited counts consecutive steps that spot has
         * spent without its neighbourhood, and failed counts spots skipped for missing chunks or
         * empty growth.
         */
        private int next; private int waited; private int failed; private boolean finished; private boolean cancelled;

        public Planter(int id, UUID owner, Plugin plugin, World world, PaperBlocks blocks, long[] spots, TreeKind kind, long seed,
                IntPredicate isLog, Consumer<Result> done, Runnable onCancel) {
            this.id = id; this.owner = owner; this.plugin = plugin; this.world = world; this.blocks = blocks;
            this.spots = spots; this.kind = kind; this.seed = seed; this.isLog = isLog; this.done = done; this.onCancel = onCancel;
        }

        @Override
        public boolean step(long deadlineNanos, int maxBlocks) {
            // After completion or cancellation the job reports done at once without touching
            // tickets again.
            if (finished || cancelled) return true;
            while (next < spots.length) {
                long p = spots[next];
                int x = PointsSource.unpackX(p), y = PointsSource.unpackY(p), z = PointsSource.unpackZ(p);
                // Shifting by 4 gives chunk coordinates and floors for negatives too: x = -1 gives
                // chunk -1, x = 17 gives chunk 1.
                if (!around(x >> 4, z >> 4)) {
                    // Returning false yields the tick and retries the same spot next step; on the
                    // 200th consecutive miss the spot is counted failed and the loop moves
                    // straight on.
                    if (++waited < MAX_WAIT) return false;
                    waited = 0; next++; failed++; continue;
                }
                waited = 0;
                // The Random depends only on the job seed and the spot's index, so the draws for a
                // spot are the same however the work is split across ticks; the same Random picks
                // the concrete kind and then feeds the generator.
                Random r = new Random(seed ^ ((long) next * 0x9E3779B97F4A7C15L));
                Map<Long, Integer> t = capture(world, blocks, x, y, z, kind.pick(r), r);
                next++;
                if (t == null) failed++; else trees.add(t);
                // The deadline is checked only after a tree is attempted, so each step handles at
                // least one ready spot; maxBlocks is not consulted.
                if (System.nanoTime() >= deadlineNanos) return false;
            }
            // finished is set before tickets are released, so late async load callbacks add no new
            // tickets.
            finished = true;
            release();
            // Every spot either adds a tree or bumps failed, so planted + failed equals
            // spots.length.
            done.accept(new Result(NatureMath.merge(trees, isLog), trees.size(), failed));
            return true;
        }

        /** Pins the 3x3 around a chunk so the generator always has what it needs, or queues the load of whatever is missing. **/
        private boolean around(int cx, int cz) {
            // True only when all nine chunks are held by the end of this call; each missing chunk
            // gets a single async load whose completion ticket puts it in held for a later call.
            boolean all = true;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                int ax = cx + dx, az = cz + dz; long key = ChunkOrder.pack(ax, az);
                // Held keys are skipped so a chunk shared by several anchors gets just one ticket.
                if (held.contains(key)) continue;
                if (world.isChunkLoaded(ax, az)) { held.add(key); world.addPluginChunkTicket(ax, az, plugin); }
                else { all = false; if (loading.add(key)) world.getChunkAtAsync(ax, az).whenComplete((c, err) -> {
                    // The ticket is added only if the load succeeded and the job is still running;
                    // held.add also stops a second ticket when the chunk was meanwhile found
                    // loaded and ticketed.
                    loading.remove(key); if (err == null && !finished && !cancelled && held.add(key)) world.addPluginChunkTicket(ax, az, plugin); }); }
            }
            return all;
        }

        private void release() {
            // Removes exactly the tickets this job added, one per held key, then empties held so a
            // second call does nothing.
            for (long k : held) world.removePluginChunkTicket(ChunkOrder.chunkX(k), ChunkOrder.chunkZ(k), plugin);
            held.clear();
        }

        @Override
        public void cancel() { if (finished || cancelled) return; cancelled = true; release(); onCancel.run(); }

        @Override public int id() { return id; }
        @Override public UUID owner() { return owner; }
        @Override public String world() { return world.getName(); }
        @Override public Box bounds() { return null; }
    }
}
