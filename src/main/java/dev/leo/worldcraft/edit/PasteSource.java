/*
 * Writes a clipboard into the world at a paste point by walking the transformed target box in
 * chunk order. target maps each world cell back into clipboard coordinates through the inverse
 * transform, reads the state and tile there, and converts the state with the transform's rotate
 * and flip steps. Converted states are cached per input id in turned, so each distinct state runs
 * through the steps once.
 */
package dev.leo.worldcraft.edit;

import dev.leo.worldcraft.block.StateOps;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.ChunkOrder;
import dev.leo.worldcraft.region.Shape;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * Pastes a clipboard at (px, py, pz): walks the target box, maps each cell back through
 * the clipboard's transform and turns the block state to match that transform.
 */
public final class PasteSource implements EditSource {
    private final Clipboard clip;
    private final int px;
    private final int py;
    private final int pz;
    private final boolean withAir;
    private final IntPredicate isAir;
    private final StateOps ops;
    private final Box box;
    private final ChunkOrder order;
    private final Map<Integer, Integer> turned = new HashMap<>();
    /**
     * Scratch buffer reused by every target call for the inverse-mapped coordinates.
     */
    private final int[] v = new int[3];
    private byte[] tile;

    public PasteSource(
            Clipboard clip,
            int px, int py, int pz,
            boolean withAir,
            IntPredicate isAir,
            StateOps ops) {
        this.clip = clip;
        this.px = px;
        this.py = py;
        this.pz = pz;
        this.withAir = withAir;
        this.isAir = isAir;
        this.ops = ops;
        this.box = clip.target(px, py, pz);
        this.order = new ChunkOrder(box, Shape.FILL);
    }

    @Override
    public boolean next(int[] p) {
        return order.next(p);
    }

    @Override
    public int target(int x, int y, int z, int current) {
        tile = null;
        clip.transform().inverse(x - px, y - py, z - pz, v);
        int s = clip.at(v[0], v[1], v[2]);
        // Negative clipboard states are always skipped, and air is skipped too unless withAir was
        // requested, leaving the world cell unchanged.
        if (s < 0 || (!withAir && isAir.test(s))) return KEEP;
        tile = clip.tileAt(v[0], v[1], v[2]);
        return turned.computeIfAbsent(s, this::turn);
    }

    private int turn(int s) {
        // Applies the steps in list order, each one rewriting the state produced by the previous
        // step.
        for (Transform.Step step : clip.transform().steps()) {
            s = switch (step) {
                case ROTATE_90 -> ops.rotate90(s);
                case FLIP_X -> ops.flip(s, 'x');
                case FLIP_Y -> ops.flip(s, 'y');
                case FLIP_Z -> ops.flip(s, 'z');
            };
        }
        return s;
    }

    @Override
    public byte[] tile() {
        return tile;
    }

    @Override
    public long volume() {
        return box.volume();
    }

    @Override
    public Box bounds() {
        return box;
    }
}
