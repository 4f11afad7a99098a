// Stand-in of the Paper API: the settings a new world is created with.
package org.bukkit;

import net.kyori.adventure.util.TriState;

import org.bukkit.generator.BiomeProvider;

public class WorldCreator {
    private final String name;
    private long seed = new java.util.Random().nextLong();
    private BiomeProvider biomeProvider;
    private TriState keepSpawnLoaded = TriState.NOT_SET;

    public WorldCreator(String name) { this.name = name; }

    /**
     * Copies only the seed, while Paper's copy also takes the world's environment, generator and
     * type.
     */
    public WorldCreator copy(World world) { seed = world.getSeed(); return this; }
    public WorldCreator seed(long seed) { this.seed = seed; return this; }
    public WorldCreator biomeProvider(BiomeProvider provider) { this.biomeProvider = provider; return this; }
    public WorldCreator keepSpawnLoaded(TriState keep) { this.keepSpawnLoaded = keep; return this; }

    public String name() { return name; }
    public long seed() { return seed; }
    public BiomeProvider biomeProvider() { return biomeProvider; }
    public TriState keepSpawnLoaded() { return keepSpawnLoaded; }
}
