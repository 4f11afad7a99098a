/*
 * Routes main-hand clicks, block breaks and block placements that involve tool items or an active
 * superpickaxe to ToolActions, cancelling the vanilla effect first. A tool is any item whose
 * persistent data container holds an encoded ToolSpec under the tool key. bind and write put that
 * spec on an item along with a generated name and lore, and unbind takes it off again together
 * with any brush settings. Superpickaxe state per player lives in a map keyed by UUID, which
 * onQuit clears together with the actions' own per-player state. start and stop control a
 * repeating task that draws a particle ring where each tool-holding player looks.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.tool.ToolKind;
import dev.leo.worldcraft.tool.ToolSpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;

/**
 * The live behaviour of custom tools and the superpickaxe: the entry point of the click, particle
 * markers, bind and unbind, the superpickaxe state — and the cleanup that runs on quit.
 *
 * <p>The actions themselves are in {@link ToolActions}. A tool item carries an encoded line in its
 * persistent data container plus a readable name and lore.</p>
 */
public final class Tools implements Listener {
    /** Permission for the superpickaxe. */
    public static final String SUPERPICKAXE = "worldcraft.superpickaxe";

    /**
     * Used as both the initial delay and the period of the marker task, so rings are redrawn every
     * 4 ticks.
     */
    private static final int EVERY_TICKS = 4;
    /** Hard cap of particles per ring, independent of the configuration. */
    private static final int MAX_PARTICLES = 64;

    private final Worldcraft plugin;
    /** PDC key for the tool line. */
    private final NamespacedKey key;
    /** PDC key recording which fields the plugin itself wrote, so no manual change is overwritten. */
    private final NamespacedKey added;
    /**
     * Created once here and handed to other code through actions().
     */
    private final ToolActions actions;
    /** UUID to SuperPick. */
    private final Map<UUID, ToolActions.SuperPick> superpicks = new HashMap<>();
    /** particle marker task, null = stopped. */
    private BukkitTask outline;

