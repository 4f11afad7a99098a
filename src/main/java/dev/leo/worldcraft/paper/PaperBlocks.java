/*
 * Maps Bukkit block data to integer state ids and back, and answers the server's block, biome,
 * entity-type and tag registries. The StateTable interns each state string to an id. The data list
 * and the ids map cache the BlockData for each id in both directions, so repeated lookups skip
 * parsing. id() fills these caches from BlockData, and data() fills them from the table's string.
 * Rotation and flipping transform a copy of the cached BlockData and intern the result, so the
 * returned value is always an id.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.block.BlockRegistry;
import dev.leo.worldcraft.block.StateOps;
import dev.leo.worldcraft.block.StateTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.entity.EntityType;

/** Server-bound block registry with cached block data per state id. */
public final class PaperBlocks implements BlockRegistry, StateOps {
	private final StateTable table = new StateTable();
	/**
	 * Indexed by state id. An entry stays null until id() or data() fills it, and data() pads the
	 * gaps lazily.
	 */
	private final List<BlockData> data = new ArrayList<>(); // cached by id
	/**
	 * Keys are the clones stored in data, so a caller that later mutates its own BlockData cannot
	 * change a key.
	 */
	private final Map<BlockData, Integer> ids = new HashMap<>();
	/**
	 * Grown in hasTile and indexed by state id.
	 */
	private byte[] tile = new byte[64]; // 0 unknown, 1 no tile, 2 tile; lazily resolved per state
	private final List<String> blocks;
	private final int air;

	public PaperBlocks() {
		List<String> names = new ArrayList<>();
		for (Material m : Material.values())
			if (m.isBlock() && !m.isLegacy()) names.add(m.getKey().toString());
		blocks = List.copyOf(names);
		air = id(Material.AIR.createBlockData());
	}

	public StateTable table() { return table; }

	public int air() { return air; }

	/** Returns the id of the state, interning it on first sight. */
	public int id(BlockData d) {
		Integer i = ids.get(d);
		if (i != null) return i;
		int n = table.intern(d.getAsString());
		while (data.size() <= n) data.add(null);
		// Store a clone so that later changes to the caller's object, such as the in-place rotate
		// in rotate90, cannot alter the cached state.
		data.set(n, d.clone());
		ids.put(data.get(n), n);
		return n;
	}

	public BlockData data(int id) {
		BlockData d = id < data.size() ? data.get(id) : null;
		if (d == null) {
			try {
				// Rebuild the BlockData from the interned state string when no data is cached for
				// this id.
				d = Bukkit.createBlockData(table.state(id));
			} catch (IllegalArgumentException e) {
				d = Material.AIR.createBlockData(); // unparseable state: fall back to air
			}
			while (data.size() <= id) data.add(null);
			data.set(id, d);
			// When the state falls back to air, air's data already maps to the air id; putIfAbsent
			// keeps that mapping instead of pointing it at this id.
			ids.putIfAbsent(d, id);
		}
		return d;
	}

	public boolean isAir(int id) {
		return AIR.contains(table.material(id));
	}

	/** Whether the block has a tile state; checked once per state. */
	public boolean hasTile(int id) {
		// Grow to whichever is larger, id + 1 or double the length. Example: id 100 with length 64
		// gives max(101, 128) = 128.
		if (id >= tile.length) tile = Arrays.copyOf(tile, Math.max(id + 1, tile.length * 2));
		if (tile[id] == 0) {
			boolean t;
			try {
				// Building a block state can throw for some data, and that case counts as having
				// no tile.
				t = data(id).createBlockState() instanceof TileState;
			} catch (RuntimeException e) {
				t = false;
			}
			tile[id] = (byte) (t ? 2 : 1);
		}
		return tile[id] == 2;
	}

	@Override
	public Collection<String> blocks() { return blocks; }

	@Override
	public Collection<String> biomes() { return PaperBiomes.names(); }

	@Override
	public Collection<String> entityTypes() {
		List<String> out = new ArrayList<>();
		for (EntityType t : EntityType.values())
			if (t != EntityType.UNKNOWN && t != EntityType.PLAYER) out.add(t.getKey().toString());
		return out;
	}

	@Override
	public String canonical(String state) {
		int bracket = state.indexOf('[');
		// Example: "oak_stairs[facing=east]" gives the id "oak_stairs", and the bracket part is
		// kept for the checks below.
		String id = bracket < 0 ? state : state.substring(0, bracket);
		Material m = Material.matchMaterial(id);
		if (m == null || !m.isBlock()) throw new IllegalArgumentException("unknown block " + id);
		if (bracket < 0) return m.createBlockData().getAsString();
		// Check each property on its own against the defaults, for a precise error.
		Map<String, String> all = StateTable.parseProperties(m.createBlockData().getAsString());
		for (Map.Entry<String, String> e : StateTable.parseProperties(state).entrySet()) {
			if (!all.containsKey(e.getKey())) throw new IllegalArgumentException("'" + id + "' has no property '"
					+ e.getKey() + "'" + dev.leo.worldcraft.config.Issues.hint(e.getKey(), all.keySet()));
			try {
				// Parse each property alone on the block, so that a bad value can be reported by
				// its property name.
				Bukkit.createBlockData(m.getKey() + "[" + e.getKey() + "=" + e.getValue() + "]");
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException("'" + e.getValue() + "' is not a value of '" + e.getKey() + "'");
			}
		}
		try {
			// Even when every property is valid alone, the full combination can still fail to
			// parse here.
			return Bukkit.createBlockData(m.getKey() + state.substring(bracket)).getAsString();
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("invalid block state");
		}
	}

	@Override
	public Set<String> tag(String name) {
		// Bare names get the minecraft namespace. An invalid key, or an unknown tag, returns null
		// rather than an empty set.
		NamespacedKey key = NamespacedKey.fromString(name.contains(":") ? name : "minecraft:" + name);
		if (key == null) return null;
		Tag<Material> t = Bukkit.getTag(Tag.REGISTRY_BLOCKS, key, Material.class);
		if (t == null) return null;
		return t.getValues().stream().map(m -> m.getKey().toString()).collect(Collectors.toSet());
	}

	@Override
	public Collection<String> tags() {
		List<String> out = new ArrayList<>();
		for (Tag<Material> t : Bukkit.getTags(Tag.REGISTRY_BLOCKS, Material.class))
			out.add(t.getKey().toString());
		return out;
	}

	@Override
	public int rotate90(int state) {
		// data() returns the cached instance, so rotating it in place would corrupt the cache and
		// its map key.
		BlockData d = data(state).clone();
		d.rotate(StructureRotation.CLOCKWISE_90);
		return id(d);
	}

	@Override
	public int flip(int state, char axis) {
		// Bukkit's Mirror only offers two horizontal mirrors, so a vertical flip rewrites the
		// state string through StateOps.flipY instead.
		if (axis == 'y') {
			try {
				return id(Bukkit.createBlockData(StateOps.flipY(table.state(state))));
			} catch (IllegalArgumentException e) {
				return state; // no valid flipped form: keep the state
			}
		}
		BlockData d = data(state).clone();
		// 'x' mirrors FRONT_BACK; every other axis character mirrors LEFT_RIGHT.
		d.mirror(axis == 'x' ? org.bukkit.block.structure.Mirror.FRONT_BACK
				: org.bukkit.block.structure.Mirror.LEFT_RIGHT);
		return id(d);
	}
}
