// Stand-in of the Paper API: the in-memory server — worlds, players, plug-ins, events, services and ticks.
package standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.loot.LootTable;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.structure.StructureManager;

public final class StandinServer implements Server, PluginManager, ServicesManager {
    private final File container;
    private final Consumer<String> out;
    final Scheduler scheduler = new Scheduler(this);
    final Map<String, StandinWorld> worlds = new LinkedHashMap<>();
    final Map<UUID, StandinPlayer> players = new LinkedHashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    /** The permissions plugin.yml declares, each with its default and children. */
    final Map<String, Map<?, ?>> permissions = new HashMap<>();
    private final Unsafe unsafe = new Unsafe();
    private final StandinStructures structures = new StandinStructures(this);
    /** Counts what happens (blocks written or read, messages, tasks run), so the host sees when all is quiet. */
    final AtomicLong activity = new AtomicLong();
    private long ticks;

    /** A server whose worlds live in the container folder; what players are told goes to out. */
    public StandinServer(File container, Consumer<String> out) {
        this.container = container;
        this.out = out;
        StandinBlockData.stateFactory = StandinState::of;
    }

    void print(String line) {
        activity.incrementAndGet();
        out.accept(line);
    }

    /** One tick: due tasks and chunk loads run; every 100 ticks unused chunks unload. */
    public void tick() {
        scheduler.tick();
        if (++ticks % 100 == 0) for (StandinWorld w : worlds.values()) w.unloadUnused();
    }

    public StandinPlayer player(String name) {
        for (StandinPlayer p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        throw new IllegalArgumentException("no player " + name);
    }

    void join(StandinPlayer p) {
        players.put(p.getUniqueId(), p);
        p.spawnAt(worlds.values().iterator().next().getSpawnLocation());
        p.teleport(p.getLocation());
    }

    /** Defaults of plugin.yml (true or "not op") and the player's own settings, passed on to children; op has the rest. */
    boolean permitted(StandinPlayer p, String node) {
        Map<String, Boolean> granted = new HashMap<>();
        permissions.forEach((name, spec) -> {
            String def = String.valueOf(spec.get("default")).toLowerCase(Locale.ROOT);
            // A default of "not op" grants the node to ops too here, whereas Paper grants it only
            // to players who are not op.
            if (def.equals("true") || def.equals("not op")) grant(granted, name, true);
        });
        p.permissions.forEach((name, value) -> grant(granted, name, value));
        // An op here holds any node that nothing else sets, even one declared with default false,
        // which Paper denies to ops.
        return granted.getOrDefault(node.toLowerCase(Locale.ROOT), p.op);
    }

    private void grant(Map<String, Boolean> granted, String node, boolean value) {
        granted.put(node.toLowerCase(Locale.ROOT), value);
        Map<?, ?> spec = permissions.get(node);
        if (spec != null && spec.get("children") instanceof Map<?, ?> children)
            children.forEach((child, v) -> grant(granted, String.valueOf(child), Boolean.TRUE.equals(v) == value));
    }

    // Server

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public Player getPlayer(UUID id) { return players.get(id); }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public File getWorldContainer() { return container; }
    @Override public BlockData createBlockData(String data) { return StandinBlockData.parse(data); }
    @Override public LootTable getLootTable(NamespacedKey key) { return key == null ? null : new Loot(key); }
    @Override public StructureManager getStructureManager() { return structures; }
    @Override public Unsafe getUnsafe() { return unsafe; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == scheduler.main; }

    @Override
    public Entity getEntity(UUID id) {
        for (StandinWorld w : worlds.values()) if (w.entities.containsKey(id)) return w.entities.get(id).self;
        return null;
    }

    @Override
    public World createWorld(WorldCreator creator) {
        return worlds.computeIfAbsent(creator.name(), n -> new StandinWorld(this, creator, new File(container, n)));
    }

    /** Refused while a player is in the world. */
    @Override
    public boolean unloadWorld(World world, boolean save) {
        // The save flag is ignored here; Paper saves the world first when it is true.
        if (players.values().stream().anyMatch(p -> p.world == world)) return false;
        return worlds.remove(world.getName(), world);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
        // Only block tags of Material exist here; Paper also answers item, fluid and other tag
        // registries.
        return Tag.REGISTRY_BLOCKS.equals(registry) && clazz == Material.class ? (Tag<T>) (Tag<?>) StandinTags.get(tag) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Keyed> Iterable<Tag<T>> getTags(String registry, Class<T> clazz) {
        List<Tag<T>> tags = new ArrayList<>();
        if (Tag.REGISTRY_BLOCKS.equals(registry) && clazz == Material.class) for (Tag<Material> t : StandinTags.all()) tags.add((Tag<T>) (Tag<?>) t);
        return tags;
    }

    // PluginManager

    /** Every method marked @EventHandler with one event parameter joins the handler list of that event's class. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Paper, this does not throw when the plug-in is not enabled.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler h = m.getAnnotation(EventHandler.class);
                if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                handlers(m.getParameterTypes()[0]).register(new Handler(listener, plugin, m, h.priority(), h.ignoreCancelled()));
            }
        }
    }

    private static HandlerList handlers(Class<?> event) {
        for (Class<?> c = event; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(event.getName() + " has no static getHandlerList()");
    }

    @Override
    public void callEvent(Event event) {
        // Nothing checks the calling thread here; Paper throws when a synchronous event is called
        // off the main thread.
        for (Handler h : event.getHandlers().getRegisteredListeners()) h.call(event);
    }

    /** Runs onDisable, then drops the plug-in's tasks, listeners and services. */
    @Override
    public void disablePlugin(Plugin plugin) {
        // No PluginDisableEvent is fired here, unlike Paper.
        if (plugin instanceof JavaPlugin j) j.setEnabled(false);
        scheduler.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        services.values().removeIf(r -> r.getPlugin() == plugin);
    }

    // ServicesManager

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // One provider per service here, the latest replacing the last whatever its priority;
        // Paper keeps them all and returns the one of highest priority.
        services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }
}
