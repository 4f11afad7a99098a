/*
 * Holds block states and optional tile data for every position of a box in flat arrays. They are
 * filled through take() or put() and read back with get() and tile(); positions never written read
 * as -1.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.region.Box;

import java.util.HashSet;
import java.util.Set;

/** An in-memory copy of the block states inside a box. */
public final class Snapshot implements EditJob.Capture {

    public final Box box;
    private final int w, d;
    /** {@code -1} where it was not read. */
    private final int[] states;
    /** Tile data by index, only for blocks that had any. */
    private final java.util.Map<Integer, byte[]> tiles = new java.util.HashMap<>();

    public Snapshot(Box box) {
        // The check comes before the cast to int, so a huge box fails here instead of wrapping to
        // a wrong array size.
        if (box.volume() > Integer.MAX_VALUE - 8) throw new IllegalArgumentException("too big");
        this.box = box; this.w = box.width(); this.d = box.depth();
        this.states = new int[(int) box.volume()];
        java.util.Arrays.fill(states, -1);
    }

    public int index(int x, int y, int z) {
        // y-major, then z, then x: in a box at the origin 4 wide and 3 deep, (1, 2, 2) gives (2 *
        // 3 + 2) * 4 + 1 = 33; put and take don't check bounds, so callers must stay inside the
        // box.
        return ((y - box.minY()) * d + (z - box.minZ())) * w + (x - box.minX());
    }

    public int get(int x, int y, int z) {
        return box.contains(x, y, z) ? states[index(x, y, z)] : -1;
    }

    public byte[] tile(int x, int y, int z) {
        return box.contains(x, y, z) ? tiles.get(index(x, y, z)) : null;
    }

    public void put(int x, int y, int z, int state) {
        states[index(x, y, z)] = state;
    }

    @Override
    public void take(int x, int y, int z, int state, byte[] tile) {
        int i = index(x, y, z);
        states[i] = state;
        if (tile != null) tiles.put(i, tile);
    }

    /** The distinct states that were read. */
    public Set<Integer> distinct() {
        Set<Integer> out = new HashSet<>();
        // Negative entries mark unread positions and are left out.
        for (int s : states) if (s >= 0) out.add(s);
        return out;
    }
}
