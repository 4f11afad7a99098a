/*
 * Collects UUID remap pairs and writes them to a journal file on the given executor, ignoring
 * block changes. remapped only appends to the in-memory batch. flush hands the current batch to a
 * background task and starts a new one, so later remaps wait for the next flush. The task reopens
 * the journal, appends the pairs in call order and passes any IOException to onError. close only
 * flushes.
 */
package dev.leo.worldcraft.history;

import dev.leo.worldcraft.edit.EditJob;
import dev.leo.worldcraft.entity.EntitySink;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/** Records exactly the {@link #remapped} calls into the journal file. */
public final class RemapSink implements EditJob.Sink, EntitySink {
    private final Path file;
    private final Executor io;
    private final Consumer<IOException> onError;
    private List<UUID[]> batch = new ArrayList<>();

    public RemapSink(Path file, Executor io, Consumer<IOException> onError) {
        this.file = file;
        this.io = io;
        this.onError = onError;
    }

    @Override public void changed(int x, int y, int z, int before, int after,
                                  byte[] tileBefore, byte[] tileAfter) {
    }

    @Override public void remapped(UUID old, UUID now) {
        batch.add(new UUID[]{old, now});
    }

    @Override public void flush() {
        // An empty batch submits no task, so the journal is not reopened for nothing.
        if (batch.isEmpty()) return;
        // Swapping in a fresh list before submitting gives the task its own list, which later
        // remapped calls never touch.
        var b = batch;
        batch = new ArrayList<>();
        io.execute(() -> {
            try (var j = Journal.reopen(file)) {
                for (var p : b) j.appendRemap(p[0], p[1]);
            } catch (IOException e) {
                onError.accept(e);
            }
        });
    }

    @Override public void close(boolean complete) {
        flush();
    }
}
