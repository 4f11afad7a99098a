/*
 * Locates one chunk in a region file through its offset table, reads its length and compression
 * byte, and returns the uncompressed NBT or a reason as a Chunk. Region reads go through Bytes,
 * which its owner keeps open, while chunks flagged as external come from External instead. GZip
 * and zlib data go through inflate, which gives up past MAX_CHUNK bytes. readAll applies a similar
 * limit to any stream, and of wraps a byte array as Bytes.
 */
package dev.leo.worldcraft.snapshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/// Find and read one chunk inside a region file, without loading the whole world.
///
/// A region file opens with a 4 KiB table of 1024 offsets, one per chunk of a 32x32
/// group.  A chunk found there is its own length, a compression byte, and the data.
/// Compression 1 (GZip), 2 (zlib) and 3 (not compressed) are read; 4 (LZ4) and any
/// other kind are refused.  Chunks above 32 MiB are refused too.
public final class RegionFile {

    /**
     * The table's offsets and counts are in units of this many bytes.
     */
    public static final int SECTOR = 4096;
    /// Refuse one chunk bigger than this, compressed or not.
    public static final long MAX_CHUNK = 32L * 1024 * 1024;
    /// Refuse the whole region file bigger than this.
    public static final long MAX_REGION = 64L * 1024 * 1024;

    /// What the file says about one chunk.
    public enum Kind {
        /// The chunk uncompressed NBT is here.
        OK,
        /// The offset table says nothing is saved.
        MISSING,
        /// The chunk is compressed in a way this cannot read (such as 4).
        UNSUPPORTED,
        /// The file is cut short, lying, or not a chunk.
        BROKEN
    }

    /// The outcome, with the chunk's uncompressed NBT when `kind` is OK and a reason otherwise.
    public record Chunk(Kind kind, byte[] nbt, String problem) {
        static Chunk missing() { return new Chunk(Kind.MISSING, null, ""); }
        static Chunk broken(String why) { return new Chunk(Kind.BROKEN, null, why); }
    }

    /// Random access to a region file.
    public interface Bytes extends Closeable {
        long length() throws IOException;
        /// Exactly `length` bytes at `offset`, or `IOException`.
        void read(long offset, byte[] dest, int length) throws IOException;
    }

    /// The external `.mcc` files that hold chunks too big for the region.
    public interface External {
        /// The chunk's data as stored, or null when there is no such file.
        byte[] load(int cx, int cz, long max) throws IOException;
    }

    private RegionFile() {}

