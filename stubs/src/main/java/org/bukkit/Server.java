// Stand-in of the Paper API: the running server, which Bukkit's static methods forward to.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.loot.LootTable;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.structure.StructureManager;

/**
 * Declares only a small part of the methods of Paper's Server interface.
 */
public interface Server {
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Entity getEntity(UUID id);
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ServicesManager getServicesManager();
    List<World> getWorlds();
    World getWorld(String name);
    World createWorld(WorldCreator creator);
    boolean unloadWorld(World world, boolean save);
    File getWorldContainer();
    BlockData createBlockData(String data);
    <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz);
    <T extends Keyed> Iterable<Tag<T>> getTags(String registry, Class<T> clazz);
    LootTable getLootTable(NamespacedKey key);
    StructureManager getStructureManager();
    UnsafeValues getUnsafe();
    boolean isPrimaryThread();
}
