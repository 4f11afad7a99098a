/*
 * Turns a counted loop into a scheduler job: each step() call runs consecutive indices until the
 * block budget or the deadline is reached, and the next call resumes where it stopped. done runs
 * once, when all count indices have run. onCancel runs only for a job cancelled before that.
 */
package dev.leo.worldcraft.edit;

import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.function.LongSupplier;

/** Runs a counted sequence of steps spread over ticks. */
public final class TaskJob implements Scheduler.Job {

    private final int id;
    private final UUID owner;
    private final int count;
    private final IntConsumer step;
    private final LongSupplier clock;
    private final Runnable done, onCancel;
    private int next;
    private boolean cancelled, finished;

    public TaskJob(int id, UUID owner, int count, IntConsumer step, LongSupplier clock,
                   Runnable done, Runnable onCancel) {
        this.id = id; this.owner = owner; this.count = count; this.step = step;
        this.clock = clock; this.done = done; this.onCancel = onCancel;
    }

    @Override public boolean step(long deadlineNanos, int maxBlocks) {
        if (cancelled) return true;
        int n = 0;
        while (next < count) {
            step.accept(next++);
            // The limit is checked after a step, so each call makes progress even with a past
            // deadline or a budget of 0.
            if (++n >= maxBlocks || clock.getAsLong() >= deadlineNanos) break;
        }
        // With count 0 the first call finishes at once and still runs done.
        if (next >= count && !finished) { finished = true; done.run(); }
        return next >= count;
    }

    public int done() { return next; }
    /**
     * Ignored after finishing or after a first cancel, so onCancel runs at most once.
     */
    @Override public void cancel() { if (cancelled || finished) return; cancelled = true; onCancel.run(); }
    public boolean cancelled() { return cancelled; }
    @Override public int id() { return id; }
    @Override public UUID owner() { return owner; }
    /// Without bounds it never overlaps another job.
    @Override public String world() { return ""; }
    @Override public dev.leo.worldcraft.region.Box bounds() { return null; }
}
