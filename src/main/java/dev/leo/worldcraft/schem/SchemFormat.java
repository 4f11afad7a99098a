/*
 * Reads Sponge schematic NBT of versions 1 to 3 into a Schematic, and writes a Schematic back as
 * version 3. Reading inflates under a size cap taken from the block limit, finds the schematic
 * compound, and checks the version and the dimensions before it decodes any block data. It then
 * builds the palette, the varint block indices, the block entities keyed by linear index, the
 * offset, the metadata and the entities, and biomes attaches biome data last through withBiomes.
 * Writing builds the same shape from nested LinkedHashMaps under a root "Schematic" compound.
 * Palettes become name-to-index maps and indices become varints. Every decoded index must name a
 * palette entry.
 */
package dev.leo.worldcraft.schem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Sponge {@code .schem} file, versions 1, 2 and 3. All three keep the same numbers; only the
 * spelling around them changes.
 */
public final class SchemFormat {
    /** Sides are stored as unsigned shorts, so a schematic wider than this cannot be written. */
    public static final int MAX_SIDE = 0xFFFF;

    private SchemFormat() {}

    /**
     * How big the inflated bytes can be. Sized to the block limit, so the limit can be raised with
     * it: 4 bytes a block and 32 MiB more.
     */
    public static long maxUncompressed(long maxBlocks) {
        // The arithmetic is in long because maxBlocks is long. Example: maxBlocks 1,000,000 gives
        // 4,000,000 + 33,554,432 = 37,554,432 bytes.
        return 4 * maxBlocks + 32L * 1024 * 1024;
    }

