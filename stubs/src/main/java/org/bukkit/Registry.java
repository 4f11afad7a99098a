// Stand-in of the Paper API: the server's registries, looked up by key and iterated.
package org.bukkit;

import org.bukkit.block.Biome;

import standin.StandinBiomes;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Biome> BIOME = StandinBiomes.REGISTRY;

    /** The entry with that key, or null. */
    T get(NamespacedKey key);
}
