/*
 * Iterates every block a Region selects for a Shape: chunk by chunk with chunk x outer and chunk z
 * inner, then within each chunk x outer and z inner, then up each column's y list. Callers pull
 * positions through next until it returns false. advanceColumn moves the x/z cursor, enterChunk
 * clips each chunk to the bounds, and prepareHeights loads the y list. A plain Box is handled here
 * without Region calls and with one shared y array; any other region supplies ys itself. The
 * static chunks, pack, chunkX and chunkZ helpers work independently of the iterator.
 */
package dev.leo.worldcraft.region;

// Walks the blocks of a shape chunk by chunk, then column by column, then up each column.
public final class ChunkOrder {
    private final Box box;
    private final Region region;
    private final Shape shape;
    private final int cx0, cz0, cx1, cz1;
    /**
     * yIndex starts at -1 so the first call to next is forced to advance to a column.
     */
    private int cx, cz, x, z, colX0, colX1, colZ0, colZ1, yIndex = -1;
    private int[] ys = new int[0];
    private boolean started, done;
    private int[] cachedRange;

    public ChunkOrder(Region region, Shape shape) {
        this.box = region.bounds();
        // A null region marks the plain-box path in prepareHeights.
        this.region = region instanceof Box ? null : region;
        var b = this.box;
        this.shape = shape;
        // >> 4 is floor division by 16, so block -1 lands in chunk -1, not chunk 0.
        cx0 = b.minX() >> 4;
        cz0 = b.minZ() >> 4;
        cx1 = b.maxX() >> 4;
        cz1 = b.maxZ() >> 4;
    }


    /** The chunks a block box touches.

     @return each chunk column exactly once, packed with {@link #pack}, chunk x outer and chunk z inner. */
    public static long[] chunks(Box b) {
        int cx0 = b.minX() >> 4, cz0 = b.minZ() >> 4, cx1 = b.maxX() >> 4, cz1 = b.maxZ() >> 4;
        long[] out = new long[(cx1 - cx0 + 1) * (cz1 - cz0 + 1)];
        int i = 0;
        for (int cx = cx0; cx <= cx1; cx++)
            for (int cz = cz0; cz <= cz1; cz++) out[i++] = pack(cx, cz);
        return out;
    }

    public static long pack(int cx, int cz) {
        // The mask stops a negative cz from sign-extending over cx: pack(1, -1) decodes back to
        // chunkX 1 and chunkZ -1.
        return (long) cx << 32 | cz & 0xFFFFFFFFL;
    }

    public static int chunkX(long key) {
        return (int) (key >> 32);
    }

    public static int chunkZ(long key) {
        return (int) key;
    }

    /**
     * p must hold at least three ints and receives x, y, z. Once it has returned false it keeps
     * returning false.
     */
    public boolean next(int[] p) {
        if (done) return false;
        // Loops because a column can be empty, such as an interior column under WALLS or a column
        // the region misses.
        while (yIndex < 0 || yIndex >= ys.length)
            if (!advanceColumn()) {
                done = true;
                return false;
            }
        p[0] = x;
        p[1] = ys[yIndex++];
        p[2] = z;
        return true;
    }

    private boolean advanceColumn() {
        for (; ; ) {
            if (!started) {
                started = true;
                cx = cx0;
                cz = cz0;
                enterChunk();
            } else if (++z > colZ1) {
                z = colZ0;
                if (++x > colX1) {
                    if (++cz > cz1) {
                        cz = cz0;
                        if (++cx > cx1) return false;
                    }
                    enterChunk();
                }
            }
            if (prepareHeights()) return true;
        }
    }

    private void enterChunk() {
        // Clipping to the box means edge chunks only visit columns inside the selection.
        colX0 = Math.max(box.minX(), cx << 4);
        colX1 = Math.min(box.maxX(), (cx << 4) + 15);
        colZ0 = Math.max(box.minZ(), cz << 4);
        colZ1 = Math.min(box.maxZ(), (cz << 4) + 15);
        x = colX0;
        z = colZ0;
    }

    private boolean prepareHeights() {
        // A general shape supplies its own column heights.
        if (region != null) {
            yIndex = 0;
            return (ys = region.ys(x, z, shape)).length > 0;
        }
        boolean edge = x == box.minX() || x == box.maxX() || z == box.minZ() || z == box.maxZ();
        yIndex = 0;
        switch (shape) {
            case FILL:
                ys = range(box.minY(), box.maxY());
                break;
            case WALLS:
                ys = edge ? range(box.minY(), box.maxY()) : new int[0];
                break;
            case FACES:
                ys = edge ? range(box.minY(), box.maxY())
                      : box.minY() == box.maxY() ? new int[]{box.minY()} : new int[]{box.minY(), box.maxY()};
                break;
        }
        return ys.length > 0;
    }

    // Every full column of the box walks the same [minY..maxY] - one shared array, read-only.
    private int[] range(int a, int b) {
        // Built on the first call and then reused; this holds because every caller passes
        // box.minY() and box.maxY().
        if (cachedRange == null) {
            cachedRange = new int[b - a + 1];
            for (int i = 0; i < cachedRange.length; i++) cachedRange[i] = a + i;
        }
        return cachedRange;
    }
}
