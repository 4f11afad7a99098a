/*
 * Runs queued jobs a bit at a time on each tick, with one FIFO queue per owner and owners served
 * round-robin. Each tick() gives the head job of every owner a time slice and a block budget
 * within the configured caps. A head is skipped when its area collides with work already run this
 * tick or with an older job at another owner's head. Jobs are dropped once they finish or throw,
 * and an owner's queue disappears when it empties.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.region.Box;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

/** Shares the server thread between players and caps what it spends on each tick. */
public final class Scheduler {

    /** A queued unit of work; its world and bounds decide which jobs may run together. */
    public interface Job {
        /** Whether it finished. */
        boolean step(long deadlineNanos, int maxBlocks);
        void cancel();
        int id();
        UUID owner();
        /** The world it edits. */
        String world();
        /** May be null; a job without bounds never overlaps another. */
        Box bounds();
    }

    private final LongSupplier clock;
    private final IntSupplier maxMsPerTick;
    private final IntSupplier maxBlocksPerTick;
    private final BiConsumer<Job, RuntimeException> onError;
    /** One queue per owner, in submission order. */
    private final Map<UUID, Deque<Job>> queues = new LinkedHashMap<>();
    /**
     * Index into the owner list where the next tick starts; it grows by one per tick and is
     * reduced modulo the current owner count when used.
     */
    private int turn;

    private long lastTickNanos;
    private long maxTickNanos;

    public Scheduler(LongSupplier clock, IntSupplier maxMsPerTick, IntSupplier maxBlocksPerTick,
                     BiConsumer<Job, RuntimeException> onError) {
        this.clock = clock;
        this.maxMsPerTick = maxMsPerTick;
        this.maxBlocksPerTick = maxBlocksPerTick;
        this.onError = onError;
    }

    public void submit(Job job) {
        // A new owner is appended to the end of the LinkedHashMap, so it joins the end of the
        // rotation.
        queues.computeIfAbsent(job.owner(), k -> new ArrayDeque<>()).add(job);
    }

    public boolean idle() { return queues.isEmpty(); }

    /// Round-robin so that two people editing do not wait on each other.
    /// Each job gets an equal share of what is left of the tick rather than a fixed cut:
    /// if one finishes early the others absorb what it did not use.
    public void tick() {
        long start = clock.getAsLong();
        long deadline = start + maxMsPerTick.getAsInt() * 1_000_000L;
        List<UUID> owners = new ArrayList<>(queues.keySet());
        // An idle tick returns here without updating the timing figures.
        if (owners.isEmpty()) return;
        int blocks = maxBlocksPerTick.getAsInt();
        List<Job> running = new ArrayList<>();
        int k = owners.size();
        // floorMod because owners may have left since the last tick, leaving turn past the end of
        // the list.
        turn = Math.floorMod(turn, k);

        for (int i = 0; i < k; i++) {
            UUID o = owners.get((turn + i) % k);
            Deque<Job> q = queues.get(o);
            Job j = q.peek();
            // An owner whose head is blocked is skipped for this tick only; the job stays queued.
            if (j == null || blocked(j, running)) continue;
            running.add(j);

            long now = clock.getAsLong();
            if (now >= deadline) break;
            // The remaining time is split among the owners not yet served.
            int left = k - i;
            // Example with a 50 ms budget and two owners: the first may use up to 25 ms; if it
            // returns after 10 ms, the second gets all 40 ms left.
            long slice = now + (deadline - now) / left;
            boolean done;
            try {
                // The block budget is a fixed share that is not redistributed: the per-tick cap
                // divided by all owners and never below 1, so 10000 blocks over 3 owners gives
                // 3333 each.
                done = j.step(slice, Math.max(1, blocks / k));
            } catch (RuntimeException ex) {
                // Left at the head it would throw again on every future tick.
                j.cancel();
                onError.accept(j, ex);
                done = true;
            }
            if (done) {
                q.poll();
                // A finished job no longer holds its area, so later owners in this tick may run
                // over it.
                running.remove(j);
                // Removing while looping works because the loop iterates a copy of the keys.
                if (q.isEmpty()) queues.remove(o);
            }
        }
        // The next tick starts with the following owner.
        turn++;

        // Measured from the start of this tick, including jobs that overran their slice.
        lastTickNanos = clock.getAsLong() - start;
        maxTickNanos = Math.max(maxTickNanos, lastTickNanos);
    }

    /// A job waits while it overlaps a job already run this tick, or an older job at the
    /// head of another owner's queue.
    private boolean blocked(Job j, List<Job> running) {
        // Same-world jobs with intersecting bounds that already ran this tick always take
        // precedence.
        for (Job r : running) if (overlaps(j, r)) return true;
        for (Deque<Job> q : queues.values()) {
            Job other = q.peek();
            if (other == null || other == j || other.owner().equals(j.owner())) continue;
            // A lower id counts as older; one owner's jobs are already ordered by its queue, so
            // only other owners' heads are compared.
            if (other.id() < j.id() && overlaps(j, other)) return true;
        }
        return false;
    }

    /// Jobs in different worlds, or without declared bounds, never overlap.
    private static boolean overlaps(Job a, Job b) {
        if (!a.world().equals(b.world())) return false;
        var boxA = a.bounds();
        var boxB = b.bounds();
        if (boxA == null || boxB == null) return false;
        // Bounds are inclusive, so boxes touching only at a face still overlap.
        return boxA.minX() <= boxB.maxX() && boxB.minX() <= boxA.maxX()
                && boxA.minY() <= boxB.maxY() && boxB.minY() <= boxA.maxY()
                && boxA.minZ() <= boxB.maxZ() && boxB.minZ() <= boxA.maxZ();
    }

    public java.util.List<Job> of(java.util.UUID owner) {
        var q = queues.get(owner);
        // A copy, so later changes to the queue don't show through.
        return q == null ? java.util.List.of() : java.util.List.copyOf(q);
    }

    public java.util.List<Job> all() {
        java.util.List<Job> out = new java.util.ArrayList<>();
        // Grouped by owner in rotation order, each owner's jobs in submission order.
        for (var q : queues.values()) out.addAll(q);
        return out;
    }

    public boolean cancel(int jobId) {
        java.util.Iterator<Map.Entry<UUID, Deque<Job>>> it = queues.entrySet().iterator();
        while (it.hasNext()) {
            var q = it.next().getValue();
            for (Job j : q) {
                if (j.id() != jobId) continue;
                // The method returns right after removing, so the deque is not iterated again
                // after being changed.
                q.remove(j);
                if (q.isEmpty()) it.remove();
                // The job is dequeued before cancel() runs, so it is never stepped again.
                j.cancel();
                return true;
            }
        }
        return false;
    }

    /** Cancels and drops every queued job. */
    public void shutdown() {
        for (var q : queues.values()) for (Job j : q) j.cancel();
        queues.clear();
    }

    public long lastTickNanos() { return lastTickNanos; }
    public long maxTickNanos() { return maxTickNanos; }
}
