/*
 * Serves the entity side of edits for a single Bukkit world. ready() reports whether a chunk's
 * entities are loaded and requests a load otherwise. list() snapshots a chunk's top-level
 * entities, with their kind flags, as EntityInfo. copy() serializes an entity together with its
 * passengers into an EntityCopy. spawn() recreates that copy at a location, and for hanging
 * entities it re-aims the facing by the copy's turn. remove() deletes an entity together with its
 * non-player riders. The requested set is shared across ready() calls, so polling the same chunk
 * never queues duplicate loads.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.entity.EntityCopy;
import dev.leo.worldcraft.entity.EntityInfo;
import dev.leo.worldcraft.entity.EntityWorld;

import io.papermc.paper.entity.EntitySerializationFlag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/** The entity half of {@link PaperWorld}: enumeration, snapshots, spawning. */
public final class PaperEntities implements EntityWorld {
	private final Worldcraft plugin;
	private final World world;
	private final Set<Long> requested = new HashSet<>(); // chunks a load was asked for

	public PaperEntities(Worldcraft plugin, World world) {
		this.plugin = plugin;
		this.world = world;
	}

	@Override
	public boolean ready(int cx, int cz) {
		if (world.isChunkLoaded(cx, cz) && world.getChunkAt(cx, cz).isEntitiesLoaded()) return true;
		// Packs cx into the high 32 bits and cz into the low 32 bits. The mask stops a negative cz
		// from sign-extending over cx; for example, cx = 1 and cz = -1 give 0x00000001FFFFFFFF.
		long key = (long) cx << 32 | cz & 0xffffffffL;
		// Only one asynchronous load per chunk is pending at a time; once it completes, a later
		// call may ask again. Calls return false until both the chunk and its entities are loaded.
		if (requested.add(key)) world.getChunkAtAsync(cx, cz, true).whenComplete((c, t) -> requested.remove(key));
		return false;
	}

	@Override
	public List<EntityInfo> list(int cx, int cz) {
		List<EntityInfo> out = new ArrayList<>();
		for (Entity e : world.getChunkAt(cx, cz).getEntities()) {
			if (e.getVehicle() != null || !e.isValid()) continue; // riders travel with their mount
			Location l = e.getLocation();
			out.add(new EntityInfo(e.getUniqueId(), e.getType().getKey().toString(),
					l.getX(), l.getY(), l.getZ(), kinds(e)));
		}
		return out;
	}

	/**
	 * The flags are not exclusive. For example, a tamed wolf gets LIVING, ANIMAL and PET together.
	 */
	static Set<dev.leo.worldcraft.entity.Kind> kinds(Entity e) {
		Set<dev.leo.worldcraft.entity.Kind> k = java.util.EnumSet.noneOf(dev.leo.worldcraft.entity.Kind.class);
		if (e instanceof Player) k.add(dev.leo.worldcraft.entity.Kind.PLAYER);
		if (e instanceof LivingEntity) k.add(dev.leo.worldcraft.entity.Kind.LIVING);
		if (e instanceof org.bukkit.entity.Enemy) k.add(dev.leo.worldcraft.entity.Kind.MONSTER);
		if (e instanceof org.bukkit.entity.Tameable t && t.isTamed()) k.add(dev.leo.worldcraft.entity.Kind.PET);
		// Entities carrying "NPC" metadata are counted as NPCs as well as the Bukkit NPC type.
		if (e instanceof org.bukkit.entity.NPC || e.hasMetadata("NPC")) k.add(dev.leo.worldcraft.entity.Kind.NPC);
		if (e instanceof org.bukkit.entity.IronGolem || e instanceof org.bukkit.entity.Snowman)
			k.add(dev.leo.worldcraft.entity.Kind.GOLEM);
		if (e instanceof org.bukkit.entity.Animals) k.add(dev.leo.worldcraft.entity.Kind.ANIMAL);
		if (e instanceof org.bukkit.entity.Ambient) k.add(dev.leo.worldcraft.entity.Kind.AMBIENT);
		if (e instanceof org.bukkit.entity.WaterMob) k.add(dev.leo.worldcraft.entity.Kind.WATER);
		if (e.customName() != null) k.add(dev.leo.worldcraft.entity.Kind.NAMED);
		if (e instanceof org.bukkit.entity.ArmorStand) k.add(dev.leo.worldcraft.entity.Kind.ARMOR_STAND);
		if (e instanceof org.bukkit.entity.Item) k.add(dev.leo.worldcraft.entity.Kind.ITEM);
		if (e instanceof org.bukkit.entity.Projectile) k.add(dev.leo.worldcraft.entity.Kind.PROJECTILE);
		if (e instanceof org.bukkit.entity.AbstractArrow) k.add(dev.leo.worldcraft.entity.Kind.ARROW);
		if (e instanceof org.bukkit.entity.ExperienceOrb) k.add(dev.leo.worldcraft.entity.Kind.XP);
		if (e instanceof org.bukkit.entity.Boat) k.add(dev.leo.worldcraft.entity.Kind.BOAT);
		if (e instanceof org.bukkit.entity.Minecart) k.add(dev.leo.worldcraft.entity.Kind.MINECART);
		if (e instanceof org.bukkit.entity.TNTPrimed) k.add(dev.leo.worldcraft.entity.Kind.TNT);
		if (e instanceof org.bukkit.entity.FallingBlock) k.add(dev.leo.worldcraft.entity.Kind.FALLING);
		if (e instanceof org.bukkit.entity.Painting) k.add(dev.leo.worldcraft.entity.Kind.PAINTING);
		if (e instanceof org.bukkit.entity.ItemFrame) k.add(dev.leo.worldcraft.entity.Kind.ITEM_FRAME);
		return k;
	}

