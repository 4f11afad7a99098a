/*
 * Exposes a Bukkit world as an edit target. get() and set() convert between world blocks and
 * PaperBlocks state ids. tile() and restoreTile() pack tile contents into byte arrays whose first
 * byte names the format: container items, a loot table key ('L'), or sign sides. order is the
 * planned sequence of chunks, and each ready() call prefetches the next PREFETCH chunks so they
 * load while the current one is written. A chunk holds a plugin ticket from the time it is ready
 * until release() or close(); after close() no loads start and loads still in flight take no
 * ticket.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.edit.EditWorld;
import dev.leo.worldcraft.region.ChunkOrder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** A Paper world as an edit target, holding the chunks it edits with plugin tickets. */
public final class PaperWorld implements EditWorld {
	private static final int PREFETCH = 6; // chunks prepared ahead of the one being written
	/** Tile format markers. */
	private static final byte CONTAINER = 67, SIGN = 83;
	private final Plugin plugin;
	private final World world;
	private final PaperBlocks blocks;
	private final long[] order;
	/**
	 * Maps each chunk key to its first index in order; putIfAbsent keeps the earliest index when a
	 * key appears twice.
	 */
	private final Map<Long, Integer> position = new HashMap<>();
	private final Set<Long> held = new HashSet<>(); // chunks holding a plugin ticket
	private final Set<Long> loading = new HashSet<>(); // asynchronous loads still in flight
	private boolean closed;

	public PaperWorld(Plugin plugin, World world, PaperBlocks blocks, long[] order) {
		this.plugin = plugin;
		this.world = world;
		this.blocks = blocks;
		this.order = order;
		for (int i = 0; i < order.length; i++) position.putIfAbsent(order[i], i);
	}

	public World bukkit() {
		return world;
	}

	@Override
	public String name() {
		return world.getName();
	}

	@Override
	public int minY() {
		return world.getMinHeight();
	}

	@Override
	public int maxY() {
		// getMaxHeight() is exclusive, so subtract one for the top usable y.
		return world.getMaxHeight() - 1;
	}

	@Override
	public int get(int x, int y, int z) {
		return blocks.id(world.getBlockData(x, y, z));
	}

	@Override
	public void set(int x, int y, int z, int state) {
		// The false argument applies no physics, so neighbouring blocks do not react while the
		// edit is in progress.
		world.getBlockAt(x, y, z).setBlockData(blocks.data(state), false);
	}

	@Override
	public byte[] tile(int x, int y, int z) {
		Block b = world.getBlockAt(x, y, z);
		if (!blocks.hasTile(blocks.id(b.getBlockData()))) return null; // a cached check: no block state made
		// getState(false) skips the snapshot copy, since the state is only read here.
		BlockState st = b.getState(false);
		try {
			if (st instanceof Container c) {
				ItemStack[] items = st instanceof org.bukkit.block.Chest ch
						? ch.getBlockInventory().getContents() : c.getInventory().getContents();
				boolean any = false;
				for (ItemStack i : items) if (i != null && !i.isEmpty()) any = true;
				// An empty container with a loot table saves only the table key under 'L', so a
				// restore re-attaches the table instead of items. An empty container without a
				// table saves nothing.
				if (!any) {
					if (st instanceof org.bukkit.loot.Lootable l && l.getLootTable() != null) {
						byte[] k = l.getLootTable().getKey().toString()
								.getBytes(java.nio.charset.StandardCharsets.UTF_8);
						byte[] out = new byte[k.length + 1];
						out[0] = Structures.LOOT;
						System.arraycopy(k, 0, out, 1, k.length);
						return out;
					}
					return null;
				}
				byte[] raw = ItemStack.serializeItemsAsBytes(items);
				byte[] out = new byte[raw.length + 1];
				out[0] = CONTAINER;
				System.arraycopy(raw, 0, out, 1, raw.length);
				return out;
			}
			if (st instanceof Sign s) { // per side: four lines as JSON and the glow flag; then the wax flag
				java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
				java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
				out.writeByte(SIGN);
				boolean any = false;
				for (org.bukkit.block.sign.Side side : org.bukkit.block.sign.Side.values()) {
					org.bukkit.block.sign.SignSide ss = s.getSide(side);
					for (int i = 0; i < 4; i++) {
						net.kyori.adventure.text.Component line = ss.line(i);
						// Only non-empty lines set any. A sign with all lines empty returns null
						// even when it glows or is waxed.
						if (!net.kyori.adventure.text.Component.empty().equals(line)) any = true;
						// writeUTF throws an IOException for text longer than 65535 encoded bytes;
						// the catch below logs it and saves nothing for that sign.
						out.writeUTF(net.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson()
								.serialize(line));
					}
					out.writeBoolean(ss.isGlowingText());
				}
				out.writeBoolean(s.isWaxed());
				return any ? bytes.toByteArray() : null;
			}
			return null;
		} catch (java.io.IOException | RuntimeException e) {
			// One unreadable tile must not abort the operation; it loses its contents.
			plugin.getLogger().warning("Could not save the contents of the block at "
					+ x + " " + y + " " + z + ": " + e);
			return null;
		}
	}

