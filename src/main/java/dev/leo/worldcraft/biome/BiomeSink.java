/*
 * Change callback taking a cell's position and its old and new biome.
 */
package dev.leo.worldcraft.biome;

/** Reports each biome change a {@link BiomeStage} makes. */
public interface BiomeSink {

    BiomeSink NONE = (x, y, z, before, after) -> {};

    void biome(int x, int y, int z, String before, String after);
}
