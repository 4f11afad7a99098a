/*
 * Maps every palette entry of a schematic to a state id interned in a StateTable, in one pass.
 * Each entry's material name is normalised, tried as is and then through RENAMED, and its state is
 * checked by BlockRegistry.canonical; a rejected state falls back to the default state with
 * accepted properties added back. Entries that never resolve map to the air state, and all but
 * null slots are tallied by material, weighted by counts, which counts(Schematic) can supply.
 */
package dev.leo.worldcraft.schem;

import dev.leo.worldcraft.block.BlockRegistry;
import dev.leo.worldcraft.block.StateTable;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * From a schematic's palette to state ids this server places.
 *
 * <p>Renamed ids are taken through an explicit table, a state whose properties
 * the server rejects keeps the properties it accepts, and a block the server
 * cannot place at all becomes air and is reported, grouped by name and weighted
 * by how many blocks each lost.
 */
public final class SchemBlocks {

    /** An id to the name it may be known under instead; both directions are kept. */
    static final Map<String, String> RENAMED = Map.of(
            "minecraft:grass", "minecraft:short_grass",
            "minecraft:short_grass", "minecraft:grass",
            "minecraft:grass_path", "minecraft:dirt_path",
            "minecraft:dirt_path", "minecraft:grass_path",
            "minecraft:chain", "minecraft:iron_chain",
            "minecraft:iron_chain", "minecraft:chain");

    /**
     * @param map           palette index to interned state id, air for the
     *                      blocks this server cannot place
     * @param unknown       how many blocks were assigned air as a result
     * @param unknownByName the dropped material and the count of blocks lost
     *                      to it, largest first
     * @param adjusted      states rewritten because a property was rejected
     * @param renamed       materials resolved through the rename table
     */
    public record Result(int[] map, long unknown,
            java.util.Map<String, Long> unknownByName, int adjusted, int renamed) {}

    private SchemBlocks() {}

    /**
     * @param counts how many blocks use each palette entry, or null when the
     *               caller does not know; without it the report counts nothing
     */
    public static Result resolve(String[] palette, long[] counts, BlockRegistry registry,
            StateTable table) {
        // A copy of the registry's block names, so each membership test is a hash lookup.
        Set<String> known = new HashSet<>(registry.blocks());
        // Air is interned once up front and shared by every entry that falls back to it.
        int air = table.intern(registry.canonical("minecraft:air"));
        int[] map = new int[palette.length];
        Map<String, Long> unknown = new TreeMap<>();
        long unknownBlocks = 0;
        int adjusted = 0;
        int renamed = 0;
        for (int i = 0; i < palette.length; i++) {
            if (palette[i] == null) {
                // Null palette slots become air without being counted in the report.
                map[i] = air;
                continue;
            }
            // Example: " Grass[snowy=true] " trims to Grass[snowy=true] and gives material
            // minecraft:grass after lowercasing and adding the default namespace; the property
            // text goes to parseProperties as written.
            String state = palette[i].trim();
            int b = state.indexOf('[');
            String mat = (b < 0 ? state : state.substring(0, b)).toLowerCase(Locale.ROOT);
            if (!mat.contains(":")) {
                mat = "minecraft:" + mat;
            }
            Map<String, String> props = StateTable.parseProperties(state);
            String use = mat;
            // The rename is tried only when the exact name is unknown, and counts as renamed even
            // if its state later fails and the entry ends up as air.
            if (!known.contains(mat)) {
                String other = RENAMED.get(mat);
                use = other != null && known.contains(other) ? other : null;
                if (use != null) {
                    renamed++;
                }
            }
            String canonical = use == null ? null : canonical(registry, use, props);
            if (canonical == null && use != null) {
                // The state is rejected, the block is not: start from the
                // default state and add the properties back one at a time,
                // keeping each one the server accepts.
                Map<String, String> ok = new LinkedHashMap<>();
                canonical = canonical(registry, use, ok);
                if (canonical != null) {
                    // Each property is tested together with those already kept, in props'
                    // iteration order. Example: facing=north and bogus=1 over an accepted default
                    // keep facing, drop bogus, and leave canonical at the state with facing only.
                    for (Map.Entry<String, String> e : props.entrySet()) {
                        ok.put(e.getKey(), e.getValue());
                        String c = canonical(registry, use, ok);
                        if (c == null) {
                            ok.remove(e.getKey());
                        } else {
                            canonical = c;
                        }
                    }
                    // Counted even when every property was dropped; not counted when the default
                    // state itself is rejected, which leaves the entry unplaceable.
                    adjusted++;
                }
            }
            if (canonical == null) {
                // Unplaceable: air, and counted in the report.
                map[i] = air;
                // Tallied under the normalised name rather than the rename, and with 0 when counts
                // is null, so each lost material is still listed.
                long n = counts == null ? 0 : counts[i];
                unknownBlocks += n;
                unknown.merge(mat, n, Long::sum);
            } else {
                map[i] = table.intern(canonical);
            }
        }
        Map<String, Long> sorted = new LinkedHashMap<>();
        // The TreeMap is alphabetical and the stream sort is stable, so materials with equal
        // counts stay alphabetical under the descending count order.
        unknown.entrySet().stream()
                .sorted((x, y) -> Long.compare(y.getValue(), x.getValue()))
                .forEach(e -> sorted.put(e.getKey(), e.getValue()));
        return new Result(map, unknownBlocks, sorted, adjusted, renamed);
    }

    private static String canonical(BlockRegistry registry, String material,
            Map<String, String> props) {
        try {
            // An IllegalArgumentException from building or canonicalising the state means
            // rejection and becomes null.
            return registry.canonical(StateTable.withProperties(material, props));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** How many blocks use each palette index, for {@link #resolve}. */
    public static long[] counts(Schematic s) {
        long[] c = new long[s.palette().length];
        // Each block value is used directly as a palette index, so it must lie from 0 to palette
        // length minus one.
        for (int b : s.blocks()) {
            c[b]++;
        }
        return c;
    }
}
