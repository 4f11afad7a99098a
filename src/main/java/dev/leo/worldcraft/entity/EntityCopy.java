/*
 * Holds an entity as plain values, so it can be moved, rotated and placed again without a live
 * entity. shifted() only translates. transformed() carries position, yaw and pitch through a
 * Transform and adds it to turn, which face() later uses to map directions. Every derived copy
 * passes the same nbt array along unchanged.
 */
package dev.leo.worldcraft.entity;

import dev.leo.worldcraft.edit.Transform;

import java.util.List;

/**
 * An entity held by value rather than by reference: its type, position, heading,
 * raw tag bytes, and the transform it has been carried through so far.
 *
 * @param type     the entity type name ({@code minecraft:pig})
 * @param nbt      the entity's tag as raw bytes
 * @param contains extra names carried with the copy
 * @param turn     the accumulated transform, never {@code null}
 */
public record EntityCopy(String type, double x, double y, double z,
                         float yaw, float pitch, byte[] nbt, List<String> contains, Transform turn) {

    public EntityCopy {
        // List.copyOf makes the list unmodifiable and rejects null elements.
        contains = List.copyOf(contains);
        if (turn == null) turn = Transform.IDENTITY;
    }

    /** A copy with no transform applied yet. */
    public EntityCopy(String type, double x, double y, double z,
                      float yaw, float pitch, byte[] nbt, List<String> contains) {
        this(type, x, y, z, yaw, pitch, nbt, contains, Transform.IDENTITY);
    }

    /** The same copy, moved {@code (dx, dy, dz)} blocks. Does not rotate the copy. */
    public EntityCopy shifted(double dx, double dy, double dz) {
        return new EntityCopy(type, x + dx, y + dy, z + dz, yaw, pitch, nbt, contains, turn);
    }

    /**
     * The copy carried through a transform: position mapped about the block centre,
     * yaw re-read from where the heading now points, pitch flipped when the transform
     * turns up into down, and the transform appended to {@link #turn}.
     */
    public EntityCopy transformed(Transform t) {
        // Returns this same instance, so identity steps never extend turn.
        if (t.isIdentity()) return this;

        // Position, relative to the block centre.
        double[] p = new double[3];
        // The half-block offset makes the transform act about the point (0.5, 0.5, 0.5) rather
        // than the origin.
        t.apply(x - 0.5, y - 0.5, z - 0.5, p);

        // Heading: the yaw written as its horizontal vector and carried through the transform.
        double r = Math.toRadians(yaw);
        double[] d = new double[3];
        // Yaw 0 is the heading (0,0,1) and yaw 90 is (-1,0,0). atan2(-x, z) reads the angle back,
        // so yaw 90 gives atan2(1, 0) = 90.
        t.apply(-Math.sin(r), 0.0, Math.cos(r), d);
        float ny = (float) wrap(Math.toDegrees(Math.atan2(-d[0], d[2])));

        // Pitch is mirrored when the transform flips the vertical axis.
        double[] up = new double[3];
        t.apply(0, 1, 0, up);
        // Only the sign of the mapped up vector matters; a transform that tips it sideways leaves
        // pitch unchanged.
        float np = up[1] < 0 ? -pitch : pitch;

        // The new position is shifted back by the same half block, and t is combined onto the
        // accumulated turn.
        return new EntityCopy(type, p[0] + 0.5, p[1] + 0.5, p[2] + 0.5, ny, np, nbt, contains,
            turn.then(t));
    }

    /** The given direction carried through the accumulated transform. */
    public int[] face(int dx, int dy, int dz) {
        int[] out = new int[3];
        turn.apply(dx, dy, dz, out);
        return out;
    }

    /** Into (-180, 180], and snapped to the millidegree. */
    static double wrap(double deg) {
        // Example: 540 % 360 = 180, which becomes -180 and is finally returned as 180. -190
        // becomes 170.
        double d = deg % 360.0;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        // Rounding can produce -180.0 or -0.0, so both are normalised after it.
        d = Math.rint(d * 1000.0) / 1000.0;
        return d == -180.0 ? 180.0 : d == -0.0 ? 0.0 : d;
    }
}
