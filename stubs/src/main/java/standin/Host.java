// Stand-in of the Paper API: the host's part — builds the server, loads the plug-in through plugin.yml and plays lines as players.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.RayTraceResult;
import org.yaml.snakeyaml.Yaml;

public final class Host {
    /** What the plug-in's constructor reads while the host creates it. */
    public static final ThreadLocal<Loading> LOADING = new ThreadLocal<>();
    /** The most ticks one line may take before the host stops waiting. */
    private static final int MAX_TICKS = 20_000;
    private static final double REACH = 5;

    public record Loading(StandinServer server, Meta meta, File dataFolder) { }

    /** The plug-in's plugin.yml: name, version, main class, commands and permissions. */
    public record Meta(String name, String version, String main, Map<String, Map<?, ?>> commands,
            Map<String, Map<?, ?>> permissions) implements PluginMeta {
        @Override public String getVersion() { return version; }
    }

    private final StandinServer server;
    private final Meta meta;
    private final JavaPlugin plugin;
    private final StandinPlayer player;
    private final List<String> out = Collections.synchronizedList(new ArrayList<>());
    /** Threads that ran before the plug-in; any later one that is running means the plug-in is at work. */
    private final Set<Long> earlier = new HashSet<>();

    /**
     * A server whose world container is the folder, with the world "world" (seed 1), the plug-in of plugin.yml enabled
     * with its data folder in folder/plugins/name, and the op player "Tester" joined.
     */
    public static Host start(Path folder) { return new Host(folder.toFile()); }

