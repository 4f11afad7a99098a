/*
 * The selection wand: an item marked by a key in its persistent data, whose main-hand left and right
 * clicks on a block set selection point 1 and 2 through WorldcraftCommand.setCorner. Block breaking
 * is blocked while the wand is in the main hand. A repeating task, started and stopped by
 * startOutline() and stop(), shows each player the outline of their own selection in particles:
 * the 12 edges of a box, or sub-sampled wall blocks of any other shape.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.config.Settings;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Region;
import dev.leo.worldcraft.region.Shape;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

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
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * The selection wand and the selection outline. What a click selects is decided by the session's
 * selector in {@link dev.leo.worldcraft.command.WorldcraftCommand#setCorner}.
 */
public final class Wand implements Listener {

    private final Worldcraft plugin;
    /** PDC key that marks an item as the wand. */
    private final NamespacedKey key;
    /** Outline points per selection; a selector keeps its Region until it changes, so this holds. */
    private final Map<Region, List<double[]>> points = new WeakHashMap<>();
    /** The outline task; null while no task runs. */
    private BukkitTask outline;

    public Wand(Worldcraft plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "wand");
    }

    // ===== the item =====

    /** A new wand of the configured material (a golden axe if that is not an item). */
    public ItemStack create() {
        Material m = Material.matchMaterial(plugin.config().settings().wandItem());
        if (m == null || !m.isItem() || m.isAir()) m = Material.GOLDEN_AXE;
        ItemStack it = new ItemStack(m);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(Component.text("Selection wand", NamedTextColor.GOLD)
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(Component.text("Left click: corner 1 · right click: corner 2", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false)));
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, "wand");
        // getItemMeta returns a copy, so the changes only reach the item once the meta is set back.
        it.setItemMeta(meta);
        return it;
    }

    /** Whether the item is a wand: only the marker counts, not the material. */
    public boolean isWand(ItemStack it) {
        if (it == null || it.isEmpty() || !it.hasItemMeta()) return false;
        return it.getItemMeta().getPersistentDataContainer().has(key);
    }

    // ===== the hand =====

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent e) {
        // Off-hand events are ignored so each click is handled once; PHYSICAL is not a click.
        if (e.getHand() != EquipmentSlot.HAND || e.getAction() == Action.PHYSICAL || !isWand(e.getItem())) return;
        // Cancelled before the permission check, so the wand never breaks or uses a block.
        e.setCancelled(true);
        Player p = e.getPlayer();
        Block b = e.getClickedBlock();
        if (!p.hasPermission("worldcraft.use") || b == null) return;
        // Clicks in the air select nothing.
        int which = e.getAction() == Action.LEFT_CLICK_BLOCK ? 1 : e.getAction() == Action.RIGHT_CLICK_BLOCK ? 2 : 0;
        if (which != 0) plugin.command().setCorner(p, p.getUniqueId(), which, b.getWorld(), b.getX(), b.getY(), b.getZ());
    }

    /** With the wand in the main hand no block is broken (creative mode). */
    @EventHandler(priority = EventPriority.LOW)
    public void onBreak(BlockBreakEvent e) {
        if (isWand(e.getPlayer().getInventory().getItemInMainHand())) e.setCancelled(true);
    }

    // ===== the outline =====

    public void startOutline() {
        // Stopping first means a reload never leaves two tasks running; the cached points may be
        // for another max_particles.
        stop();
        points.clear();
        Settings s = plugin.config().settings();
        if (!s.showSelection()) return;
        outline = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::draw, s.showEveryTicks(), s.showEveryTicks());
    }

    public void stop() {
        if (outline != null) outline.cancel();
        outline = null;
    }

    private static final Particle.DustOptions EDGE =
            new Particle.DustOptions(Color.fromRGB(255, 170, 40), 1f);

    /** Shows each player with a shown selection in their world its outline, seen only by them. */
    private void draw() {
        int max = plugin.config().settings().maxParticles();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (!p.hasPermission("worldcraft.use")) continue;
            Session ses = plugin.edits().session(p.getUniqueId());
            Region r = ses.region();
            if (!ses.show() || r == null || !p.getWorld().getName().equals(ses.world())) continue;
            for (double[] at : points.computeIfAbsent(r, k -> outline(k, max)))
                p.spawnParticle(Particle.DUST, at[0], at[1], at[2], 1, 0, 0, 0, 0, EDGE);
        }
    }

    /** At most {@code max} points: along the 12 edges of a box, else every n-th wall block. */
    private static List<double[]> outline(Region r, int max) {
        List<double[]> out = new ArrayList<>();
        if (r instanceof Box b) {
            double[] lo = {b.minX(), b.minY(), b.minZ()}, hi = {b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1};
            // Each edge gets its start point plus one per step, so 12 + length / step stays within max.
            double step = Math.max(1, 4.0 * (b.width() + b.height() + b.depth()) / Math.max(1, max - 12));
            for (int axis = 0; axis < 3; axis++)
                for (int corner = 0; corner < 4; corner++)
                    for (double t = 0; t <= hi[axis] - lo[axis]; t += step) {
                        double[] at = new double[3];
                        int u = (axis + 1) % 3, v = (axis + 2) % 3;
                        at[axis] = lo[axis] + t;
                        at[u] = (corner & 1) == 0 ? lo[u] : hi[u];
                        at[v] = (corner & 2) == 0 ? lo[v] : hi[v];
                        out.add(at);
                    }
            return out;
        }
        long every = Math.max(1, (r.count(Shape.WALLS) + max - 1) / max), i = 0;
        Box b = r.bounds();
        for (int x = b.minX(); x <= b.maxX(); x++)
            for (int z = b.minZ(); z <= b.maxZ(); z++)
                for (int y : r.ys(x, z, Shape.WALLS))
                    if (i++ % every == 0) out.add(new double[]{x + 0.5, y + 0.5, z + 0.5});
        return out;
    }
}