    public static Schematic read(byte[] file, long maxBlocks) throws Nbt.NbtException {
        // The cap applies while inflating, so an oversized payload fails before any NBT is parsed.
        var root = Nbt.read(Nbt.gunzip(file, maxUncompressed(maxBlocks)));
        var s = root.tag();
        // Some files wrap everything in a "Schematic" compound; others keep it at the root.
        if (!s.containsKey("Version") && Nbt.compound(s, "Schematic") != null) {
            s = Nbt.compound(s, "Schematic");
        }
        var ver = Nbt.integer(s, "Version");
        if (ver == null) {
            throw new Nbt.NbtException("this is not a Sponge schematic (.schem): it has no Version");
        }
        int version = ver.intValue();
        if (version < 1 || version > 3) {
            throw new Nbt.NbtException("this .schem is version " + version + "; Worldcraft reads versions 1 to 3");
        }

        // Each side is read as an unsigned 16-bit value, so the product is taken in long: 65535³
        // would overflow int.
        int w = side(s, "Width"), h = side(s, "Height"), l = side(s, "Length");
        long volume = (long) w * h * l;
        // The volume check comes before any decoding, so the arrays below are sized from a volume
        // already within maxBlocks.
        if (volume > maxBlocks) {
            throw new Nbt.NbtException("it has " + String.format(java.util.Locale.ROOT, "%,d", volume)
                    + " blocks (" + w + "×" + h + "×" + l + "); the limit is "
                    + String.format(java.util.Locale.ROOT, "%,d", maxBlocks) + " (schematics.max_blocks)");
        }

        var dv = Nbt.integer(s, "DataVersion");
        // -1 stands for a missing DataVersion and is passed on as is.
        int dataVersion = dv == null ? -1 : dv.intValue();

        // Blocks live under "Blocks" from version 3, and straight in the root before it.
        var blocksTag = version == 3 ? Nbt.compound(s, "Blocks") : s;
        if (blocksTag == null) {
            throw new Nbt.NbtException("it has no Blocks");
        }
        var paletteTag = Nbt.compound(blocksTag, "Palette");
        var dataTag = blocksTag.get(version == 3 ? "Data" : "BlockData");
        if (paletteTag == null) {
            throw new Nbt.NbtException("it has no block palette");
        }
        // The pattern binds raw only when the tag is a byte array, so a missing tag or one of
        // another type is refused.
        if (!(dataTag instanceof byte[] raw)) {
            throw new Nbt.NbtException("it has no block data");
        }

        String[] palette = palette(paletteTag, volume);
        // Decoding fails unless the data holds exactly volume varints.
        int[] blocks = VarInts.decode(raw, (int) volume);
        for (int b : blocks) {
            // Gaps in the palette are null, so an index that lands in a gap is refused along with
            // indices out of range.
            if (b < 0 || b >= palette.length || palette[b] == null) {
                throw new Nbt.NbtException("the block data uses a palette entry that does not exist (" + b + ")");
            }
        }

        // Block entities by their index in the blocks; the ones that cannot be placed are counted.
        var tiles = new HashMap<Integer, Map<String, Object>>();
        int bad = 0;
        // Before version 3 the block entities may live in TileEntities instead.
        var bes = (version == 3)
                ? Nbt.list(blocksTag, "BlockEntities")
                : Nbt.list(blocksTag, "BlockEntities") == null
                        ? Nbt.list(s, "TileEntities")
                        : Nbt.list(blocksTag, "BlockEntities");
        // An entity that cannot be placed is counted in bad and skipped rather than failing the
        // whole read.
        if (bes != null) {
            for (Object o : bes.items()) {
                var be = o instanceof Map ? cast(o) : null;
                // Pos must be an int array of exactly three values, read as x, y, z.
                int[] pos = be == null ? null : be.get("Pos") instanceof int[] p && p.length == 3 ? p : null;
                // "Id" is preferred and lowercase "id" is the fallback. An entry with neither is
                // counted as bad.
                String id = be == null ? null : Nbt.string(be, "Id") != null ? Nbt.string(be, "Id") : Nbt.string(be, "id");
                if (pos == null || id == null || pos[0] < 0 || pos[1] < 0 || pos[2] < 0
                        || pos[0] >= w || pos[1] >= h || pos[2] >= l) {
                    bad++;
                    continue;
                }
                // In version 3 the contents are under "Data"; before it they are the entry itself,
                // minus what is position or identity.
                var d = version == 3 ? Nbt.compound(be, "Data") : null;
                if (version == 3 && d == null) {
                    d = new LinkedHashMap<>();
                } else if (version != 3) {
                    // The shallow copy lets position and identity keys be dropped without changing
                    // be itself.
                    d = new LinkedHashMap<>(be);
                    d.remove("Pos");
                    d.remove("Id");
                    d.remove("id");
                    d.remove("ContentVersion");
                }
                var norm = new LinkedHashMap<String, Object>();
                norm.put("Id", id);
                norm.put("Data", d);
                // The index is x + z·w + y·w·l. Example: w=4, l=3, Pos (1,2,2) gives 1 + 8 + 24 =
                // 33. A later entry at the same position replaces an earlier one.
                tiles.put((pos[0] + pos[2] * w + pos[1] * w * l), norm);
            }
        }

        // ENTITIES
        var ents = Nbt.list(s, "Entities");
        // The array is cloned so the schematic does not share it with the parsed tree. A missing
        // or malformed Offset means zero.
        int[] offset = s.get("Offset") instanceof int[] o && o.length == 3 ? o.clone() : new int[3];
        // Before version 3, WorldEdit's offset in Metadata takes the place of Offset when present.
        var meta = Nbt.compound(s, "Metadata");
        if (version < 3 && meta != null) {
            var ox = Nbt.integer(meta, "WEOffsetX");
            var oy = Nbt.integer(meta, "WEOffsetY");
            var oz = Nbt.integer(meta, "WEOffsetZ");
            // All three WE offsets must be present. A partial set leaves Offset in place.
            if (ox != null && oy != null && oz != null) {
                offset = new int[] { ox.intValue(), oy.intValue(), oz.intValue() };
            }
        }
        String name = meta == null ? null : Nbt.string(meta, "Name");
        String author = meta == null ? null : Nbt.string(meta, "Author");
        var date = meta == null ? null : Nbt.integer(meta, "Date");
        // The entities, as SchemEntities reads them.
        var entitiesBad = new int[1];
        List<Map<String, Object>> entityList = SchemEntities.read(ents, version, entitiesBad);
        // entities is the raw size of the Entities list, which need not match the size of
        // entityList. A missing Date becomes 0.
        var out = new Schematic(version, dataVersion, w, h, l, offset, palette, blocks, tiles,
                ents == null ? 0 : ents.items().size(), bad, name, author, date == null ? 0 : date, entityList);
        return biomes(out, s, version, volume);
    }

