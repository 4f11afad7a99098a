/*
 * Decodes one chunk's uncompressed NBT, as returned by RegionFile, into a Data record holding a
 * Kind, the DataVersion, the sections keyed by Y and the usable block entities. decode first
 * rejects chunks that cannot be parsed, that use the old layout or that are unfinished. It then
 * unpacks each section's block and biome palette indices through bits and unpack, turning every
 * structural fault into a BROKEN result rather than an exception. Section answers per-cell lookups
 * from those arrays, pack writes indices back in the same long-packed layout, and tileData strips
 * the id and position from a block entity.
 */
package dev.leo.worldcraft.snapshot;

import dev.leo.worldcraft.schem.Nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/// Turn the NBT of one chunk from a region file into its sections.
///
/// This is the format the game writes for every chunk since [#MIN_DATA_VERSION].
/// Older chunks keep their sections differently and would need another layout;
/// they are skipped and reported, never silently guessed at.
public final class ChunkNbt {

    /// The oldest chunk DataVersion this reads.
    public static final int MIN_DATA_VERSION = 2860;

    /**
     * Used as the one-entry palette of a section without block_states, so that section reads as
     * all air; Restore does the same for a Y with no section at all.
     */
    public static final String AIR = "minecraft:air";

    /// Why a chunk could not be used.
    public enum Kind {
        /// Saved and readable.
        OK,
        /// Saved in an older layout; skipped, never guessed at.
        OLD,
        /// Saved, but the terrain was not finished (a freshly generated chunk).
        UNFINISHED,
        /// Not a valid chunk.
        BROKEN
    }

    /// One 16x16x16 piece of a chunk's terrain, as palette indices.
    /// `block` reads `(y << 8 | z << 4 | x)`; the real array is `long` packed, unpacked on read.
    /// A section with one block type has no `data` at all (then `blocks` is null).
    /// Biomes are stored every 4x4x4: entry `(y >> 2 << 4 | z >> 2 << 2 | x >> 2)`.
    public record Section(String[] palette, int[] blocks, String[] biomePalette, int[] biomes) {

        /// The block at section-local (x, y, z) each 0..15.
        public String block(int x, int y, int z) {
            // Example: x=3, y=2, z=1 gives 512 | 16 | 3 = 531, so y is the slowest axis and x the
            // fastest.
            int index = (y << 8) | (z << 4) | x;
            // When blocks is null the section has a single block type, so palette[0] answers for
            // every cell.
            return palette[blocks == null ? 0 : blocks[index]];
        }

        /// The biome at section-local (x, y, z) each 0..15.
        public String biome(int x, int y, int z) {
            // A section decoded without a biomes compound has no biome palette, so the answer is
            // null rather than a guess.
            if (biomePalette == null) return null;
            // Each biome covers a 4x4x4 cube, so every coordinate is divided by 4 first: x=5, y=9,
            // z=14 gives (2 << 4) | (3 << 2) | 1 = 45 of 64 cells.
            int cell = ((y >> 2) << 4) | ((z >> 2) << 2) | (x >> 2);
            return biomePalette[biomes == null ? 0 : biomes[cell]];
        }
    }

    /// A decoded chunk: its sections by their `Y`, and its tile entities.
    /// A tile entity carries `x,y,z,id` and may carry `keepPacked`; its other keys
    /// are the entity's own data.
    public record Data(Kind kind, String problem, int dataVersion, Map<Integer, Section> sections,
                       List<Map<String, Object>> blockEntities) {
        static Data not(Kind kind, String problem) {
            // Version 0 and empty collections let callers read every field of a rejected chunk
            // without null checks.
            return new Data(kind, problem, 0, Map.of(), List.of());
        }
    }

    private ChunkNbt() {}

