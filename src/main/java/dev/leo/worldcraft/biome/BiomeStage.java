/*
 * Runs a biome edit in slices. Each step call walks the plan's packed cell list from the saved
 * index, reads each in-range cell of a ready chunk, lets the Step pick a replacement, reports it
 * to the sink and writes it. It returns false when the deadline passes or a chunk is unready, and
 * true once every cell is consumed. The factories differ only in plan and callbacks: apply writes,
 * read only observes through Seen, and undo builds its plan from a journal on first use.
 */
package dev.leo.worldcraft.biome;

import dev.leo.worldcraft.edit.PointsSource;
import dev.leo.worldcraft.entity.EntityStage;
import dev.leo.worldcraft.history.Journal;

import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * A resumable, time-bounded biome stage: it walks a list of cells and writes a new biome where the
 * step says to, stopping whenever the deadline passes and picking up where it left off.
 *
 * <p>Each chunk it changed is refreshed once the walk moves on to another chunk. A chunk that stays
 * unready for too many calls has its remaining consecutive cells skipped.
 */
public final class BiomeStage implements EntityStage {

    /** Picks the new biome for one cell, or null to leave it, or {@link #SKIP} to leave and count. */
    public interface Step {
        String at(int index, int x, int y, int z, String current);
    }

    /** Reads back what a cell holds. */
    public interface Seen {
        void at(int x, int y, int z, String current);
    }

    /** A sentinel returned by a {@link Step} to mean "leave this cell and count it as skipped". */
    public static final String SKIP = "\0skip";

    private final BiomeWorld world;
    private final Seen seen;
    private final BiomeSink sink;

    /**
     * Null until the plan supplier yields a plan; step fetches the plan through this check exactly
     * once.
     */
    private long[] cells;
    private Step step;

    /**
     * Index of the next cell to visit; it survives between calls, so step resumes where it
     * stopped.
     */
    private int next;
    /**
     * Packed key of the current chunk, with chunk x in the high 32 bits and chunk z in the low 32;
     * MIN_VALUE means no chunk yet, so flushChunk refreshes nothing.
     */
    private long chunk = Long.MIN_VALUE;

    /** How many calls in a row the current chunk has not been ready. */
    private int waited;

    /** The number of unready calls after which a chunk's cells are skipped. */
    private static final int GIVE_UP_AFTER = 200;

    private int done;
    private int skipped;
    private boolean dirty;
    private boolean closed;

    private BiomeStage(BiomeWorld world, Supplier<Plan> plan, Seen seen, BiomeSink sink) {
        this.world = world;
        this.plan = plan;
        this.seen = seen;
        this.sink = sink;
    }

    /** The cells to visit and the step that picks each one's biome. */
    public record Plan(long[] cells, Step step) {}

    private final Supplier<Plan> plan;

    /** Applies the biomes picked by {@code pick} across {@code cells}, reporting each change to {@code sink}. */
    public static BiomeStage apply(BiomeWorld world, long[] cells, Step pick, BiomeSink sink) {
        Plan built = new Plan(cells, pick);
        return new BiomeStage(world, () -> built, null, sink);
    }

    /** Reads every cell's biome into {@code seen}, writing nothing. */
    public static BiomeStage read(BiomeWorld world, long[] cells, Seen seen) {
        Plan built = new Plan(cells, (index, x, y, z, current) -> null);
        return new BiomeStage(world, () -> built, seen, BiomeSink.NONE);
    }

    /**
     * A stage that walks a journal's biome entries and writes each one's before or after biome at
     * its own cell, but only where the live biome still matches the biome the entry left there; the
     * rest are skipped. The journal data is fetched lazily through {@code data}; while it returns
     * null the stage keeps waiting.
     */
    public static BiomeStage undo(BiomeWorld world, Supplier<Journal.Data> data, boolean redo) {
        // Entry i of the packed list lines up with entry i of the journal arrays, which is why the
        // Step can use its index to look up bBefore and bAfter.
        return new BiomeStage(world, () -> {
            Journal.Data d = data.get();
            if (d == null) return null;
            long[] cells = new long[d.biomes];
            for (int i = 0; i < d.biomes; i++) {
                cells[i] = PointsSource.pack(d.bx[i], d.by[i], d.bz[i]);
            }
            return new Plan(cells, (index, x, y, z, current) -> {
                // Undo expects the entry's after biome and restores before, while redo swaps the
                // two, so a cell changed again since the edit is skipped rather than overwritten.
                String expect = d.biomeDict.get(redo ? d.bBefore[index] : d.bAfter[index]);
                String put = d.biomeDict.get(redo ? d.bAfter[index] : d.bBefore[index]);
                return expect.equals(current) ? put : SKIP;
            });
        }, null, BiomeSink.NONE);
    }

    @Override
    public boolean step(long deadlineNanos, LongSupplier clock) {
        if (closed) return true;
        if (cells == null) {
            Plan p = plan.get();
            // A null plan means the journal data is not available yet; returning false asks the
            // caller to try again later.
            if (p == null) return false;
            cells = p.cells();
            step = p.step();
        }
        while (next < cells.length) {
            long cell = cells[next];
            int x = PointsSource.unpackX(cell), y = PointsSource.unpackY(cell), z = PointsSource.unpackZ(cell);
            // The mask keeps a negative chunk z from sign-extending into the high half: x=35, z=-1
            // gives chunk (2,-1) and key 0x00000002FFFFFFFF.
            long key = ((long) (x >> 4) << 32) | ((z >> 4) & 0xFFFFFFFFL);
            if (key != chunk) { flushChunk(); chunk = key; }
            if (!world.ready(x >> 4, z >> 4)) {
                // The cell is not consumed, so the next call retries it. After 200 tries only the
                // run of consecutive cells in this chunk is skipped, and later cells of the same
                // chunk start a fresh wait.
                if (++waited < GIVE_UP_AFTER) return false;
                waited = 0;
                while (next < cells.length && sameChunk(cells[next], key)) { next++; skipped++; }
                continue;
            }
            waited = 0;
            int i = next++;
            // Out-of-range cells are consumed without being read, counted or followed by a
            // deadline check.
            if (y < world.minY() || y > world.maxY()) continue;
            String current = world.get(x, y, z);
            if (seen != null) seen.at(x, y, z, current);
            String put = step.at(i, x, y, z, current);
            // Compared by reference, so only the SKIP constant itself counts; an equal string
            // built elsewhere is taken as a biome id.
            if (put == SKIP) { skipped++; }
            else if (put != null && !put.equals(current)) {
                // The sink hears of the change before the world is written, with current as the
                // before value.
                sink.biome(x, y, z, current, put);
                world.set(x, y, z, put);
                dirty = true;
                done++;
            }
            // The deadline is checked after each handled cell, so every call on a ready chunk
            // advances at least one cell.
            if (clock.getAsLong() >= deadlineNanos) return false;
        }
        flushChunk();
        if (!closed) { closed = true; world.close(); }
        return true;
    }

    private static boolean sameChunk(long cell, long key) {
        int x = PointsSource.unpackX(cell), z = PointsSource.unpackZ(cell);
        return (((long) (x >> 4) << 32) | ((z >> 4) & 0xFFFFFFFFL)) == key;
    }

    private void flushChunk() {
        if (dirty && chunk != Long.MIN_VALUE) {
            // The high half is chunk x, and the int cast of the low half restores chunk z,
            // including its sign.
            world.refresh((int) (chunk >> 32), (int) chunk);
        }
        dirty = false;
    }

    @Override public int done() { return done; }
    @Override public int skipped() { return skipped; }
    public int size() { return cells == null ? 0 : cells.length; }
}
