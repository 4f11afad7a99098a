// Stand-in of the Paper API: the state of an entity; other entities than players are proxies of their API interface onto it.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class StandinEntity implements InvocationHandler {
    /** The faces in the order of the NBT Facing byte. */
    private static final BlockFace[] FACES = {BlockFace.DOWN, BlockFace.UP, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.WEST,
            BlockFace.EAST};
    final EntityType type;
    UUID id = UUID.randomUUID();
    Entity self;
    StandinWorld world;
    double x, y, z;
    float yaw, pitch;
    private boolean valid;
    private Component name;
    private final List<StandinEntity> passengers = new ArrayList<>();
    private StandinEntity vehicle;
    private boolean ai = true, tamed;
    private ItemStack helmet, item;
    private BlockFace facing = BlockFace.SOUTH;
    private BlockData block;

    StandinEntity(EntityType type) { this.type = type; }

    /** A new entity of the type, not yet in any world. */
    static StandinEntity create(EntityType type) {
        StandinEntity e = new StandinEntity(type);
        e.self = (Entity) Proxy.newProxyInstance(StandinEntity.class.getClassLoader(), new Class<?>[] {type.getEntityClass()}, e);
        if (type == EntityType.FALLING_BLOCK) e.block = Material.STONE.createBlockData();
        return e;
    }

    static StandinEntity of(Entity e) { return e instanceof StandinEntity s ? s : (StandinEntity) Proxy.getInvocationHandler(e); }

    /** A proxy's calls go to the method of the same name and parameters here. */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return type + "{" + id + "}";
            default:
                try {
                    // An interface method with no public counterpart here makes getMethod throw
                    // NoSuchMethodException, which the proxy wraps in
                    // UndeclaredThrowableException; a real entity implements every method of its
                    // interface.
                    return StandinEntity.class.getMethod(method.getName(), method.getParameterTypes()).invoke(this, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
        }
    }

    void moveTo(Location l) {
        if (l.getWorld() != null) world = (StandinWorld) l.getWorld();
        x = l.getX();
        y = l.getY();
        z = l.getZ();
        yaw = l.getYaw();
        pitch = l.getPitch();
        for (StandinEntity p : passengers) p.moveTo(l);
    }

    public UUID getUniqueId() { return id; }
    public EntityType getType() { return type; }
    public World getWorld() { return world; }
    public Location getLocation() { return new Location(world, x, y, z, yaw, pitch); }
    public boolean isValid() { return valid; }
    /**
     * Always false, and nothing here stores metadata; Paper keeps a metadata store for each
     * entity.
     */
    public boolean hasMetadata(String key) { return false; }
    public Component customName() { return name; }
    public void customName(Component name) { this.name = name; }
    public Entity getVehicle() { return vehicle == null ? null : vehicle.self; }
    public List<Entity> getPassengers() { return new ArrayList<>(passengers.stream().map(p -> p.self).toList()); }

    /**
     * Always returns true and moves the riders along; Paper's teleport returns false for an entity
     * that has passengers unless asked to retain them.
     */
    public boolean teleport(Location l) {
        if (valid) leave(this);
        moveTo(l);
        if (valid) enter(this);
        return true;
    }

    /** Puts the entity and its riders into the location's world. */
    public boolean spawnAt(Location l) {
        if (valid) return false;
        moveTo(l);
        enter(this);
        return true;
    }

    private static void enter(StandinEntity e) {
        e.valid = true;
        e.world.entities.put(e.id, e);
        e.world.server.activity.incrementAndGet();
        for (StandinEntity p : e.passengers) enter(p);
    }

    private static void leave(StandinEntity e) {
        e.world.entities.remove(e.id);
        for (StandinEntity p : e.passengers) leave(p);
    }

    public void remove() {
        if (!valid) return;
        valid = false;
        world.entities.remove(id);
        world.server.activity.incrementAndGet();
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    public boolean addPassenger(Entity passenger) {
        StandinEntity p = of(passenger);
        if (p == this || passengers.contains(p)) return false;
        if (p.vehicle != null) p.vehicle.passengers.remove(p);
        p.vehicle = this;
        passengers.add(p);
        p.moveTo(getLocation());
        return true;
    }

    public EntityEquipment getEquipment() {
        return new EntityEquipment() {
            @Override public ItemStack getHelmet() { return helmet == null ? new ItemStack(Material.AIR) : helmet.clone(); }
            @Override public void setHelmet(ItemStack item) { helmet = item == null ? null : item.clone(); }
        };
    }

    public void setAI(boolean ai) { this.ai = ai; }
    public BlockFace getFacing() { return facing; }

    /**
     * Always succeeds and ignores force; Paper returns false when force is false and there is no
     * room for the hanging entity there.
     */
    public boolean setFacingDirection(BlockFace face, boolean force) {
        facing = face;
        return true;
    }

    public ItemStack getItem() { return item == null ? new ItemStack(Material.AIR) : item.clone(); }
    public void setItem(ItemStack item) { this.item = item == null ? null : item.clone(); }
    public boolean isTamed() { return tamed; }
    public BlockData getBlockData() { return block.clone(); }

    /** The entity as NBT: id, data version, uuid, position, rotation and what it carries, riders if asked. */
    Map<String, Object> toNbt(boolean riders) {
        // Only these fields are kept; a real entity's NBT also holds Motion, FallDistance, Fire,
        // Air, OnGround and the data of its kind.
        Map<String, Object> tag = new LinkedHashMap<>();
        tag.put("id", type.getKey().toString());
        tag.put("DataVersion", Unsafe.DATA_VERSION);
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        tag.put("UUID", new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
        tag.put("Pos", List.of(x, y, z));
        tag.put("Rotation", List.of(yaw, pitch));
        if (name != null) tag.put("CustomName", GsonComponentSerializer.gson().serialize(name));
        if (!ai) tag.put("NoAI", (byte) 1);
        if (tamed) tag.put("Tame", (byte) 1);
        if (helmet != null && !helmet.isEmpty()) tag.put("equipment", Map.of("head", Items.toNbt(helmet)));
        if (self instanceof Hanging) tag.put("Facing", (byte) Arrays.asList(FACES).indexOf(facing));
        if (item != null && !item.isEmpty()) tag.put("Item", Items.toNbt(item));
        if (block != null) tag.put("BlockState", blockNbt(block));
        if (riders && !passengers.isEmpty()) tag.put("Passengers", new ArrayList<Object>(passengers.stream().map(p -> p.toNbt(true)).toList()));
        return tag;
    }

    /** An entity made from NBT, not yet in a world; IllegalArgumentException for a type the stand-in cannot make. */
    static StandinEntity fromNbt(Map<?, ?> tag, boolean keepId, boolean riders) {
        String id = String.valueOf(tag.get("id"));
        EntityType type = Arrays.stream(EntityType.values())
                .filter(t -> t != EntityType.UNKNOWN && t != EntityType.PLAYER && t.getKey().toString().equals(id))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("cannot make an entity of type " + id));
        StandinEntity e = create(type);
        if (keepId && tag.get("UUID") instanceof int[] u && u.length == 4)
            e.id = new UUID((long) u[0] << 32 | u[1] & 0xffffffffL, (long) u[2] << 32 | u[3] & 0xffffffffL);
        if (tag.get("Pos") instanceof List<?> p && p.size() == 3) {
            e.x = ((Number) p.get(0)).doubleValue();
            e.y = ((Number) p.get(1)).doubleValue();
            e.z = ((Number) p.get(2)).doubleValue();
        }
        if (tag.get("Rotation") instanceof List<?> r && r.size() == 2) {
            e.yaw = ((Number) r.get(0)).floatValue();
            e.pitch = ((Number) r.get(1)).floatValue();
        }
        if (tag.get("CustomName") instanceof String s) e.name = GsonComponentSerializer.gson().deserialize(s);
        e.ai = !(tag.get("NoAI") instanceof Number n && n.intValue() != 0);
        e.tamed = tag.get("Tame") instanceof Number n && n.intValue() != 0;
        if (tag.get("equipment") instanceof Map<?, ?> eq && eq.get("head") instanceof Map<?, ?> head) e.helmet = Items.fromNbt(head);
        if (tag.get("Facing") instanceof Number f && f.intValue() >= 0 && f.intValue() < FACES.length) e.facing = FACES[f.intValue()];
        if (tag.get("Item") instanceof Map<?, ?> item) e.item = Items.fromNbt(item);
        if (tag.get("BlockState") instanceof Map<?, ?> state) e.block = blockData(state);
        if (riders && tag.get("Passengers") instanceof List<?> list) {
            for (Object o : list) {
                StandinEntity r = fromNbt((Map<?, ?>) o, keepId, true);
                r.vehicle = e;
                e.passengers.add(r);
            }
        }
        return e;
    }

    /** A block state as NBT: Name and Properties. */
    static Map<String, Object> blockNbt(BlockData data) {
        String s = data.getAsString();
        int b = s.indexOf('[');
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("Name", b < 0 ? s : s.substring(0, b));
        Map<String, Object> props = new LinkedHashMap<>();
        if (b >= 0) for (String kv : s.substring(b + 1, s.length() - 1).split(",")) props.put(kv.split("=")[0], kv.split("=")[1]);
        if (!props.isEmpty()) state.put("Properties", props);
        return state;
    }

    static BlockData blockData(Map<?, ?> state) {
        StringBuilder s = new StringBuilder(String.valueOf(state.get("Name")));
        if (state.get("Properties") instanceof Map<?, ?> props && !props.isEmpty()) {
            List<String> kv = new ArrayList<>();
            props.forEach((k, v) -> kv.add(k + "=" + v));
            s.append('[').append(String.join(",", kv)).append(']');
        }
        return StandinBlockData.parse(s.toString());
    }
}
