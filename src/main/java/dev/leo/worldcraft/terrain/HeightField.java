/*
 * Holds one ground record per column of a rectangular footprint in flat arrays that run x-fastest.
 * Callers fill ground, surface and under through set. mark and cover only ever raise a column's
 * stored value, so repeated recording keeps the strongest obstacle and the highest cleared top.
 * The static slopes turns any height sheet of this layout into per column slope angles.
 */
package dev.leo.worldcraft.terrain;

import dev.leo.worldcraft.region.Box;

import java.util.Arrays;

/**
 * A footprint of ground levels over a 2D patch: {@code y} per
 * column, or {@link #NONE} where no ground is known. Besides ground itself it keeps the surface and
 * under states, a cleared-air column top, and a per column obstacle mark (ground a shape may not
 * raise over).
 */
public final class HeightField {

    /**
     * Marks a column with no known ground. ground and cover start filled with it, and any real
     * level compares greater.
     */
    public static final int NONE = Integer.MIN_VALUE;

    /** Obstacle marks; each column keeps the strongest one recorded. */
    public static final byte CLEAR = 0;
    /** Loose or fluid ground that may be buried. */
    public static final byte BURYABLE = 1;
    /** Hard obstacle no shape may raise the ground over. */
    public static final byte HARD = 2;

    public final int x0, z0, width, depth;
    public final int top, bottom;

    /**
     * Parallel per column arrays of length width * depth. surface, under and obstacle start at
     * zero, so an untouched column's obstacle reads CLEAR.
     */
    final int[] ground, surface, under, cover;
    final byte[] obstacle;

    /** A field over {@code rect}, topping out at {@code top} and bottoming at {@code bottom}. */
    public HeightField(Box rect, int top, int bottom) {
        this.x0 = rect.minX();
        this.z0 = rect.minZ();
        this.width = rect.width();
        this.depth = rect.depth();
        this.top = top;
        this.bottom = bottom;
        int n = width * depth;
        this.ground = new int[n];
        this.surface = new int[n];
        this.under = new int[n];
        this.cover = new int[n];
        this.obstacle = new byte[n];
        Arrays.fill(ground, NONE);
        Arrays.fill(cover, NONE);
    }

    /** The footprint rectangle (the level range collapsed to zero). */
    public Box rect() {
        return new Box(x0, 0, z0, x0 + width - 1, 0, z0 + depth - 1);
    }

    public int size() {return width * depth;}

    public boolean contains(int x, int z) {
        return x >= x0 && z >= z0 && x < x0 + width && z < z0 + depth;
    }

    public int index(int x, int z) {
        // Example: with x0 = 10, z0 = 20 and width 4, column (12, 21) maps to 2 + 1 * 4 = 6, and
        // x(6) and z(6) give back 12 and 21.
        return (x - x0) + (z - z0) * width;
    }

    public int x(int i) {return x0 + i % width;}

    public int z(int i) {return z0 + i / width;}

    public int ground(int i)        {return ground[i];}
    public int surface(int i)       {return surface[i];}
    public int under(int i)         {return under[i];}
    public int cover(int i)         {return cover[i];}
    public byte obstacle(int i)     {return obstacle[i];}

    /** Set a column's ground level and its surface and under states. */
    public void set(int i, int groundY, int surfaceState, int underState) {
        ground[i] = groundY;
        surface[i] = surfaceState;
        under[i] = underState;
    }

    /**
     * Record what was found over column {@code i}, keeping the strongest mark.
     */
    void mark(int i, byte kind) {
        // Marks are ordered CLEAR < BURYABLE < HARD, so a later BURYABLE never downgrades a HARD
        // column.
        if (kind > obstacle[i]) obstacle[i] = kind;
    }

    /** Record a cleared, air column's top, keeping the highest. */
    void cover(int i, int y) {
        // Since cover starts at NONE, the first recorded top always wins.
        if (y > cover[i]) cover[i] = y;
    }

    /**
     * Per column slope in degrees (0 to 90) from the four-neighbour finite-difference gradient. Holes
     * assume flat instead of vertical so a single missing column does not read as a cliff.
     */
    public static float[] slopes(int[] h, int width, int depth) {
        float[] out = new float[h.length];
        for (int z = 0; z < depth; z++)
            for (int x = 0; x < width; x++) {
                int i = x + z * width;
                if (h[i] == NONE) continue;
                // Central differences taken two columns apart over a span of 4: if x + 2 stands 4
                // above x - 2, dx is 1 and, with dz 0, the slope is atan(1) = 45 degrees.
                double dx = (heightAt(h, width, depth, x + 2, z, h[i]) - heightAt(h, width, depth, x - 2, z, h[i])) / 4.0;
                double dz = (heightAt(h, width, depth, x, z + 2, h[i]) - heightAt(h, width, depth, x, z - 2, h[i])) / 4.0;
                out[i] = (float) Math.toDegrees(Math.atan(Math.sqrt(dx * dx + dz * dz)));
            }
        return out;
    }

    private static int heightAt(int[] h, int width, int depth, int x, int z, int fallback) {
        // An out-of-range or NONE neighbour returns the centre's own height, so that side adds
        // only the one-sided difference.
        if (x < 0 || z < 0 || x >= width || z >= depth) return fallback;
        int v = h[x + z * width];
        return v == NONE ? fallback : v;
    }
}
