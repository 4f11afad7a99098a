/*
 * Gives BiomeWorld access to a Bukkit world. Biome reads and writes go through World, and names
 * are resolved via the biome Registry and memoized in static state shared by all instances.
 * ready() is the gate before touching a chunk: a loaded chunk gets a plugin chunk ticket recorded
 * in held, while an unloaded one gets a single async load that holds it on arrival. close()
 * removes every ticket this instance added.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.biome.BiomeWorld;
import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.region.ChunkOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.plugin.Plugin;

/**
 * The Paper binding of {@link BiomeWorld}: a thin veneer over {@link World}'s biome accessors plus
 * the registry that resolves biome names. Chunks that are ready are kept loaded with plugin chunk
 * tickets until {@link #close}.
 */
public final class PaperBiomes implements BiomeWorld {

  // name -> biome; known names are memoized so the registry is consulted once per name
  private static final Map<String, Biome> BY_NAME = new HashMap<>();
  // every biome the server knows, {@code namespace:path} spelled and sorted
  private static List<String> names;

  private final Plugin plugin;
  private final World world;
  // chunk keys carrying our ticket
  private final Set<Long> held = new HashSet<>();
  // chunk keys with a chunk load already requested, so repeated ready() calls for the same chunk do
  // not pile up duplicate requests
  private final Set<Long> loading = new HashSet<>();
  private boolean closed;

  public PaperBiomes(Plugin plugin, World world) {
    this.plugin = plugin;
    this.world = world;
  }

  /**
   * Resolve a biome by registry name, or null for a name that is not a valid key or that the server
   * does not know.
   */
  public static Biome biome(String name) {
    // A name that is not a valid key, or is unknown to the registry, maps to null. computeIfAbsent
    // does not store a null result, so such names are looked up again on every call.
    return BY_NAME.computeIfAbsent(name, k -> {
      NamespacedKey key = NamespacedKey.fromString(k);
      return key == null ? null : Registry.BIOME.get(key);
    });
  }

  /** Every biome the server knows, {@code namespace:path} spelled and sorted. */
  public static synchronized List<String> names() {
    // Built once on the first call under the class lock and kept as an immutable list.
    if (names == null) {
      List<String> out = new ArrayList<>();
      for (Biome b : Registry.BIOME) out.add(b.getKey().toString());
      out.sort(null);
      names = List.copyOf(out);
    }
    return names;
  }

  /** The biome at one block as a registry key. */
  public static String at(World w, int x, int y, int z) { return w.getBiome(x, y, z).getKey().toString(); }

  /** A {@link Mask.BiomeLookup} over a world. */
  public static Mask.BiomeLookup lookup(World w) {
    return (x, y, z) -> at(w, x, y, z);
  }

  @Override public int minY() { return world.getMinHeight(); }
  /**
   * getMaxHeight is exclusive, so subtracting one gives the highest usable block y.
   */
  @Override public int maxY() { return world.getMaxHeight() - 1; }

  @Override
  public String get(int x, int y, int z) {
    return at(world, x, y, z);
  }

  @Override
  public void set(int x, int y, int z, String name) {
    // an unknown name leaves the biome as it is
    Biome b = biome(name);
    if (b != null) world.setBiome(x, y, z, b);
  }

  @Override
  public boolean ready(int cx, int cz) {
    long key = ChunkOrder.pack(cx, cz);
    if (held.contains(key)) return true;
    if (world.isChunkLoaded(cx, cz)) {
      hold(cx, cz, key);
      return true;
    }
    // not loaded yet: load it asynchronously and hold it once it arrives, so a later call succeeds
    if (!closed && loading.add(key)) {
      world.getChunkAtAsync(cx, cz).whenComplete((c, err) -> {
        loading.remove(key);
        if (err == null && !closed) hold(cx, cz, key);
      });
    }
    return false;
  }

  private void hold(int cx, int cz, long key) {
    // held.add returns false for a key already held, so each chunk gets at most one ticket from
    // this instance.
    if (held.add(key)) world.addPluginChunkTicket(cx, cz, plugin);
  }

  @Override
  public void refresh(int cx, int cz) {
    // resend the chunk to nearby clients so a biome change becomes visible
    world.refreshChunk(cx, cz);
  }

  @Override
  public void close() {
    // closed is set before tickets are released, so load completions arriving afterwards skip
    // hold.
    closed = true;
    for (long k : held) world.removePluginChunkTicket(ChunkOrder.chunkX(k), ChunkOrder.chunkZ(k), plugin);
    held.clear();
  }
}
