/*
 * Turns a schematic's entity list into normalised entries and converts each one to and from a
 * stored EntityCopy. read gives each raw entry the same shape, a map of Pos, Id and Data, whatever
 * the schematic version. toCopy shifts the entry by an offset, strips its uuid keys, stamps on the
 * id and DataVersion, and packs the data into an EntityCopy. fromCopy reverses this: it unpacks
 * the data, rewrites Rotation, Pos and the pinned block, turns the facing values, and builds an
 * entry relative to an offset. Both directions call tile, so the pinned block coordinates always
 * match the written position.
 */
package dev.leo.worldcraft.schem;

import dev.leo.worldcraft.entity.EntityCopy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entities part of a schematic: reading the entity list of a schematic and the way to
 * rebuild one entry from a stored {@link EntityCopy}.
 *
 * <p>This reads and writes the WorldEdit {@code Entities} entries: each entry is
 * {@code {Pos:[x,y,z], Id:"ns:type", Data:{...}}} where {@code Data} is the entity data.
 *
 * <p>Two things are handled on the way:
 * <ul>
 * <li>A copied UUID would clash with the entity it was copied from, so the uuid keys are
 *     stripped from the stored data ({@code UUID}, {@code UUIDMost}, {@code UUIDLeast}), and
 *     {@code UUID} again when the entry is rebuilt.</li>
 * <li>A block-pinned entity stores its block ({@code TileX/TileY/TileZ}, {@code block_pos}).
 *     Those coordinates move with the entity.</li>
 * </ul>
 *
 * <p>Facing values are turned with the copy's transform. The direction tables map each
 * stored facing value to its direction vector.
 */
public final class SchemEntities {

    /** The most entity data decompressed for one entity. */
    public static final int MAX_NBT = 2 * 1024 * 1024;

    /**
     * Only static methods are offered; the private constructor keeps the class from being
     * instantiated.
     */
    private SchemEntities() {}

    // ── Read ────────────────────────────────────────────────────────────────

    /**
     * Turn a schematic's raw entity list into normalised entries: each keeps its position,
     * its id, and the entity data. v1 and v2 schematics keep the data plus the id at the top
     * of the entry; v3 puts the data under {@code Data}. This copies the keys across rather
     * than editing anything.
     *
     * @param bad one slot counts entries that were dropped (bad numbers, no id, not a compound)
     */
    public static List<Map<String, Object>> read(Nbt.TagList list, int version, int[] bad) {
        // Entries come out in input order; a null list gives an empty result and leaves bad
        // unchanged.
        List<Map<String, Object>> out = new ArrayList<>();
        if (list == null) return out;
        for (Object o : list.items()) {
            // A value that is not a compound leaves both pos and id null, so it is counted as bad
            // just below.
            Map<String, Object> e = o instanceof Map ? cast(o) : null;
            double[] pos = e == null ? null : doubles(e.get("Pos"));
            // The upper-case Id is tried first and the lower-case id only when it is missing.
            String id = e == null ? null :
                    Nbt.string(e, "Id") != null ? Nbt.string(e, "Id") : Nbt.string(e, "id");
            // bad is a one-slot counter, so the caller must pass an array of length at least 1.
            if (pos == null || id == null) { bad[0]++; continue; }
            Map<String, Object> data;
            if (version >= 3) {
                data = Nbt.compound(e, "Data");
                // A missing Data compound becomes an empty map; either way a fresh map is made, so
                // the source entry is never changed.
                data = data == null ? new LinkedHashMap<>() : new LinkedHashMap<>(data);
            } else {
                // The entry itself is the data here, so Pos and Id are removed from a copy; a
                // lower-case id key stays in the data.
                data = new LinkedHashMap<>(e);
                data.remove("Pos");
                data.remove("Id");
            }
            Map<String, Object> norm = new LinkedHashMap<>();
            norm.put("Pos", pos);
            norm.put("Id", id);
            norm.put("Data", data);
            out.add(norm);
        }
        return out;
    }