    private Host(File folder) {
        server = new StandinServer(folder, this::print);
        Bukkit.setServer(server);
        server.createWorld(new WorldCreator("world").seed(1L));
        meta = meta();
        server.permissions.putAll(meta.permissions());
        for (Thread t : threads()) earlier.add(t.threadId());
        LOADING.set(new Loading(server, meta, new File(folder, "plugins/" + meta.name())));
        try {
            plugin = (JavaPlugin) Class.forName(meta.main()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the plug-in " + meta.main(), e);
        } finally {
            LOADING.remove();
        }
        plugin.setEnabled(true);
        player = join("Tester", true);
        settle();
    }

    private static Meta meta() {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("no plugin.yml on the classpath");
            Map<?, ?> y = new Yaml().load(in);
            return new Meta(String.valueOf(y.get("name")), String.valueOf(y.get("version")), String.valueOf(y.get("main")),
                    sections(y.get("commands")), sections(y.get("permissions")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, Map<?, ?>> sections(Object o) {
        Map<String, Map<?, ?>> out = new LinkedHashMap<>();
        if (o instanceof Map<?, ?> m) m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> s ? s : Map.of()));
        return out;
    }

    public StandinServer server() { return server; }
    public JavaPlugin plugin() { return plugin; }
    public StandinPlayer player() { return player; }
    public StandinWorld world() { return server.worlds.get("world"); }

    private void print(String line) {
        System.out.println(line);
        out.add(line);
    }

    /** A player joins at the spawn; op has every permission not set false, others the defaults of plugin.yml. */
    public StandinPlayer join(String name, boolean op) {
        StandinPlayer p = new StandinPlayer(server, name, op, server.players.isEmpty() ? "" : "[" + name + "] ");
        server.join(p);
        return p;
    }

    public void quit(StandinPlayer p) {
        server.callEvent(new PlayerQuitEvent(p));
        server.players.remove(p.getUniqueId());
        p.online = false;
        p.remove();
    }

    /** Runs one line as the first player, then waits for the plug-in; returns everything printed meanwhile. */
    public List<String> run(String line) { return run(player, line); }

    /** Runs one line as the first player without waiting, so the next line finds its work still running. */
    public void type(String line) { act(player, line); }

    public List<String> run(StandinPlayer p, String line) {
        int from = out.size();
        try {
            act(p, line.stripLeading());
        } catch (RuntimeException e) {
            print("error: " + e);
            e.printStackTrace();
        }
        settle();
        synchronized (out) {
            return new ArrayList<>(out.subList(from, out.size()));
        }
    }

    public void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /**
     * Ticks until, for ten ticks running (with a short sleep each, so work handed to another thread shows), nothing
     * happened, no task is due soon and no thread of the plug-in runs.
     */
    public void settle() {
        long start = System.nanoTime();
        for (int i = 0, quiet = 0; quiet < 10; i++) {
            if (i >= MAX_TICKS || System.nanoTime() - start > 120_000_000_000L) {
                print("(the plug-in is still busy after " + i + " ticks)");
                return;
            }
            boolean busy = busy();
            long before = server.activity.get();
            server.tick();
            quiet = busy || server.activity.get() != before || server.scheduler.pending() ? 0 : quiet + 1;
            if (busy || quiet > 0) {
                try {
                    Thread.sleep(busy ? 1 : 5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Writes every world's chunks to its region files, like save-all flush. */
    public void save() {
        try {
            for (StandinWorld w : server.worlds.values()) w.save();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Disables the plug-in. */
    public void stop() { server.disablePlugin(plugin); }

    /** Disables the plug-in and enables it again on the same data folder. */
    public void restart() { stop(); plugin.setEnabled(true); }

    /** A later thread is running, unless it waits for the network in a native poll (as an HTTP client's selector does). */
    private boolean busy() {
        for (Thread t : threads()) {
            if (t == Thread.currentThread() || earlier.contains(t.threadId()) || t.getState() != Thread.State.RUNNABLE) continue;
            StackTraceElement[] stack = t.getStackTrace();
            if (stack.length == 0 || !stack[0].isNativeMethod() || !stack[0].getMethodName().matches("wait|poll|accept")) return true;
        }
        return false;
    }

    private static Thread[] threads() {
        ThreadGroup g = Thread.currentThread().getThreadGroup();
        while (g.getParent() != null) g = g.getParent();
        Thread[] all = new Thread[g.activeCount() + 16];
        return Arrays.copyOf(all, g.enumerate(all, true));
    }

    /** One line: a /command, or a word of what a player does. */
    private void act(StandinPlayer p, String line) {
        if (line.isBlank() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            command(p, line.substring(1));
            return;
        }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "tp" -> p.teleport(new Location(p.world, d(w[1]), d(w[2]), d(w[3]), w.length > 5 ? (float) d(w[4]) : p.yaw,
                    w.length > 5 ? (float) d(w[5]) : p.pitch));
            case "look" -> p.teleport(new Location(p.world, p.x, p.y, p.z, (float) d(w[1]), (float) d(w[2])));
            case "hold" -> p.getInventory().setItemInMainHand(w.length < 2 ? null : new ItemStack(material(w[1])));
            case "left", "right" -> click(p, w[0].equals("left"), w);
            case "break" -> {
                Block b = block(p, w);
                BlockBreakEvent e = new BlockBreakEvent(p);
                server.callEvent(e);
                if (!e.isCancelled()) b.setType(Material.AIR, true);
            }
            case "place" -> place(p, w);
            case "block" -> {
                Block b = block(p, w);
                BlockData fake = p.shown(b.getX(), b.getY(), b.getZ());
                print(b.getBlockData().getAsString() + (fake == null ? "" : " (shown as " + fake.getAsString() + ")"));
            }
            case "setblock" -> block(p, w).setBlockData(Bukkit.createBlockData(w[4]), false);
            case "tab" -> print(String.join(" ", complete(p, line.substring(3).stripLeading())));
            case "wait" -> ticks(Integer.parseInt(w[1]));
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "as" -> act(server.player(w[1]), line.substring(2).stripLeading().substring(w[1].length()).stripLeading());
            case "quit" -> quit(server.player(w[1]));
            case "perm" -> p.permissions.put(w[1], w.length < 3 || Boolean.parseBoolean(w[2]));
            case "sneak" -> p.sneaking = Boolean.parseBoolean(w[1]);
            case "fly" -> p.allowFlight = p.flying = Boolean.parseBoolean(w[1]);
            case "save" -> save();
            case "restart" -> restart();
            case "spawn" -> StandinEntity.create(EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)))
                    .spawnAt(new Location(p.world, d(w[2]), d(w[3]), d(w[4])));
            case "inv" -> {
                ItemStack[] items = p.getInventory().getContents();
                for (int i = 0; i < items.length; i++) if (items[i] != null && !items[i].isEmpty()) print(i + ": " + Items.toNbt(items[i]));
            }
            default -> print("unknown word " + w[0] + "; the words are /command, tp, look, hold, left, right, break, place, block,"
                    + " setblock, tab, wait, join, as, quit, perm, sneak, fly, inv, save, spawn, restart");
        }
    }

    private static double d(String s) { return Double.parseDouble(s); }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("no material " + name);
        return m;
    }

    private static Block block(StandinPlayer p, String[] w) {
        return p.world.getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
    }

    /** A click on the given block, else on the block looked at within reach, else on the air. */
    private void click(StandinPlayer p, boolean left, String[] w) {
        Block b;
        if (w.length >= 4) {
            b = block(p, w);
        } else {
            RayTraceResult r = p.world.rayTraceBlocks(p.getEyeLocation(), p.getEyeLocation().getDirection(), REACH,
                    FluidCollisionMode.NEVER, true);
            b = r == null ? null : r.getHitBlock();
        }
        Action a = b == null ? (left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR)
                : left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK;
        ItemStack held = p.getInventory().getItemInMainHand();
        server.callEvent(new PlayerInteractEvent(p, a, held.isEmpty() ? null : held, b, EquipmentSlot.HAND));
    }

    /** Places the named material, or the held block, unless a listener cancels it. */
    private void place(StandinPlayer p, String[] w) {
        Block b = block(p, w);
        ItemStack item = w.length > 4 ? new ItemStack(material(w[4])) : p.getInventory().getItemInMainHand();
        if (item.isEmpty() || !item.getType().isBlock()) {
            print("nothing to place");
            return;
        }
        BlockPlaceEvent e = new BlockPlaceEvent(item, EquipmentSlot.HAND);
        server.callEvent(e);
        if (!e.isCancelled()) b.setType(item.getType(), true);
    }

    /** The command of that name or alias in plugin.yml, with its entry. */
    private Map.Entry<String, Map<?, ?>> entry(String label) {
        for (Map.Entry<String, Map<?, ?>> e : meta.commands().entrySet()) {
            Object aliases = e.getValue().get("aliases");
            List<?> names = aliases instanceof List<?> l ? l : aliases == null ? List.of() : List.of(aliases);
            if (e.getKey().equalsIgnoreCase(label) || names.stream().anyMatch(a -> String.valueOf(a).equalsIgnoreCase(label))) return e;
        }
        return null;
    }

    private boolean allowed(StandinPlayer p, Map.Entry<String, Map<?, ?>> e) {
        Object perm = e.getValue().get("permission");
        return perm == null || p.hasPermission(String.valueOf(perm));
    }

    private void command(StandinPlayer p, String text) {
        String[] parts = text.split(" ");
        Map.Entry<String, Map<?, ?>> e = entry(parts[0]);
        if (e == null) {
            print("Unknown command /" + parts[0]);
            return;
        }
        PluginCommand c = plugin.getCommand(e.getKey());
        if (!allowed(p, e)) {
            print("You may not use /" + parts[0]);
            return;
        }
        if (c.getExecutor() == null || !c.getExecutor().onCommand(p, c, parts[0], Arrays.copyOfRange(parts, 1, parts.length)))
            print(String.valueOf(e.getValue().get("usage")).replace("<command>", parts[0]));
    }

    private List<String> complete(StandinPlayer p, String text) {
        if (!text.startsWith("/")) return List.of();
        String[] parts = text.substring(1).split(" ", -1);
        Map.Entry<String, Map<?, ?>> e = entry(parts[0]);
        if (parts.length == 1 || e == null || !allowed(p, e)) return List.of();
        PluginCommand c = plugin.getCommand(e.getKey());
        if (c.getTabCompleter() == null) return List.of();
        List<String> list = c.getTabCompleter().onTabComplete(p, c, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return list == null ? List.of() : list;
    }
}
