/*
 * Holds a copied cuboid of block states in a flat y-major int array, with tile nbt in a sparse
 * index-keyed map, optional per-block biomes interned into a name list, and carried entities.
 * Cells are addressed relative to the copy origin through the stored offsets, which at, tileAt and
 * biomeAt subtract before bounds-checking. A Transform is only recorded on the clipboard; target,
 * size, biomeFor and entitiesAt read through it lazily. baked rebuilds new arrays with the
 * transform applied, using the private constructor. The raw accessors hand the codec the
 * source-orientation data unturned.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.entity.EntityCopy;
import dev.leo.worldcraft.region.Box;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntUnaryOperator;

/**
 * An in-memory cuboid of block states and tile data.
 *
 * <p>Cells hold state IDs, absent cells are -1, and tile nbt rides in a
 * sparse map beside the array. Biomes are optional and kept per block as
 * indices into a name list. Carried entities are re-aimed with the same
 * transform as the blocks.
 *
 * <p>Offsets are the content minimum minus the origin the contents were
 * copied from.
 */
public final class Clipboard {

    private final int w;
    private final int h;
    private final int d;
    /**
     * Offsets place the content's minimum corner relative to the copy origin, so origin-relative
     * coordinates minus an offset give an array cell.
     */
    private final int offX;   // content minimum minus origin
    private final int offY;
    private final int offZ;
    /**
     * One entry per cell of w*h*d, laid out by index(); -1 marks a cell with no content.
     */
    private final int[] states;
    /**
     * Keyed by the same flat index as states, so a tile follows its cell only as long as the
     * layout is unchanged.
     */
    private final Map<Integer, byte[]> tiles = new HashMap<>();
    /**
     * Recorded, not applied; the state array always stays in source orientation until baked.
     */
    private Transform transform = Transform.IDENTITY;
    /** Point the contents were copied from; null when built from a decoded body. */
    private int[] source;
    /** Entities inside, as taken ({@link EntityCopy}); re-aimed with the blocks. */
    private List<EntityCopy> entities = List.of();
    /** Per-block biome name IDs over the whole box ({@code index} order); null = none. */
    private int[] biomes;
    /**
     * biomeNames and biomeIndex intern biome names: the list gives the palette order and the map
     * finds an existing slot in one lookup.
     */
    private final List<String> biomeNames = new ArrayList<>();
    private final Map<String, Integer> biomeIndex = new HashMap<>();

    /**
     * An empty clipboard (all cells -1) over the box.
     *
     * @param originX where the contents were copied from
     */
    public Clipboard(Box box, int originX, int originY, int originZ) {
        this.source = new int[]{originX, originY, originZ};
        long v = box.volume();
        // Leaves headroom below Integer.MAX_VALUE, since arrays close to that length can fail to
        // allocate on common JVMs.
        if (v > Integer.MAX_VALUE - 8) {
            throw new IllegalArgumentException("too big");
        }
        this.w = box.width();
        this.h = box.height();
        this.d = box.depth();
        // Example: a box with minimum (10, 64, 5) copied from origin (12, 64, 0) gives offsets
        // (-2, 0, 5).
        this.offX = box.minX() - originX;
        this.offY = box.minY() - originY;
        this.offZ = box.minZ() - originZ;
        this.states = new int[(int) v];
        // Every cell starts absent, so cells put never writes read back as -1 and are skipped by
        // distinct and Census.
        Arrays.fill(this.states, -1);
    }

    /** A finished clipboard from an on-disk body; offsets are box minus origin. */
    private Clipboard(int w, int h, int d, int offX, int offY, int offZ,
                      int[] states, Map<Integer, byte[]> tiles) {
        // The long cast keeps the product from overflowing int before the comparison.
        if (states.length != (long) w * h * d) {
            throw new IllegalArgumentException("size");
        }
        this.w = w;
        this.h = h;
        this.d = d;
        this.offX = offX;
        this.offY = offY;
        this.offZ = offZ;
        this.states = states;
        this.tiles.putAll(tiles);
    }

    /** Adopt a decoded on-disk body. */
    public static Clipboard of(int w, int h, int d, int offX, int offY, int offZ,
                               int[] states, Map<Integer, byte[]> tiles) {
        return new Clipboard(w, h, d, offX, offY, offZ, states, tiles);
    }

    /** Source origin; null when none is known. */
    public int[] source() {
        // A clone, so callers cannot alter the stored origin; null after of or baked, which never
        // set it.
        return source == null ? null : source.clone();
    }

