/*
 * Drives an EditSource through an EditWorld in bounded steps, reporting changes to a Sink and
 * visited states to an optional Capture. Each step optionally finishes the before entity stage,
 * then pulls positions until the block budget, the deadline, the change cap, an unready chunk or
 * the end of the source stops it, then runs the after stage. A position taken from the source but
 * blocked by an unready chunk stays pending in pos and is retried first on the next step. end
 * releases the held chunk, closes the sink and always runs onEnd.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.entity.EntityStage;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.ChunkOrder;

import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * A resumable edit run by {@link Scheduler} under a per-step budget of
 * time and blocks.
 *
 * <p>A chunk that is not ready ends the step; the source position stays
 * pending, so the same block is retried on the next step.
 */
public final class EditJob implements Scheduler.Job {

    /** READ = census; nothing is written, visited states go to the capture. */
    public enum Mode {APPLY, PREVIEW, READ}

    public enum State {WAITING, RUNNING, DONE, CANCELLED}

    /**
     * Changed positions, current then target state, plus both sides' tile
     * nbt (null when previewing).
     */
    public interface Sink {
        void changed(int x, int y, int z, int before, int after,
                     byte[] nbtBefore, byte[] nbtAfter);

        default void flush() {
        }

        /** Final frame; {@code complete} is false when the job was cancelled. */
        default void close(boolean complete) {
        }
    }

    /**
     * Read-only visitor beside {@link Sink}: every visited position's
     * current state and tile nbt.
     */
    public interface Capture {
        void take(int x, int y, int z, int state, byte[] nbt);
    }

    /**
     * Sentinel meaning no chunk is currently held.
     */
    private static final long NO_CHUNK = Long.MIN_VALUE;

    private final int id;
    private final UUID owner;
    private final String label;
    private final EditWorld world;
    private final EditSource source;
    private final Mode mode;
    private final Sink sink;
    private final Capture capture;
    private final long maxChanges;
    private final LongSupplier clock;
    // position taken from the source but not yet processed
    private final int[] pos = new int[3];
    /**
     * True while pos holds a position that was taken from the source but not processed, so it is
     * not pulled again.
     */
    private boolean pending;
    /**
     * The one chunk currently held; it is released when the walk moves to another chunk and again
     * in end.
     */
    private long chunk = NO_CHUNK;
    private long visited;
    private long changed;
    private long nanos;
    private long maxStepNanos;
    private boolean truncated;
    private State state = State.WAITING;
    private EntityStage before;
    private EntityStage after;
    private boolean beforeDone;
    private boolean blocksDone;
    /**
     * No-op default, so end can always call it.
     */
    private Runnable onEnd = () -> {
    };

    public EditJob(int id, UUID owner, String label, EditWorld world, EditSource source,
                   Mode mode, Sink sink, Capture capture, long maxChanges, LongSupplier clock) {
        this.id = id;
        this.owner = owner;
        this.label = label;
        this.world = world;
        this.source = source;
        this.mode = mode;
        this.sink = sink;
        this.capture = capture;
        this.maxChanges = maxChanges;
        this.clock = clock;
    }

    /**
     * Stage one entity pass to run before the first block ({@code before})
     * and one after the last ({@code after}).
     */
    public EditJob stages(EntityStage before, EntityStage after) {
        this.before = before;
        this.after = after;
        return this;
    }

    public EntityStage before() {
        return before;
    }

    public EntityStage after() {
        return after;
    }

    /** Run when the job ends, done or cancelled. */
    public EditJob onEnd(Runnable r) {
        this.onEnd = r;
        return this;
    }

    @Override
    public boolean step(long deadlineNanos, int maxBlocks) {
        // Time is measured in a finally block, so an early return or an exception still counts
        // toward nanos and maxStepNanos.
        long t0 = clock.getAsLong();
        try {
            return doStep(deadlineNanos, maxBlocks);
        } finally {
            long dt = clock.getAsLong() - t0;
            nanos += dt;
            maxStepNanos = Math.max(maxStepNanos, dt);
        }
    }

    /** Accumulated time inside this job's steps (ns). */
    public long nanos() {
        return nanos;
    }

    /** Worst single step (ns). */
    public long maxStepNanos() {
        return maxStepNanos;
    }

