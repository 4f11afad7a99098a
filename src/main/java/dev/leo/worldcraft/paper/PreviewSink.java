/*
 * Collects an edit's new blocks into a batch that flush sends to one player as fake block changes,
 * and records every position it shows. revert stops further sends and resends the world's current
 * blocks for those positions. flush can run many times; once revert has run, the sink sends
 * nothing more.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.edit.EditJob;

import io.papermc.paper.math.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/**
 * Sends an edit to a single player as multi‑block change packets (nothing changes in the world) —
 * the preview before committing. It keeps the positions shown so that, when the preview ends,
 * it can send the real blocks of those positions back.
 */
public final class PreviewSink implements EditJob.Sink {
    private final Player player;
    private final World world;
    private final PaperBlocks blocks;
    /**
     * Keyed by position, so a block changed twice between flushes is sent once, with its latest
     * data.
     */
    private final Map<Position, BlockData> batch = new HashMap<>();
    /**
     * Never deduplicated, so shown() counts every changed call, and revert may read one position
     * twice.
     */
    private final List<long[]> shown = new ArrayList<>();
    private boolean reverted;

    public PreviewSink(Player player, World world, PaperBlocks blocks) {
        this.player = player;
        this.world = world;
        this.blocks = blocks;
    }

    @Override public void changed(int x, int y, int z, int before, int after, byte[] tb, byte[] ta) {
        batch.put(Position.block(x, y, z), blocks.data(after));
        shown.add(new long[] {x, y, z});
    }

    @Override public void flush() {
        if (batch.isEmpty() || reverted) return;
        // Sends a copy, so clearing batch below cannot empty the map handed over. If the player
        // left or changed world, the batch is dropped but its positions stay in shown.
        if (player.isOnline() && player.getWorld().equals(world)) player.sendMultiBlockChange(new HashMap<>(batch));
        batch.clear();
    }

    /** Number of positions shown so far. */
    public int shown() { return shown.size(); }

    /** Puts the real (current) blocks back in the positions already shown. Idempotent. */
    public void revert() {
        if (reverted) return;
        reverted = true;
        batch.clear();
        if (!player.isOnline() || !player.getWorld().equals(world)) return;
        var real = new HashMap<Position, BlockData>();
        for (long[] p : shown) {
            int x = (int) p[0], y = (int) p[1], z = (int) p[2];
            real.put(Position.block(x, y, z), world.getBlockData(x, y, z));
            // Sends in slices of 4096: 10000 recorded positions go out as 4096, then 4096, then
            // 1808 in the final send below.
            if (real.size() >= 4096) { player.sendMultiBlockChange(real); real = new HashMap<>(); }
        }
        if (!real.isEmpty()) player.sendMultiBlockChange(real);
        shown.clear();
    }
}
