/*
 * Rebuilds a region of blocks, biomes and tile entities from snapshot chunks and turns the result
 * into an editor Clipboard. read visits the chunks covering the region's bounds in region-file
 * order and decodes each through ChunkNbt. It writes every cell the region contains into Raw as an
 * index into a global palette that grows as new blocks appear, and counts skipped chunks by cause.
 * toClipboard maps those global indices into a target project's indices through a caller-given
 * table, and unknownBlocks uses the same table with Raw's counts to tell how many blocks have no
 * match.
 */
package dev.leo.worldcraft.snapshot;

import dev.leo.worldcraft.edit.Clipboard;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Region;
import dev.leo.worldcraft.schem.Nbt;
import dev.leo.worldcraft.schem.TileData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/// Read snapshot chunks into an editor clipboard.
public final class Restore {

    private Restore() {}

    /// Everything a reader pass produced.
    public static final class Raw {
        /**
         * The bounds that every per-cell array is laid out over.
         */
        public final Box box;
        /// Global block palette in palette order, and how often each block occurs.
        public String[] palette;
        /**
         * Indexed by global palette index; an entry met in a section can keep a count of 0 when
         * none of its cells lie in the region.
         */
        public long[] counts;
        /// Global block index per cell; -1 where nothing was read.
        public final int[] states;
        /// Tile entities that are inside the region.
        public final Map<Integer, TileData> tiles = new HashMap<>();
        /// Biome per cell (global biome index), or -1; and the biome palette (index order).
        public int[] biomes;
        /**
         * Set only when biomes were asked for; biome cells index into it.
         */
        public String[] biomePalette;
        /**
         * Every chunk tried; the counters below count the skipped ones by cause.
         */
        public int chunks;
        public int missing;
        public int old;
        public int unfinished;
        public int broken;
        public int unsupported;
        /**
         * Holds only the most recent skip reason.
         */
        public String problem = "";

        Raw(Box box) {
            this.box = box;
            long volume = box.volume();
            // The cell arrays are indexed by int, so a box whose volume does not fit one is
            // refused before allocating.
            if (volume > Integer.MAX_VALUE - 8) throw new IllegalArgumentException("too big");
            this.states = new int[(int) volume];
            // -1 marks cells no chunk filled, such as those outside a non-box region or in a
            // skipped chunk.
            Arrays.fill(states, -1);
        }

        public int skipped() { return missing + old + unfinished + broken + unsupported; }
    }

    /// Every chunk that intersects the box, grouped by region.
    public static long[] chunks(Box b) {
        List<long[]> list = new ArrayList<>();
        // Chunk coordinates are block coordinates shifted right by 4, so negative blocks fall in
        // negative chunks: x from -1 to 16 spans chunks -1 to 1.
        for (int cx = b.minX() >> 4; cx <= b.maxX() >> 4; cx++)
            for (int cz = b.minZ() >> 4; cz <= b.maxZ() >> 4; cz++)
                list.add(new long[]{cx >> 5, cz >> 5, cx, cz});
        // Sorting by region (chunk >> 5) first keeps all chunks of one region file together, then
        // orders chunks within it.
        list.sort((a, c) -> a[0] != c[0] ? Long.compare(a[0], c[0])
                : a[1] != c[1] ? Long.compare(a[1], c[1])
                : a[2] != c[2] ? Long.compare(a[2], c[2]) : Long.compare(a[3], c[3]));
        long[] out = new long[list.size()];
        // cx fills the high 32 bits and cz the low, masked so a negative cz leaves cx intact; read
        // undoes this with >> 32 and an int cast.
        for (int i = 0; i < out.length; i++) out[i] = list.get(i)[2] << 32 | (list.get(i)[3] & 0xFFFFFFFFL);
        return out;
    }

    public static long chunkCount(Box b) {
        // The cast makes the product long; a box spanning x 0..31 and z 0..15 gives 2 * 1 = 2
        // chunks.
        return (long) ((b.maxX() >> 4) - (b.minX() >> 4) + 1)
                * ((b.maxZ() >> 4) - (b.minZ() >> 4) + 1);
    }

