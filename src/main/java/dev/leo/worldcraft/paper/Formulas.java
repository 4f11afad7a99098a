/*
 * Runs formula work on a supplied executor and brings every outcome back to the Bukkit main
 * thread. Each run gets a Shapes.Work with a deadline taken from the sender's session timeout,
 * capped by config. compute() turns failures into specific messages and calls the failure
 * callback. deform() uses compute to sweep the region off-thread. It then reads the source blocks
 * on the main thread through the edit queue and hands a Prepared ready for submission.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.config.FormulaSettings;
import dev.leo.worldcraft.config.Limits;
import dev.leo.worldcraft.config.Messages;
import dev.leo.worldcraft.edit.EditSource;
import dev.leo.worldcraft.edit.MapSource;
import dev.leo.worldcraft.edit.Snapshot;
import dev.leo.worldcraft.formula.Formula;
import dev.leo.worldcraft.formula.Shapes;
import dev.leo.worldcraft.formula.Space;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Region;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Cálculo de fórmulas fuera del hilo de Bukkit, con un reloj por jugador
 * acotado al techo de config.yml. Los resultados y los avisos vuelven al hilo
 * principal.
 * <p>
 * {@code deform} solo lee los bloques de origen en el hilo de Bukkit; el
 * barrido de la fórmula va en el hilo de cálculo.
 */
public final class Formulas {

    private final Worldcraft plugin;
    /**
     * Supplied from outside; this class submits jobs to it but never shuts it down.
     */
    private final ExecutorService thread;

    public Formulas(Worldcraft plugin, ExecutorService thread) {
        this.plugin = plugin;
        this.thread = thread;
    }

    private FormulaSettings settings() {
        return plugin.config().formulas();
    }

    /** El tiempo de cálculo de quien manda: el de su sesión acotado al
     *  máximo de config.yml, o el de config.yml si no fijó ninguno. */
    public int timeoutMs(CommandSender s) {
        // A negative session value means the player never set a timeout.
        int t = plugin.edits().session(Edits.owner(s)).formulaTimeout;
        // With a session value of 5000 and a max of 3000, the result is 3000; with -1 it is the
        // configured default.
        return t < 0
                ? settings().timeoutMs()
                : Math.min(t, settings().maxTimeoutMs());
    }

    /** El bloc de cálculo de esta vuelta: su propio reloj, arrancado AHORA. */
    public Shapes.Work work(CommandSender s) {
        // The deadline is in nanoTime units. The long literal prevents int overflow: 3000 ms times
        // 1,000,000 is 3,000,000,000, which is more than an int can hold.
        return new Shapes.Work(System.nanoTime() + timeoutMs(s) * 1_000_000L);
    }

    /** Corre {@code job} FUERA del hilo de Bukkit y {@code then} de vuelta EN
     *  ÉL, con el resultado — o el aviso de por qué falló. */
    public <T> void compute(CommandSender s, Shapes.Work work, long total,
                            Supplier<T> job, Consumer<T> then, Runnable failed) {
        // With no label, a timeout uses the generic formula-timeout message.
        compute(s, work, total, job, then, failed, null);
    }