	@Override
	public void restoreTile(int x, int y, int z, byte[] data) {
		// Null or empty data means nothing was saved for this block.
		if (data == null || data.length == 0) return;
		// This is a snapshot. Changes reach the world only through update(true, false), which
		// forces the write without physics.
		BlockState st = world.getBlockAt(x, y, z).getState();
		try {
			if (data[0] == CONTAINER && st instanceof Container c) {
				byte[] raw = new byte[data.length - 1];
				System.arraycopy(data, 1, raw, 0, raw.length);
				ItemStack[] items = ItemStack.deserializeItemsFromBytes(raw);
				// Keep what fits, drop the rest; write through the snapshot inventory.
				ItemStack[] fit = new ItemStack[c.getSnapshotInventory().getSize()];
				// Example: 54 saved items going into a 27-slot chest keeps the first 27.
				System.arraycopy(items, 0, fit, 0, Math.min(items.length, fit.length));
				c.getSnapshotInventory().setContents(fit);
				st.update(true, false);
			} else if (data[0] == SIGN && st instanceof org.bukkit.block.Sign s) {
				java.io.DataInputStream in = new java.io.DataInputStream(
						new java.io.ByteArrayInputStream(data, 1, data.length - 1));
				for (org.bukkit.block.sign.Side side : org.bukkit.block.sign.Side.values()) {
					org.bukkit.block.sign.SignSide ss = s.getSide(side);
					for (int i = 0; i < 4; i++) ss.line(i, net.kyori.adventure.text.serializer.gson.GsonComponentSerializer
							.gson().deserialize(in.readUTF()));
					ss.setGlowingText(in.readBoolean());
				}
				s.setWaxed(in.readBoolean());
				st.update(true, false);
			} else if (data[0] == Structures.LOOT && st instanceof org.bukkit.loot.Lootable l) {
				String key = new String(data, 1, data.length - 1, java.nio.charset.StandardCharsets.UTF_8);
				org.bukkit.NamespacedKey nk = org.bukkit.NamespacedKey.fromString(key);
				org.bukkit.loot.LootTable table = nk == null ? null : Bukkit.getLootTable(nk);
				// An unknown or invalid key leaves the block unchanged.
				if (table != null) { l.setLootTable(table); st.update(true, false); }
			} else if (dev.leo.worldcraft.schem.TileData.is(data)) {
				TileNbt.restore(st, dev.leo.worldcraft.schem.TileData.decode(data));
			}
		} catch (java.io.IOException | RuntimeException e) {
			plugin.getLogger().warning("Could not restore the contents of the block at "
					+ x + " " + y + " " + z + ": " + e);
		}
	}

	/** Returns true once the chunk is loaded and held by a plugin ticket. */
	@Override
	public boolean ready(int cx, int cz) {
		long key = ChunkOrder.pack(cx, cz);
		// Prefetch runs on every poll, so the loading window keeps moving ahead of the chunk being
		// edited.
		prefetch(key);
		if (held.contains(key)) return true;
		// A chunk that is already loaded is held at once, without waiting for a load.
		if (world.isChunkLoaded(cx, cz)) { hold(cx, cz, key); return true; }
		request(cx, cz, key);
		return false;
	}

	private void prefetch(long chunkKey) {
		Integer i = position.get(chunkKey);
		if (i == null) return;
		// Example: for i = 3 and an order of length 8, k runs from 4 to 7 because the end of order
		// cuts the window of 6 short.
		for (int k = i + 1; k < Math.min(order.length, i + 1 + PREFETCH); k++) {
			long key = order[k];
			if (!held.contains(key)) request(ChunkOrder.chunkX(key), ChunkOrder.chunkZ(key), key);
		}
	}

	/** Starts at most one asynchronous load per chunk; failures simply allow a later edit to retry. */
	private void request(int cx, int cz, long key) {
		// The loading set allows only one load in flight per chunk, and closed stops new loads.
		if (closed || !loading.add(key)) return;
		world.getChunkAtAsync(cx, cz).whenComplete((chunk, error) -> {
			loading.remove(key);
			// A failed load leaves the chunk unheld, so the next ready() call requests it again.
			if (error == null && !closed) hold(cx, cz, key);
		});
	}

	private void hold(int cx, int cz, long key) {
		// held.add ensures each chunk gets only one ticket, which release() then removes exactly
		// once.
		if (held.add(key)) world.addPluginChunkTicket(cx, cz, plugin);
	}

	@Override
	public void release(int cx, int cz) {
		long key = ChunkOrder.pack(cx, cz);
		if (held.remove(key)) world.removePluginChunkTicket(cx, cz, plugin);
	}

	/** Releases all remaining tickets and stops further loads. */
	public void close() {
		// Setting closed also makes any load still in flight skip taking a ticket when it
		// completes.
		closed = true;
		for (long k : held) world.removePluginChunkTicket(ChunkOrder.chunkX(k), ChunkOrder.chunkZ(k), plugin);
		held.clear();
	}
}
