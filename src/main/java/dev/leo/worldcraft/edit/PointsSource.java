/*
 * Turns a list of packed coordinates into an edit source that visits each distinct point once,
 * grouped by chunk. The constructor unpacks every point, re-encodes it as a chunk-ordered key,
 * sorts and deduplicates the keys, and derives the bounding box from them. next() then decodes the
 * keys one by one, and target() defers to the Pick with the block's live state. chunks() lists
 * each chunk once in the same order. The cursor is never reset, so a source is walked once.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.ChunkOrder;

import java.util.Arrays;

/**
 * Edits an explicit set of points. The points are deduplicated and visited in chunk
 * order; for each one the pick decides the new state from the live current state.
 */
public final class PointsSource implements EditSource {

    /** Chooses the new state for a block from its position and current state. */
    public interface Pick { int at(int x, int y, int z, int current); }

    /** The sign bit; flipping it makes signed comparison follow the unsigned key order. */
    private static final long FLIP = 1L << 63;

    private final long[] keys;
    private final Pick pick;
    private final Box bounds;
    private int i;

    public PointsSource(long[] points, Pick pick) {
        long[] sorted = new long[points.length];
        for (int j = 0; j < points.length; j++) {
            long p = points[j];
            // Duplicates in the input map to the same key here, so they collapse in the next step.
            sorted[j] = order(unpackX(p), unpackY(p), unpackZ(p));
        }
        Arrays.sort(sorted);
        int n = 0;
        // In-place compaction of the sorted array: a key is kept only when it differs from the one
        // before, so n ends as the number of distinct points; an empty input leaves n at 0.
        for (int j = 0; j < sorted.length; j++) if (j == 0 || sorted[j] != sorted[j - 1]) sorted[n++] = sorted[j];
        this.keys = Arrays.copyOf(sorted, n);
        this.pick = pick;

        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        int[] p = new int[3];
        for (long k : keys) {
            decode(k, p);
            x0 = Math.min(x0, p[0]); y0 = Math.min(y0, p[1]); z0 = Math.min(z0, p[2]);
            x1 = Math.max(x1, p[0]); y1 = Math.max(y1, p[1]); z1 = Math.max(z1, p[2]);
        }
        // With no points the bounds degenerate to a single block at the origin instead of the
        // inverted MAX/MIN box.
        this.bounds = keys.length == 0 ? new Box(0, 0, 0, 0, 0, 0) : new Box(x0, y0, z0, x1, y1, z1);
    }

    /** 26 bits on x and z, 12 on y. */
    public static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | ((y + 2048) & 0xFFF);
    }

    /**
     * The arithmetic shift leaves the 26-bit x field in the low bits of the int; shifting left
     * then right by 6 sign-extends it, so pack(-1, 0, 0) unpacks to x = -1.
     */
    public static int unpackX(long p) { return (int) (p >> 38) << 6 >> 6; }
    public static int unpackZ(long p) { return (int) ((p >> 12) & 0x3FFFFFF) << 6 >> 6; }
    /**
     * y was stored with a 2048 offset in 12 bits, so the range that round-trips is -2048 to 2047.
     */
    public   static int unpackY(long p) { return (int) (p & 0xFFF) - 2048; }

    /**
     * A sort key that orders points by chunk (x, then z), then by the position inside
     * the chunk, then by y.
     *
     * <p>The sign bit is flipped so that sorting the keys as signed longs keeps that order.
     */
    static long order(int x, int y, int z) {
        // 22 bits will hold +/-32M x and z, which is the real bound, not 2^21.
        long cx = (x >> 4) + (1 << 21), cz = (z >> 4) + (1 << 21);
        // Example: order(17, 64, -3) puts chunk x 1 and chunk z -1, each offset by 2^21, at bits
        // 42 and 20, local x 1 at bit 16, local z 13 at bit 12, and y 2112 in the low 12 bits.
        long k = (cx << 42) | (cz << 20) | ((x & 15L) << 16) | ((z & 15L) << 12) | ((y + 2048) & 0xFFF);
        return k ^ FLIP;
    }

    static void decode(long k, int[] p) {
        k ^= FLIP;
        int cx = (int) (k >>> 42) - (1 << 21);
        int cz = (int) ((k >>> 20) & ((1 << 22) - 1)) - (1 << 21);
        // Or-ing the local 0..15 into the chunk shifted by 4 rebuilds negatives too: chunk z -1
        // with local 13 gives -16 | 13 = -3.
        p[0] = (cx << 4) | (int) ((k >>> 16) & 15);
        p[2] = (cz << 4) | (int) ((k >>> 12) & 15);
        p[1] = (int) (k & 0xFFF) - 2048;
    }

    @Override public boolean next(int[] p) {
        if (i >= keys.length) return false;
        decode(keys[i++], p);
        return true;
    }

    @Override public int target(int x, int y, int z, int current) { return pick.at(x, y, z, current); }
    /**
     * Counts distinct points, not the volume of the bounds.
     */
    @Override public long volume() { return keys.length; }
    @Override public Box bounds() { return bounds; }

    @Override public long[] chunks() {
        // Keys are sorted by chunk, so comparing with the previous one finds each new chunk.
        long[] out = new long[keys.length];
        int n = 0;
        int[] p = new int[3];
        long prev = Long.MIN_VALUE;
        for (long k : keys) {
            decode(k, p);
            long c = ChunkOrder.pack(p[0] >> 4, p[2] >> 4);
            // n == 0 admits the first chunk whatever value prev starts with.
            if (n == 0 || c != prev) out[n++] = c;
            prev = c;
        }
        return Arrays.copyOf(out, n);
    }
}
