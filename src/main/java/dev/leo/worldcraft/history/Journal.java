/*
 * Writes and reads the binary journal of one operation: a four-byte header, then a stream of
 * records, each starting with a one-byte tag. Writers go through create or reopen, then append
 * batches of block, entity, remap and biome changes, each flushed at the end of the call; block
 * states and biome keys are emitted as dictionary records the first time they appear and
 * referenced by int id afterwards. read rebuilds everything into a Data object, mapping file ids
 * to list positions, attaching tile blobs to the block record just before them, and stopping
 * quietly at the first incomplete or inconsistent record.
 */
package dev.leo.worldcraft.history;

import dev.leo.worldcraft.entity.EntityCopy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Disk-backed operation journal: the block, tile, entity and biome changes an
 * operation made, as full state strings, recorded in the order applied.
 *
 * <p>The format is a sequence of tagged records; block states and biome keys
 * go through dictionaries, so each distinct string is written only once.
 *
 * <p>Tile states (NBT) are appended per change and skipped above
 * {@link #MAX_TILE} bytes each.
 *
 * <p>Appends flush per batch, so a crash mid-operation loses only the unfinished
 * tail. A truncated tail is tolerated on read.
 */
public final class Journal implements Closeable {
    /** “WCJ1”. */
    private static final int MAGIC = 0x57434A31;
    /**
     * Record tags written before each record; read dispatches on these exact values, so they
     * cannot be renumbered without breaking existing files.
     */
    private static final byte DICT = 1, BLOCK = 2, TILE_BEFORE = 3, TILE_AFTER = 4,
            ENTITY_OUT = 5, ENTITY_IN = 6, REMAP = 7,
            BIOME_DICT = 8, BIOME = 9;
    /** Upper bound for a stored tile or entity NBT blob. */
    public static final int MAX_TILE = 2 << 20;

    /**
     * Buffered, so records reach the file only on the flush at the end of each append call or on
     * close.
     */
    private final DataOutputStream out;

    /**
     * One entity event: removed from the world ({@code out=true}) or added
     * ({@code out=false}).
     */
    public record EntityChange(boolean out, UUID id, EntityCopy copy) {}
    /**
     * Instances come only from create or reopen, which open the file and, for new files, write the
     * header.
     */
    private Journal(DataOutputStream out) { this.out = out; }

    /** Start a fresh journal, truncating any existing file. */
    public static Journal create(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        // 64 KiB buffer; TRUNCATE_EXISTING discards any earlier journal at this path.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                Files.newOutputStream(file, StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE), 64 << 10));
        // read rejects any file that does not begin with this header.
        out.writeInt(MAGIC);
        out.flush();
        return new Journal(out);
    }

    /** Append to an existing journal, or create one if the file is missing. */
    public static Journal reopen(Path file) throws IOException {
        // A reopened file already has its header, so none is written; the new instance starts with
        // empty dictionaries, so strings already in the file are written again under ids from 0,
        // and read's later mapping for an id replaces the earlier one.
        if (!Files.exists(file)) return create(file);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                Files.newOutputStream(file, StandardOpenOption.APPEND, StandardOpenOption.WRITE),
                4096));
        return new Journal(out);
    }

    /** Append entity events, in the order they applied. */
    public void appendEntities(List<EntityChange> changes) throws IOException {
        // Entity record layout: tag, 16-byte UUID, three doubles, yaw and pitch floats, type
        // string, contained-entry count and strings, then a length-prefixed NBT blob.
        for (EntityChange c : changes) {
            EntityCopy e = c.copy();
            // The reader stops at an oversized NBT blob, so such a record is
            // skipped here and the entity escapes rollback instead.
            if (e.nbt().length > MAX_TILE) continue;
            out.writeByte(c.out() ? ENTITY_OUT : ENTITY_IN);
            uuid(c.id());
            out.writeDouble(e.x());
            out.writeDouble(e.y());
            out.writeDouble(e.z());
            out.writeFloat(e.yaw());
            out.writeFloat(e.pitch());
            out.writeUTF(e.type());
            // Contained entries, at most 255 of them.
            out.writeShort(Math.min(e.contains().size(), 255));
            for (int i = 0; i < Math.min(e.contains().size(), 255); i++) {
                out.writeUTF(e.contains().get(i));
            }
            out.writeInt(e.nbt().length);
            out.write(e.nbt());
        }
        out.flush();
    }

    /** Record that entity {@code oldId} continues as {@code newId}. */
    public void appendRemap(UUID oldId, UUID newId) throws IOException {
        // 33 bytes: tag plus two UUIDs; read stores it in Data.remap.
        out.writeByte(REMAP);
        uuid(oldId);
        uuid(newId);
        out.flush();
    }

    /**
     * Sixteen bytes, most significant half first, matching read's new UUID(readLong(),
     * readLong()).
     */
    private void uuid(UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    /** One block change: where, and the full state string before and after. */
    public record Change(int x, int y, int z, String before, String after,
                         byte[] tileBefore, byte[] tileAfter) {
    }

    /**
     * Append a batch of changes. Each distinct state string is written to the
     * dictionary the first time it appears, so repeats cost four bytes; tile
     * states follow as their own size-prefixed records, when present.
     */
    public void append(List<Change> changes) throws IOException {
        for (Change c : changes) {
            // ref runs before the BLOCK tag is written because it may emit a DICT record, and read
            // needs every dictionary entry before the block that points to it.
            int b = ref(c.before());
            int a = ref(c.after());
            out.writeByte(BLOCK);
            out.writeInt(c.x());
            out.writeInt(c.y());
            out.writeInt(c.z());
            out.writeInt(b);
            out.writeInt(a);
            // Tile records follow their block directly; read attaches each one to the block read
            // last, so nothing may be written between them.
            tile(TILE_BEFORE, c.tileBefore());
            tile(TILE_AFTER, c.tileAfter());
        }
        out.flush();
    }

    /** Record biome cells an edit changed; flushed per call. */
    public void appendBiomes(List<BiomeChange> changes) throws IOException {
        for (BiomeChange c : changes) {
            // Same order rule as blocks: any BIOME_DICT record must land before the BIOME record
            // that uses it.
            int b = biomeRef(c.before());
            int a = biomeRef(c.after());
            out.writeByte(BIOME);
            out.writeInt(c.x());
            out.writeInt(c.y());
            out.writeInt(c.z());
            out.writeInt(b);
            out.writeInt(a);
        }
        out.flush();
    }

    public record BiomeChange(int x, int y, int z, String before, String after) {}

    /**
     * Biome ids form their own sequence from 0, separate from the block-state dictionary.
     */
    private final Map<String, Integer> biomeDict = new HashMap<>();

    private int biomeRef(String biome) throws IOException {
        Integer i = biomeDict.get(biome);
        if (i != null) return i;
        // Ids are dense in first-seen order: 0, 1, 2 and so on.
        int id = biomeDict.size();
        biomeDict.put(biome, id);
        out.writeByte(BIOME_DICT);
        out.writeInt(id);
        out.writeUTF(biome);
        return id;
    }

    private void tile(byte type, byte[] data) throws IOException {
        // Null means that side had no block entity; an oversized blob is left out, so the block
        // change is kept without its tile data.
        if (data == null || data.length > MAX_TILE) return;
        out.writeByte(type);
        out.writeInt(data.length);
        out.write(data);
    }

    private final Map<String, Integer> dict = new HashMap<>();

    /**
     * First use of a string writes DICT(id, string) and returns the new id; repeats return the
     * cached id with no output, e.g. "a", "b", "a" give 0, 1, 0 and only two DICT records.
     */
    private int ref(String state) throws IOException {
        Integer i = dict.get(state);
        if (i != null) return i;
        int id = dict.size();
        dict.put(state, id);
        out.writeByte(DICT);
        out.writeInt(id);
        out.writeUTF(state);
        return id;
    }

    @Override
    public void close() throws IOException {
        // Closing the DataOutputStream flushes the buffer and closes the underlying file.
        out.close();
    }

    /** A whole journal, parsed back into per-position before/after state ids. */
    public static final class Data {
        /** State strings, by id. */
        public final List<String> dict = new ArrayList<>();
        /** Parallel position/before/after arrays, in recording order. */
        public int size;
        /**
         * Capacity starts at 256 and doubles in add; only indexes below size hold data.
         */
        public int[] x = new int[256], y = new int[256], z = new int[256];
        public int[] before = new int[256], after = new int[256];
        /** Tile NBT by change index, when a side of the change was a block entity. */
        public final Map<Integer, byte[]> tileBefore = new HashMap<>();
        public final Map<Integer, byte[]> tileAfter = new HashMap<>();
        /** Entity events in recording order. */
        public final List<EntityChange> entitiesOut = new ArrayList<>();
        public final List<EntityChange> entitiesIn = new ArrayList<>();
        /** UUID remaps, old to new. */
        public final Map<UUID, UUID> remap = new HashMap<>();
        /** Biome keys, by id, and the recorded cell changes in order. */
        public final List<String> biomeDict = new ArrayList<>();
        /**
         * Number of biome cell changes filled in the parallel b-arrays, which start at 16 and
         * double.
         */
        public int biomes;
        public int[] bx = new int[16], by = new int[16], bz = new int[16];
        public int[] bBefore = new int[16], bAfter = new int[16];

        /**
         * All five arrays grow together so one index addresses the same change in each.
         */
        void addBiome(int px, int py, int pz, int b, int a) {
            if (biomes == bx.length) {
                int n = biomes * 2;
                bx = Arrays.copyOf(bx, n); by = Arrays.copyOf(by, n);
                bz = Arrays.copyOf(bz, n);
                bBefore = Arrays.copyOf(bBefore, n);
                bAfter = Arrays.copyOf(bAfter, n);
            }
            bx[biomes] = px; by[biomes] = py; bz[biomes] = pz;
            bBefore[biomes] = b; bAfter[biomes] = a;
            biomes++;
        }

        /** Follow remap arrows from an operation-local UUID to where it is now. */
        public UUID current(UUID id) {
            UUID u = id;
            for (int i = 0; i < 10_000; i++) {
                UUID n = remap.get(u);
                if (n == null) return u;
                u = n;
            }
            return u; // a pathological loop: better a wrong answer than a hang
        }

        /**
         * Stores dictionary positions, not file ids, so before and after index straight into dict.
         */
        void add(int px, int py, int pz, int b, int a) {
            if (size == x.length) {
                int n = size * 2;
                x = Arrays.copyOf(x, n); y = Arrays.copyOf(y, n);
                z = Arrays.copyOf(z, n);
                before = Arrays.copyOf(before, n);
                after = Arrays.copyOf(after, n);
            }
            x[size] = px; y[size] = py; z[size] = pz;
            before[size] = b; after[size] = a;
            size++;
        }
    }

    /**
     * Read a journal back. A missing file is an empty record. A truncated or
     * unreadable tail ends the read without error: every complete record up to
     * it is kept.
     */
    public static Data read(Path file) throws IOException {
        // Returns an empty Data for a missing file.
        Data d = new Data();
        if (!Files.exists(file)) return d;
        // Maps each id written in the file to its position in d.dict; they differ once reopen
        // restarts ids at 0.
        Map<Integer, Integer> dictIndex = new HashMap<>();
        Map<Integer, Integer> biomeIndex = new HashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                Files.newInputStream(file), 64 << 10))) {
            // A wrong header is an error, unlike a damaged tail.
            if (in.readInt() != MAGIC) throw new IOException("not a Worldcraft history file: "
                    + file.getFileName());
            int type;
            // read() returns -1 only at a clean end of file, between records.
            while ((type = in.read()) >= 0) {
                if (type == DICT) {
                    int id = in.readInt();
                    String s = in.readUTF();
                    dictIndex.put(id, d.dict.size());
                    d.dict.add(s);
                } else if (type == BLOCK) {
                    int x = in.readInt(), y = in.readInt(), z = in.readInt();
                    int b = in.readInt(), a = in.readInt();
                    Integer bi = dictIndex.get(b), ai = dictIndex.get(a);
                    if (bi == null || ai == null) break; // dictionary record torn off
                    d.add(x, y, z, bi, ai);
                } else if (type == TILE_BEFORE || type == TILE_AFTER) {
                    int n = in.readInt();
                    // A tile record with no block read before it has nothing to attach to, so
                    // reading stops.
                    if (n < 0 || n > MAX_TILE || d.size == 0) break;
                    // readNBytes returns fewer bytes when the file ends early, which marks a torn
                    // record.
                    byte[] data = in.readNBytes(n);
                    if (data.length < n) break;
                    (type == TILE_BEFORE ? d.tileBefore : d.tileAfter)
                            .put(d.size - 1, data);
                } else if (type == ENTITY_OUT || type == ENTITY_IN) {
                    UUID id = new UUID(in.readLong(), in.readLong());
                    double x = in.readDouble(), y = in.readDouble(), z = in.readDouble();
                    float yaw = in.readFloat(), pitch = in.readFloat();
                    String t = in.readUTF();
                    int nc = in.readUnsignedShort();
                    List<String> contains = new ArrayList<>();
                    for (int i = 0; i < nc; i++) contains.add(in.readUTF());
                    int n = in.readInt();
                    // Same length rule as tile blobs; a larger length means the record cannot be
                    // trusted.
                    if (n < 0 || n > MAX_TILE) break;
                    byte[] nbt = in.readNBytes(n);
                    if (nbt.length < n) break;
                    EntityChange c = new EntityChange(type == ENTITY_OUT, id,
                            new EntityCopy(t, x, y, z, yaw, pitch, nbt, contains));
                    (c.out() ? d.entitiesOut : d.entitiesIn).add(c);
                } else if (type == REMAP) {
                    UUID old = new UUID(in.readLong(), in.readLong());
                    UUID now = new UUID(in.readLong(), in.readLong());
                    // A later remap for the same old id replaces the earlier one.
                    d.remap.put(old, now);
                } else if (type == BIOME_DICT) {
                    int id = in.readInt();
                    String s = in.readUTF();
                    biomeIndex.put(id, d.biomeDict.size());
                    d.biomeDict.add(s);
                } else if (type == BIOME) {
                    int x = in.readInt(), y = in.readInt(), z = in.readInt();
                    int b = in.readInt(), a = in.readInt();
                    Integer bi = biomeIndex.get(b), ai = biomeIndex.get(a);
                    if (bi == null || ai == null) break;
                    d.addBiome(x, y, z, bi, ai);
                } else {
                    break; // unknown tag: stop, keep what we have
                }
            }
        } catch (EOFException ignored) {
            // truncated tail: keep everything up to the last complete record
        }
        return d;
    }
}