    /**
     * Bake the transform into the contents: states are turned, tiles go
     * along, entities and biomes are re-aimed in step. Returns this when
     * the transform has no steps.
     *
     * @param turn turns a block state to match the transform
     */
    public Clipboard baked(IntUnaryOperator turn) {
        // No steps means nothing to turn, so the same instance is returned instead of a copy.
        if (transform.steps().isEmpty()) {
            return this;
        }
        // The transformed box relative to a paste point of zero; its minimum becomes the new
        // clipboard's offsets.
        Box t = target(0, 0, 0);
        int nw = t.width();
        int nh = t.height();
        int nd = t.depth();
        // Sized from the old array: the private constructor throws unless nw*nh*nd equals this
        // length.
        int[] out = new int[states.length];
        Map<Integer, byte[]> nt = new HashMap<>();
        int[] v = new int[3];
        int i = 0;
        // new coordinates in the transformed box, old ones by inverting the
        // transform
        for (int y = 0; y < nh; y++) {
            for (int z = 0; z < nd; z++) {
                for (int x = 0; x < nw; x++, i++) {
                    // Each new cell is pulled from its source cell through the inverse transform,
                    // so every output cell is written exactly once.
                    transform.inverse(t.minX() + x, t.minY() + y, t.minZ() + z, v);
                    int s = at(v[0], v[1], v[2]);
                    // Absent cells stay -1 rather than being handed to turn.
                    out[i] = s < 0 ? s : turn.applyAsInt(s);
                    byte[] tile = tileAt(v[0], v[1], v[2]);
                    if (tile != null) {
                        // Tiles are re-keyed to the new flat index i of the cell they move with.
                        nt.put(i, tile);
                    }
                }
            }
        }
        // The baked clipboard keeps the default identity transform and no source point, so it is
        // not turned a second time.
        Clipboard c = new Clipboard(nw, nh, nd, t.minX(), t.minY(), t.minZ(), out, nt);
        c.entities = entities.stream().map(e -> e.transformed(transform)).toList();
        // second walk for the biomes, same order as the states
        if (biomes != null) {
            i = 0;
            for (int y = 0; y < nh; y++) {
                for (int z = 0; z < nd; z++) {
                    for (int x = 0; x < nw; x++, i++) {
                        transform.inverse(t.minX() + x, t.minY() + y, t.minZ() + z, v);
                        String b = biomeAt(v[0], v[1], v[2]);
                        if (b != null) {
                            c.putBiomeAt(i, b);
                        }
                    }
                }
            }
        }
        return c;
    }

    /** True once any biome was recorded. */
    public boolean hasBiomes() {
        return biomes != null;
    }

    private void putBiomeAt(int i, String biome) {
        // Allocated on the first recorded biome and filled with -1 so cells with no biome read
        // back as null.
        if (biomes == null) {
            biomes = new int[states.length];
            Arrays.fill(biomes, -1);
        }
        // Reuses the slot of a name already seen, so each distinct biome appears once in
        // biomeNames.
        Integer k = biomeIndex.get(biome);
        if (k == null) {
            k = biomeNames.size();
            biomeNames.add(biome);
            biomeIndex.put(biome, k);
        }
        biomes[i] = k;
    }

    /** Record one block's biome, relative to the box's minimum corner. */
    public void putBiome(Box box, int x, int y, int z, String biome) {
        putBiomeAt(index(x - box.minX(), y - box.minY(), z - box.minZ()), biome);
    }

    /** Adopt a decoded biome body: per-block palette indices, out-of-range ones skipped, null clears. */
    public void biomes(String[] palette, int[] perBlock) {
        if (perBlock == null) {
            biomes = null;
            return;
        }
        // The biome body must cover exactly one entry per state cell, in the same index order.
        if (perBlock.length != states.length) {
            throw new IllegalArgumentException("size");
        }
        for (int i = 0; i < perBlock.length; i++) {
            int b = perBlock[i];
            // Negative, out-of-range or null palette entries leave the cell without a biome.
            if (b >= 0 && b < palette.length && palette[b] != null) {
                putBiomeAt(i, palette[b]);
            }
        }
    }

    /** Per-block biome name IDs, source orientation; for the codec only. */
    public int[] rawBiomes() {
        return biomes;
    }

    /** All distinct biome names, palette order. */
    public List<String> biomeNames() {
        return Collections.unmodifiableList(biomeNames);
    }

    /** Biome name at a source cell, null if none captured there. */
    String biomeAt(int vx, int vy, int vz) {
        if (biomes == null) {
            return null;
        }
        // Converts origin-relative coordinates to array coordinates; anything outside the content
        // yields null rather than an index error.
        int rx = vx - offX;
        int ry = vy - offY;
        int rz = vz - offZ;
        if (rx < 0 || ry < 0 || rz < 0 || rx >= w || ry >= h || rz >= d) {
            return null;
        }
        int b = biomes[index(rx, ry, rz)];
        return b < 0 ? null : biomeNames.get(b);
    }

