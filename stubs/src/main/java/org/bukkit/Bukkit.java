// Stand-in of the Paper API: static access to the one running server.
package org.bukkit;

import java.io.File;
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

public final class Bukkit {
    /**
     * setServer overwrites this on every call in this stub, unlike Bukkit, which throws when a
     * server is already set.
     */
    private static Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }

    /** Set by the stand-in host when it builds a server. */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static BlockData createBlockData(String data) { return server.createBlockData(data); }
    public static World createWorld(WorldCreator creator) { return server.createWorld(creator); }
    public static boolean unloadWorld(World world, boolean save) { return server.unloadWorld(world, save); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static LootTable getLootTable(NamespacedKey key) { return server.getLootTable(key); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static StructureManager getStructureManager() { return server.getStructureManager(); }
    public static UnsafeValues getUnsafe() { return server.getUnsafe(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }

    public static <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
        return server.getTag(registry, tag, clazz);
    }

    public static <T extends Keyed> Iterable<Tag<T>> getTags(String registry, Class<T> clazz) {
        return server.getTags(registry, clazz);
    }
}
