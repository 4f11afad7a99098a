/*
 * Replays one journal entry as block edits, in either direction. The caller polls ready() until
 * the entry's future completes, which also maps the entry's palette to local ids. For each
 * position it then calls next(), then target() with the block that is there now, then tile(). All
 * three read the cursor i, so they must run in that order for each position.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.block.StateTable;
import dev.leo.worldcraft.history.Journal;
import dev.leo.worldcraft.region.Box;

import java.util.concurrent.CompletableFuture;

/**
 * Streams the edited positions from a journal entry.
 *
 * <p>Undoing walks {@code after} -> {@code before}; redoing walks
 * {@code before} -> {@code after}. A position is only rewritten when it still
 * holds the state the edit left there -- anything changed since is skipped and
 * tallied rather than clobbered.
 */
public final class UndoSource implements EditSource {

    private final CompletableFuture<Journal.Data> loading;
    private final StateTable table;
    private final boolean redo;
    private final Box bounds;

    private Journal.Data data;
    /**
     * Holds the local id for each palette index of the entry; data.before and data.after hold
     * indices into this array.
     */
    private int[] ids;
    /**
     * Starts at -1 so the first next() lands on index 0.
     */
    private int i = -1;
    private long skipped;
    private byte[] tile;

    public UndoSource(CompletableFuture<Journal.Data> loading, StateTable table, boolean redo, Box bounds) {
        this.loading = loading;
        this.table = table;
        this.redo = redo;
        this.bounds = bounds;
    }

    @Override
    public boolean ready() {
        if (data != null) return true;
        if (!loading.isDone()) return false;

        // join() cannot block here because isDone() was checked first. If the future failed,
        // join() throws instead of returning.
        data = loading.join();
        // Resolve the entry's palette into this server's registry once.
        ids = new int[data.dict.size()];
        for (int k = 0; k < ids.length; k++) ids[k] = table.intern(data.dict.get(k));
        return true;
    }

    @Override
    public boolean next(int[] pos) {
        if (++i >= data.size) return false;
        pos[0] = data.x[i];
        pos[1] = data.y[i];
        pos[2] = data.z[i];
        return true;
    }

    @Override
    public int target(int x, int y, int z, int current) {
        // Example: on undo with after[i]=3 and before[i]=1, the block must currently be ids[3] and
        // is set to ids[1]. On redo the two roles swap.
        int expect = ids[redo ? data.before[i] : data.after[i]];
        int put    = ids[redo ? data.after[i] : data.before[i]];

        // Cleared first so a skipped position never reports the previous position's tile bytes.
        tile = null;
        // KEEP tells the caller to leave the block unchanged.
        if (current != expect) { skipped++; return KEEP; }

        tile = (redo ? data.tileAfter : data.tileBefore).get(i);
        return put;
    }

    @Override
    public byte[] tile() { return tile; }

    /**
     * Stays 0 until the entry has loaded.
     */
    @Override
    public long volume() { return data == null ? 0 : data.size; }

    @Override
    public Box bounds() { return bounds; }

    @Override
    public long skipped() { return skipped; }
}