    /// Read chunk (cx, cz) out of a region file.  The region keeps whoever owns it open.
    public static Chunk chunk(Bytes region, External external, int cx, int cz) throws IOException {
        // A file shorter than the two header sectors cannot hold a table: an empty file means
        // nothing is saved, and any other short file is broken.
        long size = region.length();
        if (size < 8192) return size == 0 ? Chunk.missing() : Chunk.broken("the region file is cut short");

        byte[] header = new byte[4];
        // Only the low 5 bits of each coordinate pick the slot, so negative coordinates work:
        // cx=-1, cz=33 gives 31 + 1 * 32 = 63, read at byte 252.
        int index = (cx & 31) + (cz & 31) * 32;
        region.read(4L * index, header, 4);
        int entry = ((header[0] & 0xFF) << 24) | ((header[1] & 0xFF) << 16)
                | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
        if (entry == 0) return Chunk.missing();

        // The top 24 bits give the first sector and the low 8 bits the sector count; entry
        // 0x00000302 means 2 sectors starting at byte 12288.
        long sector = (entry >>> 8) & 0xFFFFFF;
        long sectors = entry & 0xFF;
        // Sectors 0 and 1 hold the header, so chunk data cannot start there.
        if (sector < 2 || sectors == 0) return Chunk.broken("the chunk is outside the region file");
        long start = sector * SECTOR;
        if (start + 5 > size) return Chunk.broken("the chunk is outside the region file");

        byte[] head = new byte[5];
        region.read(start, head, 5);
        // The stored length counts the compression byte plus the data, not the 4 length bytes
        // themselves.
        int length = ((head[0] & 0xFF) << 24) | ((head[1] & 0xFF) << 16)
                | ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
        int compression = head[4] & 0xFF;

        byte[] raw;
        // The high bit of the compression byte marks data kept outside the region, and its low 7
        // bits still give the compression kind.
        if ((compression & 0x80) != 0) {
            // Chunk data kept in an external .mcc file next to the region.
            if (external == null) return Chunk.broken("the chunk is in a .mcc file that is not there");
            // The loader receives MAX_CHUNK as its size limit.
            raw = external.load(cx, cz, MAX_CHUNK);
            if (raw == null) return Chunk.broken("the chunk is in a .mcc file that is not there");
            compression &= 0x7F;
        } else {
            // The length plus its own 4 bytes must fit both in the sectors the table grants and in
            // the file itself.
            if (length < 1 || 4L + length > sectors * SECTOR || start + 4 + length > size)
                return Chunk.broken("the chunk length is wrong");
            // One byte fewer than length, because the compression byte has already been read.
            raw = new byte[length - 1];
            region.read(start + 5, raw, raw.length);
        }

        return switch (compression) {
            case 1 -> {
                // The GZip header is read as the stream opens, so a bad header is caught here.
                try {
                    yield inflate(new GZIPInputStream(new ByteArrayInputStream(raw)), "GZip");
                } catch (IOException e) {
                    yield Chunk.broken("the chunk is not valid GZip");
                }
            }
            case 2 -> inflate(new InflaterInputStream(new ByteArrayInputStream(raw)), "zlib");
            // Uncompressed data is returned as read, under the same size limit as inflated data.
            case 3 -> raw.length > MAX_CHUNK ? Chunk.broken("the chunk is too big") : new Chunk(Kind.OK, raw, "");
            case 4 -> new Chunk(Kind.UNSUPPORTED, null, "LZ4");
            default -> new Chunk(Kind.UNSUPPORTED, null, "compression " + compression);
        };
    }

    private static Chunk inflate(InputStream in, String what) {
        // The try closes the decompressor even on an early return, and a malformed stream surfaces
        // as an IOException that becomes BROKEN.
        try (var stream = in) {
            var out = new ByteArrayOutputStream(64 * 1024);
            byte[] buffer = new byte[8192];
            long total = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                total += n;
                // The total is checked before each write, so no more than MAX_CHUNK bytes are ever
                // buffered.
                if (total > MAX_CHUNK) return Chunk.broken("the chunk is too big once uncompressed (more than 32 MB)");
                out.write(buffer, 0, n);
            }
            return new Chunk(Kind.OK, out.toByteArray(), "");
        } catch (IOException e) {
            return Chunk.broken("the chunk is not valid " + what);
        }
    }

    /// Reading a whole stream with a limit.
    public static byte[] readAll(InputStream in, long max, String what) throws IOException {
        var out = new ByteArrayOutputStream(64 * 1024);
        byte[] buffer = new byte[65536];
        long total = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
            total += n;
            // max >> 20 gives whole MiB for the message, such as 32 for MAX_CHUNK.
            if (total > max) throw new IOException(what + " is too big (more than " + (max >> 20) + " MB)");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /// A `Bytes` over an in-memory file.
    public static Bytes of(byte[] data) {
        return new Bytes() {
            @Override public long length() { return data.length; }
            @Override public void read(long offset, byte[] dest, int length) throws IOException {
                // A read past either end fails with an IOException, as Bytes requires; within
                // range the offset fits an int because the array does.
                if (offset < 0 || offset + length > data.length) throw new IOException("the region file is cut short");
                System.arraycopy(data, (int) offset, dest, 0, length);
            }
            @Override public void close() {}
        };
    }
}
