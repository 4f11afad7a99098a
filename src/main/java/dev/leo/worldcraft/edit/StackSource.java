/*
 * Pastes repeated copies of a snapshot. It walks the box covering all n copies in chunk order and
 * maps each position back into the snapshot with a modulo per axis. It returns the recorded state,
 * skipping unread positions and, unless withAir, air. The tile of the last looked-up block is kept
 * for tile().
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.ChunkOrder;
import dev.leo.worldcraft.region.Direction;
import dev.leo.worldcraft.region.Shape;

import java.util.function.IntPredicate;

/** Repeats a snapshot n times in a direction. */
public final class StackSource implements EditSource {

    private final Snapshot snap;
    private final boolean withAir;
    private final IntPredicate isAir;
    private final Box box;
    private final ChunkOrder order;

    private byte[] tile;

    public StackSource(Snapshot snap, Direction d, int n, boolean withAir, IntPredicate isAir) {
        this.snap = snap; this.withAir = withAir; this.isAir = isAir;
        this.box = copies(snap.box, d, n);
        this.order = new ChunkOrder(box, Shape.FILL);
    }

    /** The box spanning from the first copy to the n-th copy. */
    public static Box copies(Box b, Direction d, int n) {
        // Example: a box spanning x 0..9 stacked three times with dx 1 gives a first copy at
        // 10..19, the third at 30..39 and a union of 10..39; the source box itself is not
        // included.
        Box a = b.shift(d.dx * b.width(), d.dy * b.height(), d.dz * b.depth());
        Box z = last(b, d, n);

        return Box.of(Math.min(a.minX(), z.minX()), Math.min(a.minY(), z.minY()), Math.min(a.minZ(), z.minZ()),
                Math.max(a.maxX(), z.maxX()), Math.max(a.maxY(), z.maxY()), Math.max(a.maxZ(), z.maxZ()));
    }

    /** The box of the n-th copy. */
    public static Box last(Box b, Direction d, int n) {
        return b.shift(d.dx * b.width() * n, d.dy * b.height() * n, d.dz * b.depth() * n);
    }

    @Override public boolean next(int[] p) { return order.next(p); }

    @Override public int target(int x, int y, int z, int current) {
        Box b = snap.box;
        // floorMod keeps the offset in 0..width-1 for copies on either side, so x 25 in a box
        // starting at 0 and 10 wide maps back to 5.
        int sx = b.minX() + Math.floorMod(x - b.minX(), b.width());
        int sy = b.minY() + Math.floorMod(y - b.minY(), b.height());
        int sz = b.minZ() + Math.floorMod(z - b.minZ(), b.depth());
        // Cleared first so a skipped block does not pass on the previous block's tile; tile() must
        // be read right after the target() call it belongs to.
        tile = null;
        int s = snap.get(sx, sy, sz);
        if (s < 0 || !withAir && isAir.test(s)) return KEEP;
        tile = snap.tile(sx, sy, sz);
        return s;
    }

    @Override public byte[] tile() { return tile; }
    @Override public long volume() { return box.volume(); }
    @Override public Box bounds() { return box; }
}