    /// Read a box of blocks without touching the game or the world.
    public static Raw read(Region region, SnapshotRepo.Chunks src,
                           boolean withBiomes) throws IOException {
        Box box = region.bounds();
        Raw raw = new Raw(box);
        // Global palette with interning, and its usage counts with growth.
        Map<String, Integer> global = new LinkedHashMap<>();
        Map<String, Integer> biomeIndex = new LinkedHashMap<>();
        // Room for 64 distinct blocks at first, doubled whenever the palette outgrows it.
        long[] counts = new long[64];
        if (withBiomes) {
            raw.biomes = new int[raw.states.length];
            Arrays.fill(raw.biomes, -1);
        }
        final int width = box.width(), depth = box.depth();

        for (long key : chunks(box)) {
            // Checked once per chunk, so a cancelled reader stops between chunks with an
            // IOException.
            if (Thread.currentThread().isInterrupted()) throw new IOException("stopped");
            final int cx = (int) (key >> 32), cz = (int) key;
            raw.chunks++;
            RegionFile.Chunk chunk = src.chunk(cx, cz);
            switch (chunk.kind()) {
                // Each skipped chunk is only counted, so its cells stay -1.
                case MISSING -> { raw.missing++; continue; }
                case UNSUPPORTED -> { raw.unsupported++; raw.problem = chunk.problem(); continue; }
                case BROKEN -> { raw.broken++; raw.problem = chunk.problem(); continue; }
                case OK -> {}
            }
            ChunkNbt.Data data = ChunkNbt.decode(chunk.nbt());
            switch (data.kind()) {
                case OLD -> { raw.old++; continue; }
                case UNFINISHED -> { raw.unfinished++; continue; }
                case BROKEN -> { raw.broken++; raw.problem = data.problem(); continue; }
                case OK -> {}
            }

            // The part of this chunk that is inside the box.
            final int x0 = Math.max(box.minX(), cx << 4), x1 = Math.min(box.maxX(), (cx << 4) + 15);
            final int z0 = Math.max(box.minZ(), cz << 4), z1 = Math.min(box.maxZ(), (cz << 4) + 15);

            // Only the section Ys that meet the box are visited.
            for (int sy = box.minY() >> 4; sy <= (box.maxY() >> 4); sy++) {
                ChunkNbt.Section section = data.sections().get(sy);
                // A Y with no section reads as air, like a section without block_states.
                String[] palette = section == null ? new String[]{ChunkNbt.AIR} : section.palette();
                int[] forSection = new int[palette.length];
                for (int i = 0; i < palette.length; i++) {
                    Integer g = global.get(palette[i]);
                    if (g == null) {
                        g = global.size();
                        global.put(palette[i], g);
                        // A new index equal to counts.length is the first that would not fit, so
                        // counts doubles just before it is used.
                        if (g == counts.length) counts = Arrays.copyOf(counts, counts.length * 2);
                    }
                    // forSection turns a section-local index into a global one with a single array
                    // lookup per cell.
                    forSection[i] = g;
                }
                // Biomes, when asked for and the section has them.
                int[] biomeFor = null;
                if (withBiomes && section != null && section.biomePalette() != null) {
                    biomeFor = new int[section.biomePalette().length];
                    for (int i = 0; i < biomeFor.length; i++)
                        biomeFor[i] = biomeIndex.computeIfAbsent(section.biomePalette()[i], k -> biomeIndex.size());
                }
                int y0 = Math.max(box.minY(), sy << 4), y1 = Math.min(box.maxY(), (sy << 4) + 15);
                for (int y = y0; y <= y1; y++)
                    for (int z = z0; z <= z1; z++)
                        for (int x = x0; x <= x1; x++) {
                            // The region can be narrower than its bounds, and cells outside it
                            // stay -1.
                            if (!region.contains(x, y, z)) continue;
                            int lx = x & 15, ly = y & 15, lz = z & 15;
                            int g = forSection[section == null || section.blocks() == null ? 0
                                    : section.blocks()[(ly << 8) | (lz << 4) | lx]];
                            // x varies fastest, then z, then y: with width 10 and depth 5, offset
                            // (2, 1, 3) from the minimum is (1 * 5 + 3) * 10 + 2 = 82.
                            int i = ((y - box.minY()) * depth + (z - box.minZ())) * width + (x - box.minX());
                            raw.states[i] = g;
                            counts[g]++;
                            if (biomeFor != null)
                                raw.biomes[i] = biomeFor[section.biomes() == null ? 0
                                        : section.biomes()[((ly >> 2) << 4) | ((lz >> 2) << 2) | (lx >> 2)]];
                        }
            }

            for (Map<String, Object> be : data.blockEntities()) {
                // decode dropped block entities lacking x, y or z, so these unboxings always find
                // values.
                int x = Nbt.integer(be, "x").intValue(), y = Nbt.integer(be, "y").intValue(), z = Nbt.integer(be, "z").intValue();
                if (!box.contains(x, y, z) || !region.contains(x, y, z)) continue;
                // Only the tile entities that lie in this chunk.
                if ((x >> 4) != cx || (z >> 4) != cz) continue;
                // The same cell index as the block loop, so each tile lines up with the block read
                // from this chunk's sections.
                int i = ((y - box.minY()) * depth + (z - box.minZ())) * width + (x - box.minX());
                raw.tiles.put(i, new TileData(data.dataVersion(), Nbt.string(be, "id"),
                        ChunkNbt.tileData(be)));
            }
        }
        // The LinkedHashMap keeps insertion order, which is index order, so each name's position
        // here equals its global index.
        raw.palette = global.keySet().toArray(new String[0]);
        // Trimmed to the palette size so counts and palette line up entry for entry.
        raw.counts = Arrays.copyOf(counts, global.size());
        raw.biomePalette = biomeIndex.keySet().toArray(new String[0]);
        return raw;
    }