	@Override
	public EntityCopy copy(UUID id) {
		Entity e = Bukkit.getEntity(id);
		// Players are never copied, and a missing or invalid entity yields null.
		if (e == null || !e.isValid() || e instanceof Player) return null;
		try {
			// The PASSENGERS flag puts the riders into the bytes, so spawn() rebuilds the whole
			// stack.
			byte[] nbt = Bukkit.getUnsafe().serializeEntity(e, EntitySerializationFlag.PASSENGERS);
			Location l = e.getLocation();
			List<String> contains = new ArrayList<>(); // passengers too
			// Fills the list with the root type first, then its passengers depth-first.
			types(e, contains, 0);
			return new EntityCopy(e.getType().getKey().toString(), l.getX(), l.getY(), l.getZ(),
					l.getYaw(), l.getPitch(), nbt, contains);
		} catch (RuntimeException ex) {
			// A serialization failure is logged only at FINE level, and the entity is skipped by
			// returning null.
			plugin.getLogger().log(Level.FINE, "Could not copy entity " + e.getType(), ex);
			return null;
		}
	}

	private static void types(Entity e, List<String> out, int depth) {
		out.add(e.getType().getKey().toString());
		if (e instanceof org.bukkit.entity.FallingBlock f)
			out.add("block:" + f.getBlockData().getMaterial().getKey());
		// Recursion stops at 16 levels of riders.
		if (depth < 16) for (Entity p : e.getPassengers()) types(p, out, depth + 1);
	}

	@Override
	public String type(UUID id) {
		Entity e = Bukkit.getEntity(id);
		// Returns null when the entity is gone, invalid, or in another world.
		return e != null && e.isValid() && e.getWorld().equals(world) ? e.getType().getKey().toString() : null;
	}

	@Override
	public boolean remove(UUID id) {
		Entity e = Bukkit.getEntity(id);
		// Players are never removed, and the method returns false for them.
		if (e == null || !e.isValid() || e instanceof Player) return false;
		removeWithPassengers(e, 0);
		return true;
	}

	private static void removeWithPassengers(Entity e, int depth) {
		// Iterate over a copy because removing riders changes the passenger list. Player riders
		// are skipped, so they stay in the world.
		if (depth < 16) for (Entity p : new ArrayList<>(e.getPassengers()))
			if (!(p instanceof Player)) removeWithPassengers(p, depth + 1);
		// Riders are removed before their mount.
		e.remove();
	}

	@Override
	public UUID spawn(EntityCopy c) {
		try {
			// Passengers are restored with the entity, but its UUID is not preserved, so the copy
			// gets a new id and can exist beside the original.
			Entity e = Bukkit.getUnsafe().deserializeEntity(c.nbt(), world, false, true);
			Location l = new Location(world, c.x(), c.y(), c.z(), c.yaw(), c.pitch());
			if (!e.spawnAt(l)) return null; // spawn was cancelled
			// The facing of a hanging entity is turned separately from its position: the copy's
			// face() maps the old facing vector and the result is applied.
			if (e instanceof org.bukkit.entity.Hanging h && !c.turn().isIdentity()) {
				org.bukkit.block.BlockFace f = h.getFacing();
				int[] v = c.face(f.getModX(), f.getModY(), f.getModZ());
				// Example: if face() returns (1, 0, 0), face(v) picks EAST.
				org.bukkit.block.BlockFace nf = face(v);
				if (nf != null && nf != f) h.setFacingDirection(nf, true);
			}
			return e.getUniqueId();
		} catch (RuntimeException ex) {
			// Name the entity and the place where it could not be created.
			plugin.getLogger().log(Level.WARNING,
					"Could not create a " + c.type().replace("minecraft:", "") + " at "
					+ (int) Math.floor(c.x()) + " " + (int) Math.floor(c.y()) + " "
					+ (int) Math.floor(c.z()) + ": " + ex.getMessage());
			return null;
		}
	}

	/**
	 * Matches a unit vector to one of the six block faces. Any other vector returns null, which
	 * leaves the facing unchanged.
	 */
	private static org.bukkit.block.BlockFace face(int[] v) {
		for (org.bukkit.block.BlockFace f : new org.bukkit.block.BlockFace[]{org.bukkit.block.BlockFace.NORTH,
				org.bukkit.block.BlockFace.SOUTH, org.bukkit.block.BlockFace.EAST, org.bukkit.block.BlockFace.WEST,
				org.bukkit.block.BlockFace.UP, org.bukkit.block.BlockFace.DOWN})
			if (f.getModX() == v[0] && f.getModY() == v[1] && f.getModZ() == v[2]) return f;
		return null;
	}

}
