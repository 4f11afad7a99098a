/*
 * Holds a schematic after reading: its dimensions, block palette and indices, block entities,
 * metadata, entities and optional biomes. Blocks, block entities and per-block biomes share the
 * index x + z·width + y·width·length. The shorter constructors chain down to the canonical one
 * with no entities or no biomes. withBiomes then builds a copy that keeps every field and fills in
 * the two biome components. Arrays and maps are held by reference, not copied.
 */
package dev.leo.worldcraft.schem;

import java.util.List;
import java.util.Map;

/**
 * A schematic, already read. {@code offset} is Sponge's, {@code (x - oX, y - oY, z - oZ)}.
 */
public record Schematic(
        int version,
        int dataVersion,
        int width,
        int height,
        int length,
        int[] offset,
        String[] palette,
        int[] blocks,
        /** Keyed by {@code x + z×width + y×width×length}, like the blocks. */
        Map<Integer, Map<String, Object>> blockEntities,
        int entities,
        int badBlockEntities,
        String name,
        String author,
        long date,
        /** The entities, as {@link SchemEntities} read them. */
        List<Map<String, Object>> entityList,
        /** Biome palette and per-block biome indices — see {@link #withBiomes}. */
        String[] biomePalette,
        int[] biomes) {

    /** The common shape, without biomes — they arrive after with {@link #withBiomes}. */
    public Schematic(int version, int dataVersion, int width, int height, int length, int[] offset,
            String[] palette, int[] blocks, Map<Integer, Map<String, Object>> blockEntities, int entities,
            int badBlockEntities, String name, String author, long date, List<Map<String, Object>> entityList) {
        // Biome palette and indices stay null until withBiomes supplies them.
        this(version, dataVersion, width, height, length, offset, palette, blocks, blockEntities, entities,
                badBlockEntities, name, author, date, entityList, null, null);
    }

    /** As above, without entities. */
    public Schematic(int version, int dataVersion, int width, int height, int length, int[] offset,
            String[] palette, int[] blocks, Map<Integer, Map<String, Object>> blockEntities, int entities,
            int badBlockEntities, String name, String author, long date) {
        // The entity list is empty, not null, so callers such as write can call isEmpty safely.
        this(version, dataVersion, width, height, length, offset, palette, blocks, blockEntities, entities,
                badBlockEntities, name, author, date, List.of());
    }

    /** The same schematic with its biome block attached. */
    public Schematic withBiomes(String[] palette, int[] perBlock) {
        // The parameter palette shadows the field, so this.palette keeps the block palette while
        // the parameter becomes biomePalette.
        return new Schematic(version, dataVersion, width, height, length, offset, this.palette, blocks,
                blockEntities, entities, badBlockEntities, name, author, date, entityList, palette, perBlock);
    }

    public long volume() {
        // The multiplication is in long because the side product can exceed int.
        return (long) width * height * length;
    }

    /** The index of {@code (x, y, z)} in the blocks. */
    public int index(int x, int y, int z) {
        // The index is computed in int with no bounds check. Example: width 4, length 3, (1,2,2)
        // gives 1 + 8 + 24 = 33.
        return x + z * width + y * width * length;
    }
}