    /// Turn the read cells into an editor clipboard.
    /// `map` translates global palette indices into the target project's indices,
    /// or -1 for blocks that project does not know.
    public static Clipboard toClipboard(Raw raw, int[] map, IntPredicate isAir,
                                        Predicate<String> knownBiome) {
        int[] states = new int[raw.states.length];
        // map needs one entry per global index; unread cells keep -1 and skip the lookup.
        for (int i = 0; i < states.length; i++) states[i] = raw.states[i] < 0 ? -1 : map[raw.states[i]];
        Map<Integer, byte[]> tiles = new HashMap<>();
        for (Map.Entry<Integer, TileData> e : raw.tiles.entrySet()) {
            // A tile entity waiting for a block that is not there would stay orphaned.
            int s = states[e.getKey()];
            if (s < 0 || isAir.test(s)) continue;
            // Only tiles whose cell holds a known, non-air block are encoded.
            tiles.put(e.getKey(), e.getValue().encode());
        }
        Box b = raw.box;
        // The cell and tile maps use the same x-fastest layout that read wrote over the box.
        Clipboard clip = Clipboard.of(b.width(), b.height(), b.depth(), 0, 0, 0, states, tiles);
        if (raw.biomes != null) {
            // Unknown biomes become none, not a wrong guess.
            String[] pal = raw.biomePalette.clone();
            for (int i = 0; i < pal.length; i++) if (!knownBiome.test(pal[i])) pal[i] = null;
            clip.biomes(pal, raw.biomes);
        }
        return clip;
    }

    /// Blocks (by count) whose mapped state is unknown to the target project.
    public static long unknownBlocks(Raw raw, int[] map) {
        long n = 0;
        // map and counts share the global palette order, so each block mapped to -1 adds its whole
        // count.
        for (int i = 0; i < map.length; i++) if (map[i] < 0) n += raw.counts[i];
        return n;
    }
}
