/*
 * Collects the block, entity and biome changes an edit reports into in-memory lists, then on each
 * flush hands the filled lists to a task on the I/O executor and starts new ones, so recording
 * never waits for disk. Those tasks open the journal lazily, append blocks, entities and biomes in
 * that order, and record the first IOException by setting failed and calling onError. close
 * flushes what is left and, in a later task, closes the journal or creates an empty one.
 */
package dev.leo.worldcraft.history;

import dev.leo.worldcraft.biome.BiomeSink;
import dev.leo.worldcraft.block.StateTable;
import dev.leo.worldcraft.edit.EditJob;
import dev.leo.worldcraft.entity.EntityCopy;
import dev.leo.worldcraft.entity.EntitySink;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * An {@link EditJob.Sink}, {@link EntitySink} and {@link BiomeSink} that turns
 * each change into a journal record, hands each batch to the {@link Journal} on
 * the I/O executor, and flushes, so an operation's history survives a crash
 * mid-way. The journal file is created on the first write, or on close if
 * nothing was written.
 */
public final class JournalSink implements EditJob.Sink, EntitySink, BiomeSink {
    private final Path file;
    private final StateTable table;
    private final Executor io;
    private final Consumer<IOException> onError;
    /**
     * Filled by the edit's callbacks and replaced, not cleared, on each flush, so the running task
     * keeps its own list.
     */
    private List<Journal.Change> batch = new ArrayList<>();
    private List<Journal.EntityChange> entities = new ArrayList<>();
    private List<Journal.BiomeChange> biomes = new ArrayList<>();
    /**
     * Running totals, unaffected by flushing; added and removed count entity events whether or not
     * their NBT was too large to store.
     */
    private int added, removed, biomeCells;
    /**
     * Created and used only inside executor tasks.
     */
    private Journal journal;
    /**
     * Set by the first failed write; later flush tasks then discard their batches.
     */
    private boolean failed;

    public JournalSink(Path file, StateTable table, Executor io,
                       Consumer<IOException> onError) {
        this.file = file;
        this.table = table;
        this.io = io;
        this.onError = onError;
    }

    @Override
    public void changed(int x, int y, int z, int before, int after, byte[] tileBefore,
                        byte[] tileAfter) {
        // Numeric state ids are turned into full state strings here through the StateTable.
        batch.add(new Journal.Change(x, y, z, table.state(before), table.state(after),
                tileBefore, tileAfter));
    }

    @Override
    public void removed(UUID id, EntityCopy copy) {
        entities.add(new Journal.EntityChange(true, id, copy));
        removed++;
    }

    @Override
    public void added(UUID id, EntityCopy copy) {
        entities.add(new Journal.EntityChange(false, id, copy));
        added++;
    }

    @Override
    public void biome(int x, int y, int z, String before, String after) {
        biomes.add(new Journal.BiomeChange(x, y, z, before, after));
        biomeCells++;
    }

    public int biomeCells() { return biomeCells; }

    /** Entity events recorded so far. */
    public int added() { return added; }

    public int removed() { return removed; }

    @Override
    public void flush() {
        // Nothing pending: no task is queued, so the file is not created yet.
        if (batch.isEmpty() && entities.isEmpty() && biomes.isEmpty()) return;
        // The filled lists go to the task and fresh ones take their place, so later callbacks
        // cannot change a batch being written.
        List<Journal.Change> b = batch;
        List<Journal.EntityChange> en = entities;
        List<Journal.BiomeChange> bi = biomes;
        batch = new ArrayList<>();
        entities = new ArrayList<>();
        biomes = new ArrayList<>();
        io.execute(() -> {
            if (failed) return;
            try {
                if (journal == null) journal = Journal.create(file);
                // Called even for an empty block list, which still flushes the stream.
                journal.append(b);
                // Entity and biome records of this batch are written in the same task,
                // right after its blocks.
                if (!en.isEmpty()) journal.appendEntities(en);
                if (!bi.isEmpty()) journal.appendBiomes(bi);
            } catch (IOException e) {
                failed = true;
                onError.accept(e);
            }
        });
    }

    @Override
    public void close(boolean complete) {
        flush();
        // Queued after flush's task, so the last batch is appended before the journal is closed.
        io.execute(() -> {
            try {
                if (journal == null && !failed) journal = Journal.create(file); // empty op: still a file to find
                // After a failure in the first write the journal may still be null, so there is
                // nothing to close.
                if (journal != null) journal.close();
            } catch (IOException e) {
                onError.accept(e);
            }
        });
    }
}
