/*
 * Gives a biome stage reads, writes and readiness checks on a world, plus hooks the stage calls
 * after leaving a changed chunk and on finishing.
 */
package dev.leo.worldcraft.biome;

/**
 * The narrow view of the world a biome edit needs: read a cell's biome, write one, and know which
 * chunks are ready.
 *
 * <p>Strings are registry ids; {@link #ready} is consulted before each cell is touched.
 */
public interface BiomeWorld {

    /**
     * minY and maxY are inclusive; the stage passes over cells outside them.
     */
    int minY();

    int maxY();

    /** The biome's registry id at one cell. */
    String get(int x, int y, int z);

    /** Sets one cell's biome by registry id. */
    void set(int x, int y, int z, String biome);

    /** Whether this chunk can be read and written now. */
    boolean ready(int chunkX, int chunkZ);

    /** Called for a chunk the stage changed and has moved past. */
    default void refresh(int chunkX, int chunkZ) {}

    /** Called once when a stage finishes. */
    default void close() {}
}