    private boolean doStep(long deadlineNanos, int maxBlocks) {
        // A finished job answers true so the scheduler can drop it; it is never restarted.
        if (state == State.DONE || state == State.CANCELLED) {
            return true;
        }
        state = State.RUNNING;
        // An unready source makes the step return false with nothing consumed, so it is simply
        // polled again.
        if (!source.ready()) {
            return false;
        }
        // the before stage finishes ahead of any block
        if (before != null && !beforeDone) {
            // The before stage may take several steps; blocks wait until it reports done.
            if (!before.step(deadlineNanos, clock)) {
                sink.flush();
                return false;
            }
            beforeDone = true;
        }
        int n = 0;
        while (!blocksDone && n < maxBlocks) {
            if (!pending) {
                if (!source.next(pos)) {
                    blocksDone = true;
                    break;
                }
                pending = true;
            }
            int x = pos[0];
            int y = pos[1];
            int z = pos[2];
            long key = ChunkOrder.pack(x >> 4, z >> 4);
            // The previous chunk is released before the new one is checked, so at most one chunk
            // is held at a time; a later retry on the same key does not release it again.
            if (key != chunk) {
                if (chunk != NO_CHUNK) {
                    world.release(ChunkOrder.chunkX(chunk), ChunkOrder.chunkZ(chunk));
                }
                chunk = key;
            }
            if (!world.ready(x >> 4, z >> 4)) {
                // chunk not ready: keep the pending position and retry next step
                sink.flush();
                return false;
            }
            // Cleared only after the chunk check passes, so the position is never lost or
            // processed twice.
            pending = false;
            n++;
            visited++;
            // Positions outside the world's height are counted as visited but never read or
            // written.
            if (y >= world.minY() && y <= world.maxY()) {
                process(x, y, z);
            }
            // Hitting maxChanges ends the job as done and marks it truncated; the remaining
            // positions are never visited.
            if (changed >= maxChanges) {
                truncated = true;
                end(State.DONE, true);
                return true;
            }
            // The deadline is checked only after a block, so every step that gets this far
            // processes at least one position.
            if (clock.getAsLong() >= deadlineNanos) {
                break;
            }
        }
        // The after stage is stepped again on each call until it reports done; only then does the
        // job end.
        if (blocksDone && (after == null || after.step(deadlineNanos, clock))) {
            end(State.DONE, true);
            return true;
        }
        sink.flush();
        return false;
    }

    private void process(int x, int y, int z) {
        int current = world.get(x, y, z);
        // The capture sees every in-range position before the mode check, which is what lets READ
        // jobs feed a Census.
        if (capture != null) {
            capture.take(x, y, z, current, world.tile(x, y, z));
        }
        if (mode == Mode.READ) {
            return;
        }
        int t = source.target(x, y, z, current);
        if (t == EditSource.KEEP) {
            return;
        }
        // tile nbt the source wants at this position, if any
        byte[] tileAfter = source.tile();
        // Same state and no new tile is a no-op: nothing is reported and changed is not bumped.
        if (t == current && tileAfter == null) {
            return;
        }
        if (mode == Mode.APPLY) {
            // Read before set so the sink gets the pre-edit nbt even when writing the state
            // replaces the tile.
            byte[] tileBefore = world.tile(x, y, z);
            sink.changed(x, y, z, current, t, tileBefore, tileAfter);
            world.set(x, y, z, t);
            if (tileAfter != null) {
                world.restoreTile(x, y, z, tileAfter);
            }
        } else {
            sink.changed(x, y, z, current, t, null, null);
        }
        // Counted in PREVIEW as well as APPLY, so maxChanges caps previews too.
        changed++;
    }

    private void end(State s, boolean complete) {
        if (chunk != NO_CHUNK) {
            world.release(ChunkOrder.chunkX(chunk), ChunkOrder.chunkZ(chunk));
        }
        chunk = NO_CHUNK;
        state = s;
        // onEnd runs in finally, so it happens even when flush or close throws.
        try {
            sink.flush();
            sink.close(complete);
        } finally {
            onEnd.run();
        }
    }

    @Override
    public void cancel() {
        if (state == State.DONE || state == State.CANCELLED) {
            return;
        }
        end(State.CANCELLED, false);
    }

    @Override
    public int id() {
        return id;
    }

    @Override
    public UUID owner() {
        return owner;
    }

    @Override
    public String world() {
        return world.name();
    }

    @Override
    public Box bounds() {
        return source.bounds();
    }

    public String label() {
        return label;
    }

    public Mode mode() {
        return mode;
    }

    public State state() {
        return state;
    }

    public long visited() {
        return visited;
    }

    public long changed() {
        return changed;
    }

    public long skipped() {
        return source.skipped();
    }

    public long volume() {
        return source.volume();
    }

    public boolean truncated() {
        return truncated;
    }

    public double progress() {
        long v = source.volume();
        // With no volume, progress is 1 once done and 0 before; otherwise visited/volume capped at
        // 1, e.g. 250 of 1000 gives 0.25.
        return v <= 0 ? state == State.DONE ? 1 : 0 : Math.min(1.0, visited / (double) v);
    }
}
