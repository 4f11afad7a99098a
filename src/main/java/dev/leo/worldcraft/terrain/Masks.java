/*
 * Bundles the four state tests that decide which existing states an operation may paint over. open
 * and fillable are the combinations the sources test, and fillable widens open with buryable
 * ground.
 */
package dev.leo.worldcraft.terrain;

import dev.leo.worldcraft.pattern.Mask;

import java.util.function.IntPredicate;

/**
 * The occupancy predicates an operation applies to what is already in the world.
 *
 * <ul>
 *   <li>{@link #ground} — what counts as column ground.
 *   <li>{@link #cover} — overlays on the ground that may be filled over or cleared.
 *   <li>{@link #buryable} — loose ground that may be filled over.
 *   <li>{@link #air} — empty space.
 * </ul>
 */
public record Masks(Mask.Compiled ground, Mask.Compiled cover, Mask.Compiled buryable, IntPredicate air) {

    public boolean ground(int s) {return ground.test(s);}

    /** Open space: air or cover. */
    public boolean open(int s) {return air.test(s) || cover.test(s);}

    /** Open space or buryable ground. */
    public boolean fillable(int s) {return open(s) || buryable.test(s);}
}
