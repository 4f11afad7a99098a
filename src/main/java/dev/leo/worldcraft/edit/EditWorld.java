/*
 * Gives an EditJob block reads and writes, tile nbt, height limits and chunk readiness. The job
 * asks ready before touching a chunk and calls release when it moves on or ends.
 */
package dev.leo.worldcraft.edit;

/**
 * What an edit job needs from a world.
 */
public interface EditWorld {

    /** World name. */
    String name();

    /** Vertical limits; positions outside them are skipped, not errors. */
    int minY();

    int maxY();

    /** Current state id. */
    int get(int x, int y, int z);

    /** Write a state id. */
    void set(int x, int y, int z, int state);

    /** Tile nbt or null. */
    byte[] tile(int x, int y, int z);

    /** Write tile nbt back. */
    void restoreTile(int x, int y, int z, byte[] nbt);

    /** Whether the chunk can be edited now. */
    boolean ready(int chunkX, int chunkZ);

    /** The job is done with this chunk. */
    void release(int chunkX, int chunkZ);
}
