// Stand-in of the Paper API: tasks run on the main thread when the host advances ticks.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler implements BukkitScheduler {
    /** A one-shot task due within this many ticks counts as queued work. */
    private static final int SOON = 20;
    private final StandinServer server;
    final Thread main = Thread.currentThread();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    Scheduler(StandinServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final Plugin plugin; // null for the server's own work
        final Runnable run;
        final long period; // 0 for a one-shot task
        final boolean soon;
        long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable run, long delay, long period) {
            this.plugin = plugin;
            this.run = run;
            this.period = period;
            this.soon = period == 0 && delay <= SOON;
            this.next = tick + Math.max(1, delay);
        }

        @Override public void cancel() { cancelled = true; }
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(new Task(plugin, task, 1, 0)); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(new Task(plugin, task, delay, 0)); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(new Task(plugin, task, delay, Math.max(1, period)));
    }

    /** Server work for the next tick, such as a chunk load. */
    void later(Runnable r) { add(new Task(null, r, 1, 0)); }

    private synchronized Task add(Task t) {
        tasks.add(t);
        return t;
    }

    /** Whether a one-shot task is due soon. */
    synchronized boolean pending() {
        for (Task t : tasks) if (t.soon && !t.cancelled) return true;
        return false;
    }

    synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancel();
    }

    /** Runs the tasks due this tick, in the order they were scheduled. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (Task t : tasks) if (t.next <= tick) due.add(t);
            tasks.removeIf(t -> t.cancelled || t.period == 0 && t.next <= tick);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            t.next += t.period;
            try {
                t.run.run();
            } catch (RuntimeException | LinkageError e) {
                (t.plugin == null ? Logger.getLogger("standin") : t.plugin.getLogger()).log(Level.WARNING, "A task failed", e);
            }
            if (t.period == 0) server.activity.incrementAndGet();
        }
    }
}