    /**
     * Biome for a world block when pasted at {@code (px, py, pz)}: invert
     * the transform and read the source cell; null without biome data.
     */
    public String biomeFor(int x, int y, int z, int px, int py, int pz) {
        if (biomes == null) {
            return null;
        }
        int[] v = new int[3];
        // World position minus paste point gives the transformed origin-relative position, which
        // the inverse maps back to a source cell.
        transform.inverse(x - px, y - py, z - pz, v);
        return biomeAt(v[0], v[1], v[2]);
    }

    /** Entities inside, as taken; read-only. */
    public List<EntityCopy> entities() {
        return entities;
    }

    /** Replace the carried entities. */
    public void entities(List<EntityCopy> list) {
        // A copy, so later changes to the caller's list do not reach the clipboard.
        entities = List.copyOf(list);
    }

    /** The carried entities aimed at a paste point, transform first. */
    public List<EntityCopy> entitiesAt(int px, int py, int pz) {
        // Transform first, then shift, so rotation happens about the copy origin before moving to
        // the paste point.
        return entities.stream().map(e -> e.transformed(transform).shifted(px, py, pz)).toList();
    }

    /** Distinct entity type IDs carried, sorted. */
    public Set<String> entityTypes() {
        Set<String> out = new TreeSet<>();
        for (var e : entities) {
            out.addAll(e.contains());
        }
        return out;
    }

    public int width() {
        return w;
    }

    public int height() {
        return h;
    }

    public int depth() {
        return d;
    }

    /** Content minimum along each axis minus origin, for the codec. */
    public int[] offset() {
        return new int[]{offX, offY, offZ};
    }

    /** Raw state array in source orientation; for the codec only. */
    public int[] rawStates() {
        // The live array, not a copy: writes through it change the clipboard.
        return states;
    }

    /** Raw tile map in source orientation; for the codec only. */
    public Map<Integer, byte[]> rawTiles() {
        return Collections.unmodifiableMap(tiles);
    }

    private int index(int rx, int ry, int rz) {
        // y-major, then z, then x: with w=4 and d=3, cell (1, 1, 1) is (1*3 + 1)*4 + 1 = 17.
        return (ry * d + rz) * w + rx;
    }

    /** Write one cell at an offset relative to the box's minimum corner. */
    public void put(Box box, int x, int y, int z, int state, byte[] tile) {
        // Coordinates are world ones here; subtracting the box minimum gives the array cell, with
        // no bounds check.
        int i = index(x - box.minX(), y - box.minY(), z - box.minZ());
        states[i] = state;
        // A null tile leaves any tile already stored at that cell in place.
        if (tile != null) {
            tiles.put(i, tile);
        }
    }

    /** State in source orientation, or -1 outside the content. */
    int at(int vx, int vy, int vz) {
        int rx = vx - offX;
        int ry = vy - offY;
        int rz = vz - offZ;
        if (rx < 0 || ry < 0 || rz < 0 || rx >= w || ry >= h || rz >= d) {
            return -1;
        }
        // Can still be -1 for an in-bounds cell that was never filled.
        return states[index(rx, ry, rz)];
    }

    /** Tile nbt in source orientation, or null. */
    byte[] tileAt(int vx, int vy, int vz) {
        int rx = vx - offX;
        int ry = vy - offY;
        int rz = vz - offZ;
        if (rx < 0 || ry < 0 || rz < 0 || rx >= w || ry >= h || rz >= d) {
            return null;
        }
        return tiles.get(index(rx, ry, rz));
    }

    /** Distinct states present, absent cells left out. */
    public Set<Integer> distinct() {
        Set<Integer> out = new HashSet<>();
        // Negative entries are absent cells and are left out.
        for (int s : states) {
            if (s >= 0) {
                out.add(s);
            }
        }
        return out;
    }

    public long volume() {
        return states.length;
    }

    /** Dimensions after the transform, as "w×h×d". */
    public String size() {
        int[] o = new int[3];
        transform.apply(w, h, d, o);
        // Absolute values are taken because a transformed extent can come out negative.
        return Math.abs(o[0]) + "×" + Math.abs(o[1]) + "×" + Math.abs(o[2]);
    }

    public Transform transform() {
        return transform;
    }

    public void transform(Transform t) {
        this.transform = t;
    }

    /**
     * The world box the contents occupy if pasted at {@code (px, py, pz)},
     * transform applied. It only says where the clipboard lands.
     */
    public Box target(int px, int py, int pz) {
        int[] a = new int[3];
        int[] b = new int[3];
        // Transforms the content's minimum and maximum corners in origin-relative coordinates,
        // then shifts both by the paste point.
        transform.apply(offX, offY, offZ, a);
        transform.apply(offX + w - 1, offY + h - 1, offZ + d - 1, b);
        return Box.of(px + a[0], py + a[1], pz + a[2], px + b[0], py + b[1], pz + b[2]);
    }
}