    /**
     * The biome block of a schematic. v3 nests it under Biomes (palette and packed varints, per
     * block like the blocks themselves); earlier versions keep BiomePalette/BiomeData at the root,
     * one biome for every column. A biome index past the palette is a damaged file, like a block
     * one, and is refused the same way.
     */
    private static Schematic biomes(Schematic sc, Map<String, Object> s, int version, long volume)
            throws Nbt.NbtException {
        Map<String, Object> paletteTag;
        Object dataTag;
        if (version == 3) {
            var b = Nbt.compound(s, "Biomes");
            // A version 3 file without Biomes is returned unchanged; this is not an error.
            if (b == null) {
                return sc;
            }
            paletteTag = Nbt.compound(b, "Palette");
            dataTag = b.get("Data");
        } else {
            paletteTag = Nbt.compound(s, "BiomePalette");
            dataTag = s.get("BiomeData");
        }
        // A missing palette, or data that is not a byte array, means no biomes rather than a
        // failure.
        if (paletteTag == null || !(dataTag instanceof byte[] raw)) {
            return sc;
        }
        int w = sc.width(), h = sc.height(), l = sc.length();
        // Version 3 stores one biome per block and earlier versions one per column. Example: 4×2×3
        // gives 24 and 12.
        long count = version == 3 ? volume : (long) w * l;
        // palette bounds indices by count, and its error messages say "block palette" even for
        // biomes.
        String[] palette = palette(paletteTag, count);
        int[] read = VarInts.decode(raw, (int) count);
        for (int b : read) {
            if (b < 0 || b >= palette.length || palette[b] == null) {
                throw new Nbt.NbtException("the biome data uses a palette entry that does not exist (" + b + ")");
            }
        }
        int[] perBlock;
        if (version == 3) {
            perBlock = read;
        } else {
            // Column index x + z·w within one layer matches the block index minus y·w·l. Copying
            // the column array into every layer therefore gives each block its column's biome.
            // Example: w=4, l=3 gives wl=12, so layer 1 fills 12..23.
            perBlock = new int[(int) volume];
            // BiomeData is column (x + z × width), blocks are layer-major — copy layer by layer.
            int wl = w * l;
            for (int y = 0; y < h; y++) {
                System.arraycopy(read, 0, perBlock, y * wl, wl);
            }
        }
        return sc.withBiomes(palette, perBlock);
    }

    private static int side(Map<String, Object> s, String key) throws Nbt.NbtException {
        var v = Nbt.integer(s, key);
        if (v == null) {
            throw new Nbt.NbtException("it has no " + key);
        }
        // The mask reads the stored short as unsigned, so -1 becomes 65535.
        int n = (int) (v & 0xFFFF);
        if (n == 0) {
            throw new Nbt.NbtException("it is empty (" + key + " is 0)");
        }
        return n;
    }

