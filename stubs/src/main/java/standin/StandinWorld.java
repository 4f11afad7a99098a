// Stand-in of the Paper API: an in-memory world of seeded flat chunks (stone, dirt, grass), with biomes, tiles and entities.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.util.TriState;

import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class StandinWorld implements World {
    static final int MIN = -64, MAX = 320, SURFACE = 64;
    private static final int HEIGHT = MAX - MIN;
    final StandinServer server;
    private final String name;
    /**
     * A new random UID is made each time the world is built, where the game keeps a world's UID in
     * its folder across restarts.
     */
    private final UUID uid = UUID.randomUUID();
    private final long seed;
    private final File folder;
    private final BiomeProvider biomeProvider;
    private final boolean keepSpawn;
    private final Map<Long, Column> chunks = new ConcurrentHashMap<>();
    private final Map<Long, Set<Plugin>> tickets = new HashMap<>();
    final Map<UUID, StandinEntity> entities = new LinkedHashMap<>();
    final Map<Long, StandinState> tiles = new HashMap<>();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private final BlockData air = Material.AIR.createBlockData(), stone = StandinBlockData.parse("minecraft:stone"),
            dirt = StandinBlockData.parse("minecraft:dirt"), grass = StandinBlockData.parse("minecraft:grass_block");
    private boolean autoSave = true;

    /**
     * Of the creator only the name, seed, biome provider and keep-spawn setting are used; a chunk
     * generator, environment or world type set on it has no effect in this stub, unlike the game.
     */
    StandinWorld(StandinServer server, WorldCreator creator, File folder) {
        this.server = server;
        this.name = creator.name();
        this.seed = creator.seed();
        this.folder = folder;
        this.biomeProvider = creator.biomeProvider();
        this.keepSpawn = creator.keepSpawnLoaded() != TriState.FALSE;
        folder.mkdirs();
        if (keepSpawn) for (int cx = -1; cx <= 1; cx++) for (int cz = -1; cz <= 1; cz++) load(cx, cz);
    }

    static long pack(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | y & 0xFFF; }

    private static long key(int cx, int cz) { return (long) cx << 32 | cz & 0xffffffffL; }

    /** A generated chunk; its blocks stay in memory when it unloads. */
    final class Column implements Chunk {
        final int cx, cz;
        final BlockData[] blocks = new BlockData[16 * 16 * HEIGHT]; // null is air
        final Biome[] biomes = new Biome[4 * 4 * (HEIGHT / 4)];
        volatile boolean loaded;

        Column(int cx, int cz) {
            this.cx = cx;
            this.cz = cz;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int wx = cx * 16 + x, wz = cz * 16 + z;
                    int dirtDepth = 2 + new Random(seed ^ (wx * 341873128712L + wz * 132897987541L)).nextInt(3);
                    for (int y = MIN; y <= SURFACE; y++)
                        blocks[index(x, y, z)] = y == SURFACE ? grass : y >= SURFACE - dirtDepth ? dirt : stone;
                }
            }
            for (int i = 0; i < biomes.length; i++) {
                int x = cx * 16 + (i & 3) * 4, z = cz * 16 + (i >> 2 & 3) * 4, y = MIN + (i >> 4) * 4;
                // Without a provider every cell is plains, where the game would take biomes from
                // its own biome source.
                biomes[i] = biomeProvider == null ? StandinBiomes.PLAINS : biomeProvider.getBiome(StandinWorld.this, x, y, z);
            }
        }

        @Override
        public Entity[] getEntities() {
            return entities.values().stream().filter(e -> Math.floorDiv((int) Math.floor(e.x), 16) == cx
                    && Math.floorDiv((int) Math.floor(e.z), 16) == cz).map(e -> e.self).toArray(Entity[]::new);
        }

        @Override public boolean isEntitiesLoaded() { return loaded; }

        /** The chunk as the game saves it: sections of paletted block states and biomes, and its block entities. */
        Map<String, Object> toNbt() {
            List<Object> sections = new ArrayList<>();
            for (int sy = MIN >> 4; sy < MAX >> 4; sy++) {
                List<Object> palette = new ArrayList<>(), biomePalette = new ArrayList<>();
                Map<BlockData, Integer> ids = new HashMap<>();
                Map<Biome, Integer> biomeIds = new HashMap<>();
                int[] states = new int[4096], cells = new int[64];
                for (int i = 0; i < 4096; i++) {
                    BlockData d = blocks[(sy * 16 - MIN) * 256 + i];
                    states[i] = ids.computeIfAbsent(d == null ? air : d, k -> {
                        palette.add(StandinEntity.blockNbt(k));
                        return palette.size() - 1;
                    });
                }
                for (int i = 0; i < 64; i++)
                    cells[i] = biomeIds.computeIfAbsent(biomes[(sy * 16 - MIN) / 4 * 16 + i], k -> {
                        biomePalette.add(k.getKey().toString());
                        return biomePalette.size() - 1;
                    });
                Map<String, Object> section = new LinkedHashMap<>();
                section.put("Y", (byte) sy);
                section.put("block_states", paletted(palette, states, 4));
                section.put("biomes", paletted(biomePalette, cells, 1));
                sections.add(section);
            }
            List<Object> blockEntities = new ArrayList<>();
            tiles.values().forEach(t -> {
                if (t.x >> 4 == cx && t.z >> 4 == cz) blockEntities.add(t.toNbt());
            });
            Map<String, Object> tag = new LinkedHashMap<>();
            tag.put("DataVersion", Unsafe.DATA_VERSION);
            tag.put("xPos", cx);
            tag.put("zPos", cz);
            tag.put("yPos", MIN >> 4);
            tag.put("Status", "minecraft:full");
            tag.put("sections", sections);
            tag.put("block_entities", blockEntities);
            return tag;
        }
    }

    /** A palette and its indices packed in longs that no index crosses; one entry needs no data. */
    private static Map<String, Object> paletted(List<Object> palette, int[] indices, int minBits) {
        Map<String, Object> tag = new LinkedHashMap<>();
        tag.put("palette", palette);
        if (palette.size() == 1) return tag;
        int bits = Math.max(minBits, 32 - Integer.numberOfLeadingZeros(palette.size() - 1)), perLong = 64 / bits;
        long[] data = new long[(indices.length + perLong - 1) / perLong];
        for (int i = 0; i < indices.length; i++) data[i / perLong] |= (long) indices[i] << i % perLong * bits;
        tag.put("data", data);
        return tag;
    }

    /** Writes every generated chunk into the region files of the world folder, as the game's save-all does. */
    public void save() throws IOException {
        // Only block chunks go to disk here; unlike the game's save, no entity regions or
        // level.dat are written.
        Map<Long, Map<Integer, byte[]>> regions = new HashMap<>();
        for (Column c : chunks.values())
            regions.computeIfAbsent(key(c.cx >> 5, c.cz >> 5), k -> new HashMap<>()).put((c.cx & 31) + (c.cz & 31) * 32, Nbt.write(c.toNbt()));
        Path dir = folder.toPath().resolve("region");
        Files.createDirectories(dir);
        for (Map.Entry<Long, Map<Integer, byte[]>> r : regions.entrySet()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            int[] table = new int[1024];
            int sector = 2;
            for (Map.Entry<Integer, byte[]> c : r.getValue().entrySet()) {
                int sectors = (c.getValue().length + 5 + 4095) / 4096;
                table[c.getKey()] = sector << 8 | sectors;
                out.writeInt(c.getValue().length + 1);
                out.writeByte(1); // gzip
                out.write(c.getValue());
                out.write(new byte[sectors * 4096 - c.getValue().length - 5]);
                sector += sectors;
            }
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DataOutputStream header = new DataOutputStream(file);
            for (int t : table) header.writeInt(t);
            // The 4096-byte timestamp table is left all zero, where the game stores each chunk's
            // last save time there.
            header.write(new byte[4096]);
            body.writeTo(file);
            Files.write(dir.resolve("r." + (int) (r.getKey() >> 32) + "." + r.getKey().intValue() + ".mca"), file.toByteArray());
        }
    }

    private static int index(int x, int y, int z) { return (y - MIN) << 8 | (z & 15) << 4 | x & 15; }

    private static int cell(int x, int y, int z) { return (y - MIN) >> 2 << 4 | (z & 15) >> 2 << 2 | (x & 15) >> 2; }

    private Column column(int cx, int cz) { return chunks.computeIfAbsent(key(cx, cz), k -> new Column(cx, cz)); }

    Column load(int cx, int cz) {
        Column c = column(cx, cz);
        c.loaded = true;
        return c;
    }

    /** The stored block, loading its chunk; air outside the height limits. */
    BlockData block(int x, int y, int z) {
        if (y < MIN || y >= MAX) return air;
        BlockData d = load(x >> 4, z >> 4).blocks[index(x, y, z)];
        return d == null ? air : d;
    }

    /** Writes a block; a tile whose material changes loses its contents, and players stop seeing a fake block there. */
    void set(int x, int y, int z, BlockData data) {
        if (y < MIN || y >= MAX) return;
        Column c = load(x >> 4, z >> 4);
        int i = index(x, y, z);
        Material old = c.blocks[i] == null ? Material.AIR : c.blocks[i].getMaterial();
        c.blocks[i] = data.clone();
        if (old != data.getMaterial()) tiles.remove(pack(x, y, z));
        for (StandinPlayer p : server.players.values()) if (p.world == this) p.shown.remove(new BlockPos(x, y, z));
        server.activity.incrementAndGet();
    }

    /** A copy of the block's state with its contents, and the block data as it is now (it may have turned since). */
    StandinState state(int x, int y, int z) {
        StandinState t = tiles.get(pack(x, y, z));
        if (t == null) return StandinState.of(block(x, y, z), this, x, y, z);
        StandinState c = t.copy();
        c.data = block(x, y, z).clone();
        return c;
    }

    /** Keeps loaded only the chunks with a plugin ticket, near a player or (if kept) round the spawn. */
    void unloadUnused() {
        for (Column c : chunks.values()) {
            boolean spawn = keepSpawn && Math.abs(c.cx) <= 1 && Math.abs(c.cz) <= 1;
            // Nearness is a fixed three-chunk radius here, not the server's view distance, and an
            // unloaded chunk is only flagged, not saved or freed.
            boolean near = server.players.values().stream().anyMatch(p -> p.world == this
                    && Math.abs(((int) Math.floor(p.x) >> 4) - c.cx) <= 3 && Math.abs(((int) Math.floor(p.z) >> 4) - c.cz) <= 3);
            if (!spawn && !near && !tickets.containsKey(key(c.cx, c.cz))) c.loaded = false;
        }
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public long getSeed() { return seed; }
    @Override public int getMinHeight() { return MIN; }
    @Override public int getMaxHeight() { return MAX; }
    @Override public File getWorldFolder() { return folder; }
    /**
     * Spawn is always at 0.5, 65, 0.5 in this stub, where the game picks a spawn point and lets it
     * move.
     */
    @Override public Location getSpawnLocation() { return new Location(this, 0.5, SURFACE + 1, 0.5); }
    @Override public Block getBlockAt(int x, int y, int z) { return new StandinBlock(this, x, y, z); }

    @Override
    public BlockData getBlockData(int x, int y, int z) {
        server.activity.incrementAndGet();
        return block(x, y, z).clone();
    }

    @Override
    public Biome getBiome(int x, int y, int z) {
        int cy = Math.max(MIN, Math.min(MAX - 1, y));
        return load(x >> 4, z >> 4).biomes[cell(x, cy, z)];
    }

    @Override
    public void setBiome(int x, int y, int z, Biome biome) {
        if (y < MIN || y >= MAX) return;
        load(x >> 4, z >> 4).biomes[cell(x, y, z)] = biome;
        server.activity.incrementAndGet();
    }

    @Override public Chunk getChunkAt(int x, int z) { return load(x, z); }
    /**
     * The generate flag is ignored and a missing chunk is always generated, where Paper completes
     * with null when the flag is false and the chunk was never generated.
     */
    @Override public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen) { return getChunkAtAsync(x, z); }

    /** A loaded chunk at once; any other on the next tick. */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        if (isChunkLoaded(x, z)) return CompletableFuture.completedFuture(column(x, z));
        CompletableFuture<Chunk> f = new CompletableFuture<>();
        server.scheduler.later(() -> f.complete(load(x, z)));
        return f;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        Column c = chunks.get(key(x, z));
        return c != null && c.loaded;
    }

    /**
     * Nothing is resent to players; the game resends the chunk's data.
     */
    @Override public boolean refreshChunk(int x, int z) { return true; }

    @Override
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        load(x, z);
        return tickets.computeIfAbsent(key(x, z), k -> new HashSet<>()).add(plugin);
    }

    @Override
    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Set<Plugin> s = tickets.get(key(x, z));
        boolean removed = s != null && s.remove(plugin);
        if (s != null && s.isEmpty()) tickets.remove(key(x, z));
        return removed;
    }

    /**
     * The flag is only stored; nothing saves on its own in this stub.
     */
    @Override public void setAutoSave(boolean value) { autoSave = value; }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        // Every value is stored and accepted but changes no behaviour here, where the game applies
        // the rule.
        rules.put(rule, newValue);
        return true;
    }

    /** Walks the ray block by block and stops at the first block that is not air, a fluid or (if asked) passable. */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode mode,
            boolean ignorePassableBlocks) {
        double len = Math.sqrt(direction.getX() * direction.getX() + direction.getY() * direction.getY()
                + direction.getZ() * direction.getZ());
        if (len == 0) return null;
        double dx = direction.getX() / len, dy = direction.getY() / len, dz = direction.getZ() / len;
        double px = start.getX(), py = start.getY(), pz = start.getZ();
        int bx = (int) Math.floor(px), by = (int) Math.floor(py), bz = (int) Math.floor(pz);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? bx + 1 - px : px - bx) / Math.abs(dx);
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? by + 1 - py : py - by) / Math.abs(dy);
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? bz + 1 - pz : pz - bz) / Math.abs(dz);
        BlockFace face = null;
        for (double t = 0; t <= maxDistance; ) {
            Material m = block(bx, by, bz).getMaterial();
            boolean fluid = m.name().equals("WATER") || m.name().equals("LAVA");
            // The fluid mode is ignored, so water and lava are always passed through, and every
            // solid block counts as a full cube, where the game can hit fluids and uses each
            // block's collision shape.
            if (!m.isAir() && !fluid && !(ignorePassableBlocks && StandinBlock.passable(m)))
                return new RayTraceResult(new Vector(px + dx * t, py + dy * t, pz + dz * t), new StandinBlock(this, bx, by, bz), face);
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += 1 / Math.abs(dx);
                bx += sx;
                face = sx > 0 ? BlockFace.WEST : BlockFace.EAST;
            } else if (ty <= tz) {
                t = ty;
                ty += 1 / Math.abs(dy);
                by += sy;
                face = sy > 0 ? BlockFace.DOWN : BlockFace.UP;
            } else {
                t = tz;
                tz += 1 / Math.abs(dz);
                bz += sz;
                face = sz > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
            }
        }
        return null;
    }

    /**
     * A plain tree: a trunk of 4 to 6 logs and a ball of leaves round its top, offered block by block where air or a
     * plant stands; only the states the predicate accepts are written.
     */
    @Override
    public boolean generateTree(Location location, Random random, TreeType type, Predicate<? super BlockState> statePredicate) {
        String[] kind = switch (type) {
            case BIRCH, TALL_BIRCH -> wood("birch");
            case REDWOOD, TALL_REDWOOD, MEGA_REDWOOD, MEGA_PINE -> wood("spruce");
            case JUNGLE, SMALL_JUNGLE, JUNGLE_BUSH, COCOA_TREE -> wood("jungle");
            case ACACIA -> wood("acacia");
            case DARK_OAK -> wood("dark_oak");
            case CHERRY -> wood("cherry");
            case MANGROVE, TALL_MANGROVE -> wood("mangrove");
            case PALE_OAK, PALE_OAK_CREAKING -> wood("pale_oak");
            case AZALEA -> new String[] {"oak_log", "azalea_leaves"};
            case RED_MUSHROOM -> new String[] {"mushroom_stem", "red_mushroom_block"};
            case BROWN_MUSHROOM -> new String[] {"mushroom_stem", "brown_mushroom_block"};
            case CRIMSON_FUNGUS -> new String[] {"crimson_stem", "nether_wart_block"};
            case WARPED_FUNGUS -> new String[] {"warped_stem", "warped_wart_block"};
            case CHORUS_PLANT -> new String[] {"chorus_plant", "chorus_flower"};
            default -> wood("oak");
        };
        BlockData log, leaves;
        try {
            log = StandinBlockData.parse("minecraft:" + kind[0]);
            leaves = StandinBlockData.parse("minecraft:" + kind[1]);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int x = location.getBlockX(), y = location.getBlockY(), z = location.getBlockZ(), height = 4 + random.nextInt(3);
        List<StandinState> states = new ArrayList<>();
        for (int i = 0; i < height; i++) grow(states, x, y + i, z, log);
        for (int dy = -2; dy <= 2; dy++)
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++)
                    if (dx * dx + dy * dy + dz * dz <= 5 && !(dx == 0 && dz == 0 && dy <= 0))
                        grow(states, x + dx, y + height - 1 + dy, z + dz, leaves);
        for (StandinState s : states) if (statePredicate.test(s)) s.update(true, false);
        return !states.isEmpty();
    }

    private static String[] wood(String name) { return new String[] {name + "_log", name + "_leaves"}; }

    private void grow(List<StandinState> states, int x, int y, int z, BlockData data) {
        Material here = block(x, y, z).getMaterial();
        if (y >= MIN && y < MAX && (StandinBlock.passable(here) || here.name().endsWith("_LEAVES")))
            states.add(StandinState.of(data, this, x, y, z));
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        EntityType type = Arrays.stream(EntityType.values()).filter(t -> t.getEntityClass() == clazz && t != EntityType.PLAYER)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("cannot spawn a " + clazz.getSimpleName()));
        StandinEntity e = StandinEntity.create(type);
        e.moveTo(location);
        T t = clazz.cast(e.self);
        if (function != null) function.accept(t);
        e.spawnAt(location);
        return t;
    }

    @Override public String toString() { return "StandinWorld{" + name + "}"; }
}
