/*
 * Drives a move as two chunk-ordered walks sharing one snapshot. The first covers the destination
 * box, the snapshot box shifted by the offset, copying each cell from one offset back. The second
 * covers the original box and yields only cells the destination does not cover, which take the
 * fill pattern. inSecond, set by next, tells target which pass the current cell belongs to, so
 * target must follow next for each cell.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.pattern.Pattern;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.ChunkOrder;
import dev.leo.worldcraft.region.Shape;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * <i>//move</i>: the destination pass copies each cell from the block one offset back in
 * the snapshot; the source pass fills the vacated cells that the destination does not
 * cover with the pattern.
 */
public final class MoveSource implements EditSource {
    private final Snapshot snap;
    private final int dx;
    private final int dy;
    private final int dz;
    private final Box dest;
    private final Box from;
    private final Pattern.Compiled fill;
    private final long seed;
    private final ChunkOrder first;
    private final ChunkOrder second;
    private boolean inSecond;
    private byte[] tile;

    public MoveSource(Snapshot snap, int dx, int dy, int dz, Pattern.Compiled fill, long seed) {
        this.snap = snap;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.from = snap.box;
        this.dest = from.shift(dx, dy, dz);
        this.fill = fill;
        this.seed = seed;
        // First the destination, copied from the snapshot, then the source cells
        // left behind, filled.
        this.first = new ChunkOrder(dest, Shape.FILL);
        this.second = new ChunkOrder(from, Shape.FILL);
    }

    @Override
    public boolean next(int[] p) {
        if (!inSecond) {
            if (first.next(p)) return true;
            inSecond = true;
        }
        while (second.next(p)) {
            // A cell is kept only if it is in the snapshot and its back-offset cell is not,
            // meaning no destination cell covers it: with dx = 2 on x 0..4, only x = 0 and 1 are
            // refilled.
            if (snap.get(p[0], p[1], p[2]) >= 0
                    && snap.get(p[0] - dx, p[1] - dy, p[2] - dz) < 0) return true;
        }
        return false;
    }

    @Override
    public int target(int x, int y, int z, int current) {
        // Cleared on every call so a filled cell never carries the previous copy's tile.
        tile = null;
        if (!inSecond) {
            int s = snap.get(x - dx, y - dy, z - dz);
            // A back-offset cell outside the snapshot leaves the destination cell as it is.
            if (s < 0) return KEEP;
            tile = snap.tile(x - dx, y - dy, z - dz);
            return s;
        }
        return fill.apply(x, y, z, seed);
    }

    @Override
    public byte[] tile() {
        return tile;
    }

    @Override
    public long volume() {
        // Counts the union of both boxes by inclusion-exclusion.
        return dest.volume() + from.volume() - overlap();
    }

    private long overlap() {
        long w = Math.min(dest.maxX(), from.maxX()) - Math.max(dest.minX(), from.minX()) + 1;
        long h = Math.min(dest.maxY(), from.maxY()) - Math.max(dest.minY(), from.minY()) + 1;
        long d = Math.min(dest.maxZ(), from.maxZ()) - Math.max(dest.minZ(), from.minZ()) + 1;
        // A zero or negative span on any axis means the boxes do not overlap.
        return (w > 0 && h > 0 && d > 0) ? w * h * d : 0;
    }

    @Override
    public Box bounds() {
        return Box.of(
                Math.min(dest.minX(), from.minX()), Math.min(dest.minY(), from.minY()),
                Math.min(dest.minZ(), from.minZ()), Math.max(dest.maxX(), from.maxX()),
                Math.max(dest.maxY(), from.maxY()), Math.max(dest.maxZ(), from.maxZ()));
    }

    @Override
    public long[] chunks() {
        Set<Long> out = new LinkedHashSet<>();
        for (long c : ChunkOrder.chunks(dest)) out.add(c);
        for (long c : ChunkOrder.chunks(from)) out.add(c);
        // The linked set drops shared chunks while keeping destination chunks ahead of source
        // chunks.
        return out.stream().mapToLong(Long::longValue).toArray();
    }

    /** The region to report after the move. */
    public Box destination() {
        return dest;
    }
}