    /** Como la otra, pero con {@code what} el aviso de tiempo agotado nombra
     *  QUÉ se calculaba. */
    public <T> void compute(CommandSender s, Shapes.Work work, long total,
                            Supplier<T> job, Consumer<T> then, Runnable failed,
                            String what) {
        // The job runs on the executor, and success or failure is always handed back to the main
        // thread before the sender is told or a callback runs.
        CompletableFuture.supplyAsync(job, thread)
                .whenComplete((v, err) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (err == null) {
                then.accept(v);
                return;
            }
            // A failure from supplyAsync arrives wrapped, so the cause is unwrapped before the
            // type checks.
            Throwable e = err instanceof CompletionException && err.getCause() != null
                    ? err.getCause() : err;
            Messages msg = plugin.messages();
            // The progress shown comes from work.evaluated, which the job updates, against the
            // total that the caller passed in.
            if (e instanceof Formula.TimedOut && what != null)
                s.sendMessage(msg.get("compute-timeout", "what", what,
                        "ms", String.valueOf(timeoutMs(s)),
                        "done", Edits.fmt(work.evaluated), "total", Edits.fmt(total),
                        "max", String.valueOf(settings().maxTimeoutMs())));
            else if (e instanceof Formula.TimedOut)
                s.sendMessage(msg.get("formula-timeout", "ms", String.valueOf(timeoutMs(s)),
                        "done", Edits.fmt(work.evaluated), "total", Edits.fmt(total),
                        "max", String.valueOf(settings().maxTimeoutMs())));
            else if (e instanceof Formula.TooManySteps)
                s.sendMessage(msg.get("formula-steps", "max", Edits.fmt(settings().maxSteps()),
                        "pos", work.x + " " + work.y + " " + work.z));
            else if (e instanceof IllegalArgumentException)
                s.sendMessage(msg.get("error", "message", e.getMessage()));
            else {
                // Anything unexpected is logged with its stack trace, and the sender only gets a
                // generic message.
                plugin.getLogger().log(Level.SEVERE, "Formula calculation failed", e);
                s.sendMessage(msg.get("compute-error"));
            }
            // Runs after any failure message, but never on success.
            if (failed != null) failed.run();
        }));
    }

    /** Una deformación LISTA para la cola: su fuente, sus límites, su volumen
     *  y los estados de bloque que puede poner. */
    public record Prepared(Supplier<EditSource> source, Box bounds, long volume,
                           Collection<Integer> placed) {}

    /** Calcula la deformación de la región fuera del hilo de Bukkit, lee los
     *  bloques de origen y entrega el {@link Prepared} de vuelta en él, o
     *  avisa de por qué no y llama a {@code failed}. */
    public void deform(CommandSender s, World w, Region region, Formula f, Space sp,
                       String label, Consumer<Prepared> then, Runnable failed) {
        // Created here, so the deadline starts before the job is queued and the wait counts
        // against the timeout.
        Shapes.Work work = work(s);
        long seed = ThreadLocalRandom.current().nextLong();
        // Used only for the progress numbers in a timeout message.
        long total = region.volume();
        compute(s, work, total, () -> Shapes.deform(region, f, sp, seed, work), m -> {
            Messages msg = plugin.messages();
            // An empty result means no block would move, so nothing is prepared.
            if (m.size() == 0) {
                s.sendMessage(msg.get("deform-nothing"));
                if (failed != null) failed.run();
                return;
            }
            PaperBlocks blocks = plugin.edits().blocks();
            int air = blocks.air();
            Box from = m.sourceBounds().clampY(w.getMinHeight(), w.getMaxHeight() - 1);
            if (from == null) {
                // El origen cae fuera de la altura del mundo: no hay nada que
                // leer, solo aire.
                MapSource probe = new MapSource(m.targets(), m.sources(), null, air);
                // With no snapshot, every target is read as air, so air is the only state that can
                // be placed.
                then.accept(new Prepared(probe::fresh, probe.bounds(), m.size(), Set.of(air)));
                return;
            }
            Limits.Resolved lim = plugin.edits().limits(s);
            // The source box has to fit both the sender's block limit and the fixed cap before it
            // is read.
            if (from.volume() <= lim.maxBlocks() && from.volume() <= 2147483639L) {
                Snapshot snap = new Snapshot(from);
                // The source blocks are read into snap on the main thread; the callback only
                // builds the Prepared after that read.
                plugin.edits().readOrCancel(s, w, from, label, snap, () -> {
                    // El aire siempre puede ponerse, aunque no salga en la lectura.
                    Set<Integer> placed = new HashSet<>(snap.distinct());
                    placed.add(air);
                    MapSource probe = new MapSource(m.targets(), m.sources(), snap, air);
                    then.accept(new Prepared(probe::fresh, probe.bounds(), m.size(), placed));
                }, failed != null ? failed : () -> {});
                return;
            }
            // A source that is too large is refused, with its size, the limit and the sender's
            // limit groups.
            s.sendMessage(msg.get("deform-too-far", "blocks", Edits.fmt(from.volume()),
                    "max", Edits.fmt(lim.maxBlocks()),
                    "groups", String.join(", ", lim.groups())));
            if (failed != null) failed.run();
        }, failed);
    }
}
