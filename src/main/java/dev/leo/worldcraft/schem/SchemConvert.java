/*
 * Converts a loaded Schematic into a Clipboard and a Clipboard back into a Schematic. Loading maps
 * each cell's palette index through a table built by SchemBlocks.resolve, wraps tile entity
 * compounds as encoded TileData keyed by cell index, converts entities through SchemEntities with
 * the schematic's offset, and filters the biome palette. Saving rebuilds a palette from the
 * clipboard's raw states, decodes TileData bytes back into Id and Data compounds, and converts
 * entities back, dropping any entry that fails to decode rather than failing the save.
 */
package dev.leo.worldcraft.schem;

import dev.leo.worldcraft.edit.Clipboard;
import dev.leo.worldcraft.entity.EntityCopy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/**
 * Between a schematic's model and the editor's clipboard.
 *
 * <p>Blocks, tile entities (stored per cell as {@link TileData} bytes), entities
 * and biomes are carried both ways.
 */
public final class SchemConvert {

    private SchemConvert() {}

    /**
     * A loaded schematic as a clipboard, with what was found on the way.
     *
     * @param placeable     tile entities of a recognised kind
     * @param kept          other tile entities, kept as data, counted by id
     * @param biomes        how many biome palette entries this server knows
     * @param unknownBiomes the biome ids this server does not know
     */
    public record Loaded(Clipboard clipboard, int placeable,
            Map<String, Integer> kept, int biomes, Set<String> unknownBiomes) {
        /** Without biome information. */
        public Loaded(Clipboard clipboard, int placeable, Map<String, Integer> kept) {
            // Biome count 0 and an empty unknown set describe a result with no biomes.
            this(clipboard, placeable, kept, 0, Set.of());
        }
    }

    /**
     * Decodes {@code s}'s blocks and tile entities against {@code map} (from
     * {@link SchemBlocks#resolve}) into a clipboard the editor can paste,
     * judging "nothing" by {@code isAir}. The schematic's offset is kept.
     */
    public static Loaded toClipboard(Schematic s, int[] map, IntPredicate isAir) {
        // The schematic's own data version also serves as the fallback.
        return toClipboard(s, map, isAir, s.dataVersion());
    }

    public static Loaded toClipboard(Schematic s, int[] map, IntPredicate isAir, int fallbackDataVersion) {
        // Accepts every biome, so nothing is stripped.
        return toClipboard(s, map, isAir, fallbackDataVersion, b -> true);
    }

    /**
     * @param knownBiome says whether this server knows a biome; the rest are
     *                   stripped from the palette and listed in the result
     */
    public static Loaded toClipboard(Schematic s, int[] map, IntPredicate isAir, int fallbackDataVersion,
            Predicate<String> knownBiome) {
        int[] blocks = s.blocks();
        int[] states = new int[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            // map must hold an entry for every palette index the blocks use.
            states[i] = map[blocks[i]];
        }
        Map<Integer, byte[]> tiles = new HashMap<>();
        int placeable = 0;
        Map<String, Integer> kept = new TreeMap<>();
        for (var e : s.blockEntities().entrySet()) {
            // Tile entity keys are cell indices into states; an entry on a cell that resolved to
            // air, such as a block the server cannot place, is dropped and counted nowhere.
            if (isAir.test(states[e.getKey()])) {
                // No block left to hold the tile entity.
                continue;
            }
            String id = Nbt.string(e.getValue(), "Id");
            Map<String, Object> data = Nbt.compound(e.getValue(), "Data");
            // TileData is built with the schematic's data version, and a missing Data compound
            // becomes an empty map.
            TileData t = new TileData(s.dataVersion(), id,
                    data == null ? new LinkedHashMap<>() : data);
            if (t.kind() == TileData.Kind.OTHER) {
                // Kept ids are counted with the minecraft: prefix removed, so minecraft:foo counts
                // under foo; both kinds are stored in tiles.
                kept.merge(id.replace("minecraft:", ""), 1, Integer::sum);
            } else {
                placeable++;
            }
            tiles.put(e.getKey(), t.encode());
        }
        int[] o = s.offset();
        Clipboard clip = Clipboard.of(s.width(), s.height(), s.length(), o[0], o[1], o[2], states, tiles);
        // Entities travel with the build.
        java.util.List<EntityCopy> ents = new java.util.ArrayList<>();
        for (Map<String, Object> e : s.entityList()) {
            ents.add(SchemEntities.toCopy(e, o, s.dataVersion(), fallbackDataVersion));
        }
        clip.entities(ents);
        // Biome palette entries this server does not know are cleared and collected.
        Set<String> unknown = new TreeSet<>();
        int biomes = 0;
        if (s.biomes() != null && s.biomePalette() != null) {
            // Cloned so nulling unknown entries leaves the schematic's own palette unchanged.
            String[] pal = s.biomePalette().clone();
            for (int i = 0; i < pal.length; i++) {
                if (pal[i] != null && !knownBiome.test(pal[i])) {
                    unknown.add(pal[i]);
                    pal[i] = null;
                }
            }
            // Biome cells still refer to stripped indices, which now hold null.
            clip.biomes(pal, s.biomes());
            // Example: palette plains, custom:x, null with custom:x unknown gives unknown
            // {custom:x} and biomes 1.
            for (String p : pal) {
                if (p != null) {
                    biomes++;
                }
            }
        }
        return new Loaded(clip, placeable, kept, biomes, unknown);
    }

