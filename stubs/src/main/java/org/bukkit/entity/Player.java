// Stand-in of the Paper API: a player.
package org.bukkit.entity;

import java.util.Map;

import io.papermc.paper.math.Position;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/**
 * Skips HumanEntity and OfflinePlayer, which Paper's Player extends, and declares few of its
 * methods.
 */
public interface Player extends LivingEntity, CommandSender {
    boolean isOnline();
    Location getEyeLocation();
    PlayerInventory getInventory();
    boolean isSneaking();
    boolean isFlying();
    void setFlying(boolean value);
    boolean getAllowFlight();
    void sendMultiBlockChange(Map<? extends Position, BlockData> blockChanges);
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data);
}