    /// Decode one chunk's uncompressed NBT.
    public static Data decode(byte[] nbt) {
        final Map<String, Object> root;
        try {
            // Only the root compound is kept, and any parse failure becomes a BROKEN result
            // carrying the parser's message.
            root = Nbt.read(nbt).tag();
        } catch (Nbt.NbtException e) {
            return Data.not(Kind.BROKEN, e.getMessage());
        }

        Long version = Nbt.integer(root, "DataVersion");
        // A missing DataVersion, one below the minimum, or a root still wrapped in a Level
        // compound all mean the older layout, which is not read.
        if (version == null || version < MIN_DATA_VERSION || root.containsKey("Level"))
            return Data.not(Kind.OLD, "");
        String status = Nbt.string(root, "Status");
        // Only a fully generated chunk is used; the problem text is the status found, or "null"
        // when there is none.
        if (status == null || (!status.equals("full") && !status.equals("minecraft:full")))
            return Data.not(Kind.UNFINISHED, String.valueOf(status));

        // A TreeMap keeps the sections ordered by Y.
        Map<Integer, Section> sections = new TreeMap<>();
        try {
            Nbt.TagList list = Nbt.list(root, "sections");
            if (list != null) {
                for (Object item : list.items()) {
                    // Every structural fault throws IllegalArgumentException, and the catch below
                    // turns the whole chunk into BROKEN instead of a partly read one.
                    if (!(item instanceof Map<?, ?> raw)) throw new IllegalArgumentException("a section is not a compound");
                    @SuppressWarnings("unchecked") Map<String, Object> s = (Map<String, Object>) raw;
                    Long y = Nbt.integer(s, "Y");
                    if (y == null) throw new IllegalArgumentException("a section has no Y");

                    Map<String, Object> block = Nbt.compound(s, "block_states");
                    Map<String, Object> bio = Nbt.compound(s, "biomes");
                    String[] palette = block == null ? new String[]{AIR} : blockPalette(Nbt.list(block, "palette"));
                    // Block indices never use fewer than 4 bits, so a palette of 2 still packs 16
                    // per long over 4096 cells.
                    int[] blocks = block == null ? null
                            : unpack(block.get("data"), Math.max(4, bits(palette.length)), 16 * 16 * 16,
                                    palette.length);
                    String[] bioPal = bio == null ? null : biomePalette(Nbt.list(bio, "palette"));
                    int[] biomes = bioPal == null ? null
                            : unpack(bio.get("data"), bits(bioPal.length), 64, bioPal.length);
                    sections.put(y.intValue(), new Section(palette, blocks, bioPal, biomes));
                }
            }
        } catch (IllegalArgumentException e) {
            return Data.not(Kind.BROKEN, e.getMessage());
        }

        List<Map<String, Object>> ents = new ArrayList<>();
        Nbt.TagList entities = Nbt.list(root, "block_entities");
        if (entities != null) {
            for (Object item : entities.items()) {
                // Entries that are not compounds, or that lack id, x, y or z, are dropped, so
                // Restore can unbox the coordinates without null checks.
                if (!(item instanceof Map<?, ?> raw)) continue;
                @SuppressWarnings("unchecked") Map<String, Object> b = (Map<String, Object>) raw;
                if (Nbt.string(b, "id") == null || Nbt.integer(b, "x") == null || Nbt.integer(b, "y") == null
                        || Nbt.integer(b, "z") == null)
                    continue;
                ents.add(b);
            }
        }
        return new Data(Kind.OK, "", version.intValue(), sections, ents);
    }

    /// The bits each index needs.  A palette of 1 needs none (no data array).
    static int bits(int paletteSize) {
        // Example: size 5 gives 5 - 1 = 4, whose highest set bit is bit 2, so 3 bits; sizes 0 and
        // 1 give 0.
        return paletteSize <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(paletteSize - 1);
    }

    private static String[] blockPalette(Nbt.TagList list) {
        // An empty or absent palette fails the section, because every index must point into it.
        if (list == null || list.items().isEmpty()) throw new IllegalArgumentException("a section has no block palette");
        String[] out = new String[list.items().size()];
        for (int i = 0; i < out.length; i++) {
            if (!(list.items().get(i) instanceof Map<?, ?> entry))
                throw new IllegalArgumentException("a block palette entry is not a compound");
            @SuppressWarnings("unchecked") Map<String, Object> e = (Map<String, Object>) entry;
            out[i] = state(e);
        }
        return out;
    }

