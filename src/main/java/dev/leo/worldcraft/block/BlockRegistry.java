/*
 * Answers lookups about block, tag, entity type and biome ids; implementations supply the lists
 * and canonical forms, while the air set and the solidity check are fixed here.
 */
package dev.leo.worldcraft.block;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * What the game data can tell us about the names a caller uses - blocks, tags, entity types and biomes.
 */
public interface BlockRegistry {

    /** The known block ids. */
    Collection<String> blocks();

    /** The canonical form of an id. */
    String canonical(String id);

    Set<String> tag(String name);

    Collection<String> tags();

    /** False for air and the liquids. */
    default boolean solid(String id) {
        // Every other id counts as solid, including ids the registry does not list.
        return !AIR.contains(id) && !id.equals("minecraft:water") && !id.equals("minecraft:lava");
    }

    /** The known entity type ids; empty by default. */
    default Collection<String> entityTypes() { return List.of(); }

    /** The known biome ids; empty by default. */
    default Collection<String> biomes() { return List.of(); }

    /** The air block ids. */
    Set<String> AIR = Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air");
}