    /**
     * Snapshots a clipboard into a schematic for saving.
     *
     * @param names raw state id to its namespaced name; negative states are
     *              written as {@code airState}
     * @param dataVersion the game version to stamp
     */
    public static Schematic fromClipboard(Clipboard c, Map<Integer, String> names, String airState,
            int dataVersion, String name, String author, long date) {
        // Palette: one entry per state name, in first-seen order.
        int[] raw = c.rawStates();
        int[] blocks = new int[raw.length];
        Map<String, Integer> palette = new LinkedHashMap<>();
        Map<Integer, Integer> byState = new HashMap<>();
        for (int i = 0; i < raw.length; i++) {
            int s = raw[i];
            // byState caches the palette index per raw state, so each distinct state's name is
            // looked up once.
            Integer idx = byState.get(s);
            if (idx == null) {
                // Every negative state maps to airState, so they all share one palette entry; a
                // non-negative state with no name throws.
                String text = s < 0 ? airState : names.get(s);
                if (text == null) {
                    throw new IllegalArgumentException("no name for state " + s);
                }
                // Keyed by name, so raw states with the same name share an index; a new name takes
                // the next index, 0, 1, 2 in first-seen order.
                idx = palette.computeIfAbsent(text, k -> palette.size());
                byState.put(s, idx);
            }
            blocks[i] = idx;
        }
        // The indices are dense, so inverting name to index fills every slot of the array.
        String[] pal = new String[palette.size()];
        for (var e : palette.entrySet()) {
            pal[e.getValue()] = e.getKey();
        }
        Map<Integer, Map<String, Object>> bes = new HashMap<>();
        for (var e : c.rawTiles().entrySet()) {
            // Only entries TileData.is recognises are saved; others are dropped silently.
            if (!TileData.is(e.getValue())) {
                continue;
            }
            try {
                TileData t = TileData.decode(e.getValue());
                Map<String, Object> be = new LinkedHashMap<>();
                be.put("Id", t.id());
                be.put("Data", t.data());
                bes.put(e.getKey(), be);
            } catch (Nbt.NbtException ignored) {
                // Skip an entry that cannot be decoded rather than fail the save.
            }
        }
        List<Map<String, Object>> ents = new ArrayList<>();
        for (EntityCopy e : c.entities()) {
            try {
                ents.add(SchemEntities.fromCopy(e, c.offset()));
            } catch (Nbt.NbtException ignored) {
                // As with tile entities: one bad entry does not lose a save.
            }
        }
        Schematic out = new Schematic(3, dataVersion, c.width(), c.height(), c.depth(), c.offset(),
                pal, blocks, bes, ents.size(), 0, name, author, date, ents);
        // Biomes are written only when the clipboard has them and a non-empty name list, and
        // withBiomes's result replaces out.
        if (c.hasBiomes() && !c.biomeNames().isEmpty()) {
            // Cloned so negative entries can be rewritten without changing the clipboard's biome
            // array.
            int[] bio = c.rawBiomes().clone();
            for (int i = 0; i < bio.length; i++) {
                if (bio[i] < 0) {
                    bio[i] = 0;      // unset cells take the first palette entry
                }
            }
            out = out.withBiomes(c.biomeNames().toArray(new String[0]), bio);
        }
        return out;
    }
}