    /**
     * Build the stored form of one schematic entity: the data with the id stamped on and
     * every uuid key removed. Block-pinned entities get their tile coordinates carried
     * with the move too.
     */
    public static EntityCopy toCopy(Map<String, Object> norm, int[] offset, int dataVersion, int fallbackDataVersion) {
        // norm must come from read, with Pos a double[3] and Id a String, or these casts fail.
        double[] p = (double[]) norm.get("Pos");
        String id = (String) norm.get("Id");
        Map<String, Object> data = new LinkedHashMap<>(cast(norm.get("Data")));
        data.remove("UUID");
        data.remove("UUIDMost");
        data.remove("UUIDLeast");
        data.put("id", id);
        // A dataVersion of 0 or below is treated as unknown, and the fallback is stored instead.
        data.put("DataVersion", dataVersion > 0 ? dataVersion : fallbackDataVersion);
        // Example: Pos (1.5, 64, -2.25) with offset (10, 0, 5) gives (11.5, 64, 2.75).
        double x = p[0] + offset[0], y = p[1] + offset[1], z = p[2] + offset[2];
        data.put("Pos", new Nbt.TagList(Nbt.DOUBLE, List.of(x, y, z)));
        // tile runs after the shift, so the pinned block follows the new position; x 11.5 gives
        // block x 11.
        tile(data, x, y, z);
        float yaw = 0f, pitch = 0f;
        // Yaw and pitch are taken only from a Rotation of exactly two floats; anything else leaves
        // both at 0.
        if (data.get("Rotation") instanceof Nbt.TagList r && r.items().size() == 2
                && r.items().get(0) instanceof Float a && r.items().get(1) instanceof Float b) {
            yaw = a; pitch = b;
        }
        List<String> contains = new ArrayList<>();
        types(data, id, contains, 0);
        // The data is written under an empty root name and gzipped; contains lists the entity and
        // everything it carries.
        return new EntityCopy(id, x, y, z, yaw, pitch, Nbt.gzip(Nbt.write("", data)), contains);
    }

    /** The entity id and any carried block state name into {@code out}, riders included, up to 16 levels deep. */
    static void types(Map<String, Object> data, String id, List<String> out, int depth) {
        // The outer id is added first, so the list always starts with the top entity, and riders
        // follow depth-first.
        out.add(id);
        if (Nbt.compound(data, "BlockState") instanceof Map<String, Object> bs && Nbt.string(bs, "Name") != null) {
            out.add("block:" + Nbt.string(bs, "Name"));
        }
        Nbt.TagList riders = Nbt.list(data, "Passengers");
        // The depth guard stops recursion after 16 nested levels, so a deeply stacked passenger
        // tree cannot overflow the stack.
        if (riders != null && depth < 16) {
            for (Object o : riders.items()) if (o instanceof Map<?, ?> m) {
                Map<String, Object> r = cast(m);
                String rid = Nbt.string(r, "id");
                // A rider without an id string is skipped together with all of its own riders.
                if (rid != null) types(r, rid, out, depth + 1);
            }
        }
    }

    // ── Apply ───────────────────────────────────────────────────────────────

