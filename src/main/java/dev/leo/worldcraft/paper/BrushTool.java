/*
 * Turns an ordinary item into a terrain brush by storing its settings as a string in the item's
 * persistent data. Every handler reads the settings back from the item in the main hand. A right
 * click applies a stroke and a left click moves to the next mode, rewriting the item. Block
 * breaking is blocked while the brush is in the main hand. A repeating task, started and stopped
 * by start() and stop(), draws a particle ring over the block each brush holder is looking at.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.terrain.BrushSettings;

import java.util.List;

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
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;

/**
 * El pincel de terreno: un objeto de verdad que vive en el inventario. Todo su
 * estado está en los datos PERSISTENTES del ítem ({@code worldcraft:brush},
 * una línea con sus ajustes): no hay tabla en memoria que perder ni que
 * limpiar.
 * <p>
 * El click derecho aplica el pincel con {@link Terrain#stroke} y el izquierdo
 * pasa al modo siguiente. Con el pincel en la mano principal no se rompen
 * bloques.
 */
public final class BrushTool implements Listener {

    /** Cada cuánto se dibuja el aro (4 ticks = 5 veces por segundo). */
    private static final int EVERY_TICKS = 4;
    /** Tope de partículas por aro y jugador, para no llenar la pantalla. */
    private static final int MAX_PARTICLES = 64;

    /**
     * Used for config, messages, terrain and the scheduler.
     */
    private final Worldcraft plugin;
    /**
     * This key marks an item as a brush; its absence is what settings() uses to return null.
     */
    private final NamespacedKey key;
    /**
     * The handle of the ring task; null while no task runs.
     */
    private BukkitTask outline;

    public BrushTool(Worldcraft plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "brush");
    }

    // ===== el ítem =====

    /** Un pincel nuevo con esos ajustes, del material de config.yml (pala de
     *  oro si ese no sirve). */
    public ItemStack create(BrushSettings b) {
        Material m = Material.matchMaterial(plugin.config().terrain().brushItem());
        // Falls back when the configured name is unknown, is not an item, or is air.
        if (m == null || !m.isItem() || m.isAir()) m = Material.GOLDEN_SHOVEL;
        ItemStack it = new ItemStack(m);
        write(it, b);
        return it;
    }

    /** Escribe datos y apariencia en el ítem; también se usa al cambiar de
     *  modo con el click izquierdo. */
    public void write(ItemStack it, BrushSettings b) {
        ItemMeta meta = it.getItemMeta();
        // The name shows describe(), so it follows every mode change made through write().
        meta.displayName(Component.text("Terrain brush: " + b.describe(), NamedTextColor.GOLD)
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(
                Component.text("Right click: use it where you look", NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false),
                Component.text("Left click: next mode", NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false),
                Component.text("/wc brush <mode> <radius> <strength> to change it", NamedTextColor.DARK_GRAY)
                        .decoration(TextDecoration.ITALIC, false)));
        // Only this string carries the settings; the name and lore are just for display.
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, b.encode());
        // Bukkit's getItemMeta returns a copy, so the changes only reach the item once the meta is
        // set back.
        it.setItemMeta(meta);
    }

    /** Quita el pincel de un ítem: sus datos, su nombre y su descripción. */
    public void clear(ItemStack it) {
        ItemMeta meta = it.getItemMeta();
        // Once the key is removed, settings() returns null and the handlers ignore the item.
        meta.getPersistentDataContainer().remove(key);
        // Null name and lore bring back the material's default look.
        meta.displayName(null);
        meta.lore(null);
        it.setItemMeta(meta);
    }

    /** Los datos del pincel del ítem—null si no es un pincel nuestro. */
    public BrushSettings settings(ItemStack it) {
        // Null, empty and meta-less stacks are never brushes.
        if (it == null || it.isEmpty() || !it.hasItemMeta()) return null;
        String s = it.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
        return s == null ? null : BrushSettings.decode(s);
    }

    // ===== la mano =====

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent e) {
        // The interaction fires separately for the off hand; ignoring that event stops one click
        // from acting twice.
        if (e.getHand() != EquipmentSlot.HAND) return;  // solo la mano principal
        BrushSettings b = settings(e.getItem());
        if (b == null) return;
        // Cancelled before the permission check, so even a player without permission cannot use or
        // place blocks with a brush.
        e.setCancelled(true);  // el pincel no usa ni pone bloques
        Player p = e.getPlayer();
        // Without permission, nothing happens and no message is sent.
        if (!p.hasPermission("worldcraft.use")) return;
        switch (e.getAction()) {
            case RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK -> plugin.terrain().stroke(p, b);
            case LEFT_CLICK_AIR, LEFT_CLICK_BLOCK -> {
                BrushSettings next = b.withMode(b.mode().next());
                // The new mode is written back onto the clicked item, so it lasts as part of the
                // item itself.
                write(e.getItem(), next);
                p.sendActionBar(plugin.messages().get("brush-mode", "brush", next.describe()));
            }
            // Physical actions do nothing, but the event stays cancelled.
            default -> {}
        }
    }

    /** Con el pincel en la mano principal no se rompen bloques. */
    @EventHandler(priority = EventPriority.LOW)
    public void onBreak(BlockBreakEvent e) {
        // Only the main hand counts; a brush in the off hand does not stop breaking.
        if (settings(e.getPlayer().getInventory().getItemInMainHand()) != null)
            e.setCancelled(true);
    }

    // ===== el aro =====

    public void start() {
        // Cancels any running timer first, so calling start again never leaves two rings drawing.
        stop();
        if (!plugin.config().terrain().brushShow()) return;  // apagado: ni tarea
        // The first run and every later run are EVERY_TICKS apart.
        outline = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::draw, EVERY_TICKS, EVERY_TICKS);
    }

    public void stop() {
        if (outline != null) outline.cancel();
        outline = null;
    }

    private static final Particle.DustOptions RING =
            new Particle.DustOptions(Color.fromRGB(120, 255, 140), 1f);

    /** Dibuja a cada jugador con el pincel un aro de partículas, visible solo
     *  para él, sobre el bloque que mira. Sin bloque a la vista, nada. */
    private void draw() {
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            BrushSettings b = settings(p.getInventory().getItemInMainHand());
            if (b == null || !p.hasPermission("worldcraft.use")) continue;
            RayTraceResult hit = Terrain.look(p, plugin.config().terrain().brushRange());
            if (hit == null || hit.getHitBlock() == null) continue;
            Block c = hit.getHitBlock();
            // The ring never goes past the configured maximum radius, whatever radius the item
            // stores.
            int r = Math.min(b.radius(), plugin.config().terrain().brushMaxRadius());
            // Radius 1 gives 8, raised to 12; radius 5 gives 40; radius 10 gives 80, capped at 64.
            int n = Math.min(MAX_PARTICLES, Math.max(12, r * 8));
            for (int i = 0; i < n; i++) {
                double a = 2 * Math.PI * i / n;
                // The ring is centred on the block's middle with radius r + 0.5, so it runs around
                // the outer edge of blocks r away.
                double x = c.getX() + 0.5 + Math.cos(a) * (r + 0.5);
                double z = c.getZ() + 0.5 + Math.sin(a) * (r + 0.5);
                // Spawned through the player, not the world, so only that player sees it, 1.1
                // blocks above the hit block's base.
                p.spawnParticle(Particle.DUST, x, c.getY() + 1.1, z, 1, 0, 0, 0, 0, RING);
            }
        }
    }
}
