/*
 * Packs a block entity's id and data compound, with the data version they belong to, into a
 * clipboard byte entry, and reads it back. encode writes the 'N' mark, a big-endian 4-byte data
 * version, then an unnamed NBT compound holding Id and Data. decode checks the mark and length,
 * reads the version from offset 1 and parses NBT from offset 5. kind classifies the entry by what
 * its data holds.
 */
package dev.leo.worldcraft.schem;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A block with data, as it travels in the clipboard: what kind of block it is and what it
 * contains.
 *
 * <p>Layout: {@code 0x4E(byte), version(i32), compound}, where the version is the data version
 * the compound was written in.
 */
public record TileData(int dataVersion, String id, Map<String, Object> data) {

    public static final byte MARK = 'N';

    /**
     * What kind of block each piece of data belongs to. The kind comes from the DATA, not the id.
     */
    public enum Kind {
        CONTAINER, SIGN, OTHER;
    }

    /** Whether some bytes are a block with data. */
    public static boolean is(byte[] tile) {
        // More than five bytes means the mark and the version plus at least one byte of NBT.
        return tile != null && tile.length > 5 && tile[0] == MARK;
    }

    /** Writes the block with data as an entry of the clipboard: header and compound. */
    public byte[] encode() {
        var root = new LinkedHashMap<String, Object>();
        root.put("Id", id);
        root.put("Data", data);
        // The root compound has no name.
        byte[] nbt = Nbt.write("", root);
        // ByteBuffer writes the int big-endian, which matches the getInt in decode.
        return ByteBuffer.allocate(5 + nbt.length).put(MARK).putInt(dataVersion).put(nbt).array();
    }

    /** Reads a block with data from a clipboard entry. */
    public static TileData decode(byte[] tile) throws Nbt.NbtException {
        if (!is(tile)) {
            throw new Nbt.NbtException("not block data");
        }
        // The version is read from bytes 1 to 4, and the NBT is parsed from the copy starting at
        // byte 5.
        int dv = ByteBuffer.wrap(tile, 1, 4).getInt();
        var root = Nbt.read(Arrays.copyOfRange(tile, 5, tile.length)).tag();
        var d = Nbt.compound(root, "Data");
        // A missing Data becomes an empty map. Id may come back null.
        return new TileData(dv, Nbt.string(root, "Id"), d == null ? new LinkedHashMap<>() : d);
    }

    /**
     * What it contains. Items mean a container; among those that carry no items, a sign's
     * traits (front_text, back_text or Text1) separate it from everything else.
     */
    public Kind kind() {
        // An Items list decides CONTAINER even when sign keys are also present.
        if (Nbt.list(data, "Items") != null) {
            return Kind.CONTAINER;
        }
        if (Nbt.compound(data, "front_text") != null || Nbt.compound(data, "back_text") != null
                || data.containsKey("Text1")) {
            return Kind.SIGN;
        }
        return Kind.OTHER;
    }
}