    /** The palette as an array: each name at its index. */
    private static String[] palette(Map<String, Object> p, long volume) throws Nbt.NbtException {
        // The first pass validates values and finds the highest index; the second pass fills the
        // array.
        int max = -1;
        for (var e : p.entrySet()) {
            // Non-integer or negative indices mean a damaged palette.
            if (!(e.getValue() instanceof Integer i) || i < 0) {
                throw new Nbt.NbtException("the block palette is damaged ('" + e.getKey() + "')");
            }
            max = Math.max(max, i);
        }
        if (max < 0) {
            throw new Nbt.NbtException("the block palette is empty");
        }
        // No index can be larger than the blocks and the palette allow, nor past 4194304.
        if (max > Math.min(volume + p.size(), 4194304)) {
            throw new Nbt.NbtException("the block palette is damaged (index " + max + ")");
        }
        var out = new String[max + 1];
        for (var e : p.entrySet()) {
            int i = ((Integer) e.getValue()).intValue();
            // Duplicate indices are refused. Unused indices stay null, and callers reject them
            // when they are used.
            if (out[i] != null) {
                throw new Nbt.NbtException("the block palette uses " + i + " twice");
            }
            out[i] = e.getKey();
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    // ─────────────────────────────── WRITING (schem3) ───────────────────────────────

    /**
     * Serialises to Sponge v3. The header fields (Width, Height, Length, Offset) go before the
     * block data.
     */
    public static byte[] write(Schematic s, String pluginVersion) {
        // Sides are written as shorts. 65535 casts to -1, which side reads back as 65535, but
        // anything larger would wrap.
        if (s.width() > MAX_SIDE || s.height() > MAX_SIDE || s.length() > MAX_SIDE) {
            throw new IllegalArgumentException("a schematic side can be at most " + MAX_SIDE + " blocks");
        }
        var sc = new LinkedHashMap<String, Object>();
        sc.put("Version", 3);
        sc.put("DataVersion", s.dataVersion());

        var meta = new LinkedHashMap<String, Object>();
        if (s.name() != null) {
            meta.put("Name", s.name());
        }
        if (s.author() != null) {
            meta.put("Author", s.author());
        }
        // Date is always written, as 0 when the schematic had none.
        meta.put("Date", s.date());
        var own = new LinkedHashMap<String, Object>();
        own.put("Version", pluginVersion);
        meta.put("Worldcraft", own);
        sc.put("Metadata", meta);

        sc.put("Width", (short) s.width());
        sc.put("Height", (short) s.height());
        sc.put("Length", (short) s.length());
        // The clone keeps the written tree from sharing the schematic's array.
        sc.put("Offset", s.offset().clone());

        var blocks = new LinkedHashMap<String, Object>();
        var palette = new LinkedHashMap<String, Object>();
        for (int i = 0; i < s.palette().length; i++) {
            if (s.palette()[i] != null) palette.put(s.palette()[i], i);
        }
        blocks.put("Palette", palette);
        // encode throws on a negative index.
        blocks.put("Data", VarInts.encode(s.blocks()));

        var bes = new ArrayList<Object>();
        // Pos inverts the linear index. Example: w=4, l=3, wl=12, i=33 gives x=1, y=33/12=2,
        // z=(33%12)/4=2. Sorting by key makes the output order repeatable.
        int wl = s.width() * s.length();
        s.blockEntities().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            int i = e.getKey();
            var be = new LinkedHashMap<String, Object>();
            be.put("Pos", new int[] { i % s.width(), i / wl, (i % wl) / s.width() });
            be.put("Id", e.getValue().get("Id"));
            Object d = e.getValue().get("Data");
            // Data that is not a compound is written as an empty one, so each entry always carries
            // Data.
            be.put("Data", d instanceof Map ? d : new LinkedHashMap<String, Object>());
            bes.add(be);
        });
        // A compound list, written even when empty.
        blocks.put("BlockEntities", new Nbt.TagList(Nbt.COMPOUND, bes));
        sc.put("Blocks", blocks);

        // Biomes are written only when both the palette and the indices exist.
        if (s.biomes() != null && s.biomePalette() != null) {
            var bio = new LinkedHashMap<String, Object>();
            var bp = new LinkedHashMap<String, Object>();
            for (int i = 0; i < s.biomePalette().length; i++) {
                if (s.biomePalette()[i] != null) bp.put(s.biomePalette()[i], i);
            }
            bio.put("Palette", bp);
            bio.put("Data", VarInts.encode(s.biomes()));
            sc.put("Biomes", bio);
        }
        if (!s.entityList().isEmpty()) {
            var ents = new ArrayList<Object>();
            for (var e : s.entityList()) {
                var out = new LinkedHashMap<String, Object>(e);
                // A double-array Pos becomes a list of doubles. Any other Pos passes
                // through untouched.
                if (out.get("Pos") instanceof double[] p) {
                    out.put("Pos", new Nbt.TagList(Nbt.DOUBLE, List.of(p[0], p[1], p[2])));
                }
                ents.add(out);
            }
            sc.put("Entities", new Nbt.TagList(Nbt.COMPOUND, ents));
        }

        var root = new LinkedHashMap<String, Object>();
        // The unnamed root holds only "Schematic", which read unwraps because the root has no
        // Version.
        root.put("Schematic", sc);
        return Nbt.gzip(Nbt.write("", root));
    }
}