    /**
     * @param plugin plugin core, also creates the PDC keys
     */
    public Tools(Worldcraft plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "tool");
        this.added = new NamespacedKey(plugin, "tool_added");
        this.actions = new ToolActions(plugin);
    }

    /**
     * The tool actions.
     *
     * @return tool actions
     */
    public ToolActions actions() { return actions; }

    /**
     * The tool spec of an item.
     *
     * @param it item in hand
     * @return tool spec, {@code null} for an empty item or one without meta
     */
    public ToolSpec spec(ItemStack it) {
        // Items without meta are ruled out before the container lookup; the stored string is
        // decoded against the configured tool caps.
        if (it == null || it.isEmpty() || !it.hasItemMeta()) return null;
        String s = it.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
        return ToolSpec.decode(s, plugin.config().tools().caps());
    }

    /** The outcome of binding an item. */
    public enum Bound { GIVEN, UPDATED, BOUND, WAND }

    /**
     * Binds a tool to the item in the main hand, or gives a new item if the hand is empty.
     *
     * @param p player
     * @param s target function
     * @return result for the message to the player
     */
    public Bound bind(Player p, ToolSpec s) {
        ItemStack held = p.getInventory().getItemInMainHand();
        // the plugin's own wand is never taken over as a tool
        if (plugin.wand().isWand(held)) return Bound.WAND;
        // With an empty hand a new item is created and put in the hand, so nothing the player held
        // is overwritten.
        if (held.isEmpty()) {
            // the navwand is a compass by default, every other tool a blaze rod; a configured type only
            // applies if it is a real item
            String id = s.kind() == ToolKind.NAVWAND ? plugin.config().tools().navwandItem() : plugin.config().tools().item();
            Material m = Material.matchMaterial(id);
            // Material.matchMaterial gives null for an unknown id, and non-item or air materials
            // are also rejected; e.g. an unknown configured id turns a non-navwand tool into a
            // blaze rod.
            if (m == null || !m.isItem() || m.isAir()) m = s.kind() == ToolKind.NAVWAND ? Material.COMPASS : Material.BLAZE_ROD;
            ItemStack it = new ItemStack(m);
            write(it, s);
            p.getInventory().setItemInMainHand(it);
            return Bound.GIVEN;
        }
        // The result is UPDATED when the item already carried a tool or brush, otherwise BOUND.
        boolean was = spec(held) != null;
        // this binding wins: older brush settings on the item are cleared
        if (plugin.brush().settings(held) != null) {
            plugin.brush().clear(held);
            was = true;
        }
        write(held, s);
        return was ? Bound.UPDATED : Bound.BOUND;
    }

    /**
     * Writes a tool line to an item — other plugins keep their keys untouched.
     *
     * <p>The readable name and lore are only written where the item does not carry its own or where the
     * plugin itself wrote them earlier ({@link #added}) — a renamed tool keeps its words.</p>
     *
     * @param it item
     * @param s target function
     */
    public void write(ItemStack it, ToolSpec s) {
        ItemMeta meta = it.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // The marker holds a comma string such as "name,lore", "name," or ","; the empty default
        // means the plugin has written nothing to this item yet.
        String mine = pdc.getOrDefault(added, PersistentDataType.STRING, "");
        // The name is rewritten only if the plugin wrote it before or the item has none, so a name
        // the player gave the item is kept.
        boolean ourName = mine.contains("name") || !meta.hasDisplayName();
        boolean ourLore = mine.contains("lore") || !meta.hasLore();
        String what = s.kind().brush ? "Brush" : "Tool";
        if (ourName) meta.displayName(Component.text(what + ": " + s.describe(), NamedTextColor.AQUA)
                .decoration(TextDecoration.ITALIC, false));
        if (ourLore) meta.lore(lore(s).stream()
                .map(l -> Component.text(l, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false)).toList());
        // Both the spec and the ownership marker are refreshed on every write, so a later unbind
        // knows exactly which fields to reset.
        pdc.set(key, PersistentDataType.STRING, s.encode());
        pdc.set(added, PersistentDataType.STRING, (ourName ? "name" : "") + "," + (ourLore ? "lore" : ""));
        // getItemMeta returns a copy, so none of the edits above take effect until the meta is set
        // back.
        it.setItemMeta(meta);
    }

    /**
     * The two lore lines of the item.
     *
     * @param toolSpec target function
     * @return lore lines
     */
    private static List<String> lore(ToolSpec toolSpec) {
        String first = switch (toolSpec.kind()) {
            case TREE -> "Right click: a tree on the block you look at";
            // Only LRBUILD puts spec values into the lore: its left and right texts.
            case LRBUILD -> "Left click: " + toolSpec.text("left") + " · right click: " + toolSpec.text("right");
            case CYCLER -> "Right click: next value · left click: next property";
            case REPL -> "Right click: place · left click: pick a block";
            case NAVWAND -> "Left click: jump to · right click: through walls";
            case FARWAND -> "Left click: corner 1 · right click: corner 2";
            case INFO -> "Click: what is this block";
            default -> "Right click: use it where you look";
        };
        return List.of(first, "/wc " + (toolSpec.kind().brush ? "brush" : "tool") + " none: back to a normal item");
    }

    /**
     * Takes a tool from the item — the readable name and lore only where the plugin itself wrote them.
     *
     * @param it item, may be empty
     * @return {@code true} if anything was removed
     */
    public boolean unbind(ItemStack it) {
        if (it == null || it.isEmpty() || !it.hasItemMeta()) return false;
        // a brush lives in the item just like a tool — unbinding takes it as well
        boolean any = false;
        // The brush is cleared through its own code first, and the meta is fetched only
        // afterwards, so it reflects the item as clear left it.
        if (plugin.brush().settings(it) != null) {
            plugin.brush().clear(it);
            any = true;
        }
        ItemMeta meta = it.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (pdc.has(key)) {
            String mine = pdc.getOrDefault(added, PersistentDataType.STRING, "");
            // Only the fields marked as the plugin's own are reset; a name the player gave
            // survives unbind.
            if (mine.contains("name")) meta.displayName(null);
            if (mine.contains("lore")) meta.lore(null);
            pdc.remove(key);
            pdc.remove(added);
            it.setItemMeta(meta);
            any = true;
        }
        return any;
    }

    /**
     * State of superpickaxe of a player, null when none is set.
     *
     * @param id player UUID
     * @return state of superpickaxe or {@code null}
     */
    public ToolActions.SuperPick superpick(UUID id) { return superpicks.get(id); }

    /**
     * Sets the state of superpickaxe of a player.
     *
     * @param id player UUID
     * @param sp state, or {@code null} to reset
     */
    public void superpick(UUID id, ToolActions.SuperPick sp) {
        // A null state is stored as a null value, which superpickActive treats the same as no
        // state.
        superpicks.put(id, sp);
    }

    private static boolean pickaxe(ItemStack it) {
        // Matches any material whose name ends in _PICKAXE, e.g. DIAMOND_PICKAXE or
        // WOODEN_PICKAXE.
        return it != null && it.getType().name().endsWith("_PICKAXE");
    }

    /**
     * Whether the superpickaxe acts on the current hand item — only when it is on, the item is a
     * pickaxe and the item is not a tool.
     *
     * @param p player
     * @param it current hand item
     * @return {@code true} if the superpickaxe acts
     */
    private boolean superpickActive(Player p, ItemStack it) {
        ToolActions.SuperPick sp = superpicks.get(p.getUniqueId());
        // A tool bound to a pickaxe takes precedence: the spec(it) == null check keeps the
        // superpickaxe from acting on it.
        return sp != null && sp.on() && pickaxe(it) && spec(it) == null;
    }

    /**
     * Interception of every main hand click — a tool click is cancelled before the permission check,
     * so the item's own use never happens.
     *
     * <p>The superpickaxe is only checked when the hand item is not a tool.</p>
     *
     * @param e interaction event
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent e) {
        // Off-hand events are ignored so each click is handled once; PHYSICAL actions such as
        // stepping on a pressure plate are not clicks.
        if (e.getHand() != EquipmentSlot.HAND || e.getAction() == Action.PHYSICAL) return;
        Player p = e.getPlayer();
        ItemStack it = e.getItem();
        // it is null for an empty hand, and spec then returns null.
        ToolSpec s = spec(it);
        boolean right = e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK;
        if (s == null) {
            // The superpickaxe reacts only to left clicks on a block.
            if (e.getAction() == Action.LEFT_CLICK_BLOCK && superpickActive(p, it) && e.getClickedBlock() != null) {
                // The click is cancelled even when the player lacks the superpickaxe permission,
                // so the normal left click does not go through either.
                e.setCancelled(true);
                if (!p.hasPermission(SUPERPICKAXE)) return;
                actions.superpickaxe(p, e.getClickedBlock(), superpicks.get(p.getUniqueId()));
            }
            return;
        }
        // Cancelling before the permission check means a player without worldcraft.use also gets
        // no vanilla use of the item, e.g. placing a block-type tool.
        e.setCancelled(true);
        if (!p.hasPermission("worldcraft.use")) return;
        // Brushes act only on right clicks; their left clicks are cancelled and do nothing.
        if (s.kind().brush) {
            if (right) actions.brush(p, s);
        } else {
            actions.tool(p, it, s, right);
        }
    }

    /**
     * Block breaks with a tool or an active superpickaxe are cancelled — the click was already handled.
     *
     * @param e block break event
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onBreak(BlockBreakEvent e) {
        ItemStack it = e.getPlayer().getInventory().getItemInMainHand();
        // This matches onInteract: the break is cancelled because the left click was already
        // handled there or blocked.
        if (spec(it) != null || superpickActive(e.getPlayer(), it)) e.setCancelled(true);
    }

    /**
     * Placing a tool item from the main hand is cancelled, otherwise the tool item itself would be
     * placed as a block.
     *
     * @param e block place event
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onPlace(BlockPlaceEvent e) {
        if (e.getHand() == EquipmentSlot.HAND && spec(e.getItemInHand()) != null) e.setCancelled(true);
    }

    /**
     * A player who leaves leaves behind no state of theirs.
     *
     * @param e quit event
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        superpicks.remove(e.getPlayer().getUniqueId());
        // ToolActions drops its own per-player state as well, so nothing is kept for a player who
        // left.
        actions.forget(e.getPlayer().getUniqueId());
        plugin.edits().quit(e.getPlayer());
    }

    /** Starts the particle marker. */
    public void start() {
        // Stopping first means calling start twice never leaves two timers running; if markers are
        // turned off in the config, the task stays stopped.
        stop();
        if (!plugin.config().tools().show()) return;
        outline = plugin.getServer().getScheduler().runTaskTimer(plugin, this::draw, EVERY_TICKS, EVERY_TICKS);
    }

    /** Stops the particle marker. */
    public void stop() {
        if (outline != null) outline.cancel();
        outline = null;
    }

    /** Dust colour of the marker ring, made once. */
    private static final Particle.DustOptions RING = new Particle.DustOptions(Color.fromRGB(110, 190, 255), 1f);

    /** One marker ring per player holding a tool with a radius, capped so a big radius stays cheap. */
    private void draw() {
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            ToolSpec s = spec(p.getInventory().getItemInMainHand());
            // Only tools whose kind has a radius get a ring, and only for players allowed to use
            // tools.
            if (s == null || !s.kind().hasRadius() || !p.hasPermission("worldcraft.use")) continue;
            RayTraceResult hit = Terrain.look(p, plugin.config().tools().range());
            if (hit == null || hit.getHitBlock() == null) continue;
            Block center = hit.getHitBlock();
            int radius = s.radius();
            // The count is 8 particles per block of radius, at least 12 and at most 64: radius 1
            // gives 12, radius 5 gives 40, and radius 10 gives 64.
            int count = Math.min(MAX_PARTICLES, Math.max(12, radius * 8));
            for (int i = 0; i < count; i++) {
                // The points are spaced evenly on a circle around the block's centre, at radius +
                // 0.5 so the ring runs along the outer edge of the last block, and 1.1 above the
                // block's base, just over its top face.
                double angle = 2 * Math.PI * i / count;
                double x = center.getX() + 0.5 + Math.cos(angle) * (radius + 0.5);
                double z = center.getZ() + 0.5 + Math.sin(angle) * (radius + 0.5);
                // The particle is spawned through the player, so each ring is visible only to the
                // player holding the tool.
                p.spawnParticle(Particle.DUST, x, center.getY() + 1.1, z, 1, 0, 0, 0, 0, RING);
            }
        }
    }

}
