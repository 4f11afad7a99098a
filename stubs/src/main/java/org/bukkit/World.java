// Stand-in of the Paper API: a world of blocks, biomes and entities.
package org.bukkit;

import java.io.File;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Extends only WorldInfo and declares a small part of Paper's World, which also extends
 * RegionAccessor and other interfaces.
 */
public interface World extends WorldInfo {
    boolean addPluginChunkTicket(int x, int z, Plugin plugin);
    boolean removePluginChunkTicket(int x, int z, Plugin plugin);
    boolean generateTree(Location location, Random random, TreeType type, Predicate<? super BlockState> statePredicate);
    Biome getBiome(int x, int y, int z);
    void setBiome(int x, int y, int z, Biome biome);
    Block getBlockAt(int x, int y, int z);
    BlockData getBlockData(int x, int y, int z);
    Chunk getChunkAt(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen);
    boolean isChunkLoaded(int x, int z);
    boolean refreshChunk(int x, int z);
    Location getSpawnLocation();
    File getWorldFolder();
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode,
            boolean ignorePassableBlocks);
    void setAutoSave(boolean value);
    <T> boolean setGameRule(GameRule<T> rule, T newValue);
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
}