    /// The block as `name[prop=value,…]` with the properties sorted.
    static String state(Map<String, Object> e) {
        String name = Nbt.string(e, "Name");
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("a block palette entry has no name");
        // A name without a namespace gets the default prefix, so the same block always yields the
        // same palette key.
        if (!name.contains(":")) name = "minecraft:" + name;
        Map<String, Object> props = Nbt.compound(e, "Properties");
        if (props == null || props.isEmpty()) return name;
        StringBuilder sb = new StringBuilder(name).append('[');
        boolean first = true;
        // Copying into a TreeMap sorts properties by key, so stone with waterlogged=false and
        // facing=north always yields stone[facing=north,waterlogged=false] after the prefix,
        // whatever the stored order.
        for (Map.Entry<String, Object> p : new TreeMap<>(props).entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append(p.getKey()).append('=').append(p.getValue());
        }
        return sb.append(']').toString();
    }

    private static String[] biomePalette(Nbt.TagList list) {
        if (list == null || list.items().isEmpty()) throw new IllegalArgumentException("a section has no biome palette");
        String[] out = new String[list.items().size()];
        for (int i = 0; i < out.length; i++) {
            if (!(list.items().get(i) instanceof String id))
                throw new IllegalArgumentException("a biome palette entry is not text");
            out[i] = id.contains(":") ? id : "minecraft:" + id;
        }
        return out;
    }

    /// The packed indices: a long array where each index takes `bits` bits and entries
    /// never cross a long (so they are `64 / bits` per long).
    static int[] unpack(Object data, int bits, int entries, int paletteSize) {
        // Returning null matches Section's one-type convention; the paletteSize test matters for
        // blocks, whose bits are never below 4 even for a palette of 1.
        if (bits == 0 || paletteSize == 1) return null;
        if (!(data instanceof long[] longs))
            throw new IllegalArgumentException("a section with " + paletteSize + " entries has no data");
        int perLong = 64 / bits;
        // The array must hold exactly ceil(entries / perLong) longs: 5 bits gives 12 per long, so
        // (4096 + 11) / 12 = 342 longs, with the top 4 bits of each unused.
        if (longs.length != (entries + perLong - 1) / perLong)
            throw new IllegalArgumentException("packed data of the wrong length");
        long mask = (1L << bits) - 1;
        int[] out = new int[entries];
        for (int i = 0; i < entries; i++) {
            // Entry i sits in long i / perLong starting at bit (i % perLong) * bits; with 5 bits,
            // entry 13 is in long 1 from bit 5.
            int v = (int) ((longs[i / perLong] >>> ((i % perLong) * bits)) & mask);
            // The bit width can hold values past the palette's end, such as 3 bits for a palette
            // of 5, so each index is checked against the real size.
            if (v >= paletteSize) throw new IllegalArgumentException("a block points outside the palette");
            out[i] = v;
        }
        return out;
    }

    /// Pack indices the same way.
    public static long[] pack(int[] values, int bits) {
        // Values are not masked, so each must be below 1 << bits to stay within its own slot; the
        // long count follows the same rule as unpack.
        int perLong = 64 / bits;
        long[] out = new long[(values.length + perLong - 1) / perLong];
        for (int i = 0; i < values.length; i++)
            out[i / perLong] |= (long) values[i] << ((i % perLong) * bits);
        return out;
    }

    /// The data to keep for a tile entity: what remains once its id and coordinates are
    /// set aside.
    public static Map<String, Object> tileData(Map<String, Object> blockEntity) {
        // Working on a copy leaves the caller's map unchanged, and keepPacked is removed along
        // with the id and coordinates.
        Map<String, Object> data = new LinkedHashMap<>(blockEntity);
        for (String k : List.of("id", "x", "y", "z", "keepPacked")) data.remove(k);
        return data;
    }
}