    /**
     * The WorldEdit entry for one stored copy, relative to {@code offset}: a position, an
     * id, and data whose pinned block coordinates follow the entity.
     */
    public static Map<String, Object> fromCopy(EntityCopy c, int[] offset) throws Nbt.NbtException {
        // The stored bytes are gunzipped under the MAX_NBT limit and parsed, and the root compound
        // is copied so the puts below work on a separate map.
        Map<String, Object> data = new LinkedHashMap<>(Nbt.read(Nbt.gunzip(c.nbt(), MAX_NBT)).tag());
        data.remove("UUID");
        // DataVersion was stamped on by toCopy and is not written back into the entry's data.
        data.remove("DataVersion");
        // The id stored in the data wins; the copy's type is used only when the data has no id
        // string.
        String id = data.get("id") instanceof String s ? s : c.type();
        // Rotation is always rebuilt from the copy, replacing whatever the stored data held.
        data.put("Rotation",
                new Nbt.TagList(Nbt.FLOAT, List.of(c.yaw(), c.pitch())));
        data.put("Pos", new Nbt.TagList(Nbt.DOUBLE, List.of(c.x(), c.y(), c.z())));
        tile(data, c.x(), c.y(), c.z());
        // Facing values only change when the copy was turned.
        if (!c.turn().isIdentity()) {
            // Facing uses the six-way table and facing the four horizontal directions, because the
            // two keys number directions differently.
            turnFacing(data, "Facing", FACING_3D, c);
            turnFacing(data, "facing", FACING_2D, c);
        }
        Map<String, Object> e = new LinkedHashMap<>();
        // This is world position minus offset, the reverse of toCopy's shift; for example x 11.5
        // with offset 10 gives 1.5, while Data.Pos keeps the world position.
        e.put("Pos", new Nbt.TagList(Nbt.DOUBLE, List.of(
                c.x() - offset[0], c.y() - offset[1], c.z() - offset[2])));
        e.put("Id", id);
        e.put("Data", data);
        return e;
    }

    /** Point a block-pinned entity at the block it now sits on. */
    private static void tile(Map<String, Object> data, double x, double y, double z) {
        // floor rather than a plain cast keeps negative positions on the correct block: x -0.5
        // gives block -1, where (int) would give 0.
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        // Tile keys are replaced only when all three are already ints, so an entity without them
        // gains no keys.
        if (data.get("TileX") instanceof Integer && data.get("TileY") instanceof Integer
                && data.get("TileZ") instanceof Integer) {
            data.put("TileX", bx);
            data.put("TileY", by);
            data.put("TileZ", bz);
        }
        // block_pos is replaced only when it is already an int array of length three.
        if (data.get("block_pos") instanceof int[] bp && bp.length == 3) {
            data.put("block_pos", new int[] {bx, by, bz});
        }
    }

    /**
     * Turn the byte facing value under {@code key} with the transform, through the given
     * direction table. A value out of range, or a direction not in the table, is left alone.
     */
    private static void turnFacing(Map<String, Object> data, String key, int[][] table, EntityCopy c) {
        // The byte is an index into the table, so negative values and values past its end return
        // unchanged.
        if (!(data.get(key) instanceof Byte b) || b < 0 || b >= table.length) return;
        // Example: with FACING_2D, byte 0 gives (0,0,1); if face returns (-1,0,0), the loop below
        // finds index 1 and stores byte 1.
        int[] v = c.face(table[b][0], table[b][1], table[b][2]);
        // A turned vector with no match, such as up in the four-way table, leaves the old value in
        // place.
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == v[0] && table[i][1] == v[1] && table[i][2] == v[2]) {
                data.put(key, (byte) i);
                return;
            }
        }
    }

    // ids: 0 down, 1 up, 2 north, 3 south, 4 west, 5 east.
    private static final int[][] FACING_3D = {
            {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    // ids: 0 south, 1 west, 2 north, 3 east.
    private static final int[][] FACING_2D = {
            {0, 0, 1}, {-1, 0, 0}, {0, 0, -1}, {1, 0, 0}};

    /** Three finite numbers, or {@code null}. */
    private static double[] doubles(Object o) {
        // A wrong list length, any non-number item, or NaN or infinity rejects the whole position.
        if (!(o instanceof Nbt.TagList l) || l.items().size() != 3) return null;
        double[] d = new double[3];
        for (int i = 0; i < 3; i++) {
            if (!(l.items().get(i) instanceof Number n)) return null;
            d[i] = n.doubleValue();
            if (!Double.isFinite(d[i])) return null;
        }
        return d;
    }

    /**
     * Callers have already tested that the value is a Map; the keys are assumed to be strings
     * without a check.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }
}
