/*
 * Represents a rotation or mirror as a 3x3 integer matrix together with the list of primitive
 * steps that built it. Each builder returns a new Transform whose matrix is the step's matrix
 * multiplied onto the current one. Composition replays the other transform's steps instead of
 * multiplying matrices directly, so matrix and step list always agree. apply maps offsets forward
 * and inverse maps them back through the transpose.
 */
package dev.leo.worldcraft.edit;

/**
 * Rotates in 90-degree steps about the y axis and mirrors across axes.
 * Only coordinates are transformed: block state properties are not remapped.
 *
 * <p>Applied, (x, y, z) lands at (m[0]x + m[1]y + m[2]z, ...).
 */
public final class Transform {

    private final int[] m; // 3 rows of 3
    private final java.util.List<Step> steps;

    /** The primitive operations a {@link Transform} is a product of. Every transform
     *  is built from them, so replaying them rebuilds it exactly. */
    public enum Step { ROTATE_90, FLIP_X, FLIP_Y, FLIP_Z }

    private Transform(int[] m, java.util.List<Step> steps) {
        this.m = m;
        // Stored as an unmodifiable copy, so steps() can hand it out directly.
        this.steps = java.util.List.copyOf(steps);
    }

    public static final Transform IDENTITY = new Transform(new int[]{1, 0, 0, 0, 1, 0, 0, 0, 1},
            java.util.List.of());

    /** Clockwise seen from above: north goes to east.
     *  North is the negative z here and east the positive x, so this steers
     *  (x, z) toward (-z, x). */
    public Transform rotate90() {
        // On identity, north (0, 0, -1) maps to (1, 0, 0), east, and east maps to (0, 0, 1),
        // south.
        return then(new int[]{0, 0, -1, 0, 1, 0, 1, 0, 0}, Step.ROTATE_90);
    }

    /** Clockwise seen from above. Only multiples of 90. */
    public Transform rotate(int degrees) {
        if (degrees % 90 != 0) throw new IllegalArgumentException("only multiples of 90");
        // Negative angles wrap to the equivalent number of clockwise quarter turns.
        Transform t = this;
        // floorMod turns -90 into 3 quarter turns and 450 into 1.
        for (int i = 0, n = Math.floorMod(degrees / 90, 4); i < n; i++) t = t.rotate90();
        return t;
    }

    /** {@code x}, {@code y} or {@code z}: mirror across that axis. */
    public Transform flip(char axis) {
        return switch (axis) {
            case 'x' -> then(new int[]{-1, 0, 0, 0, 1, 0, 0, 0, 1}, Step.FLIP_X);
            case 'y' -> then(new int[]{1, 0, 0, 0, -1, 0, 0, 0, 1}, Step.FLIP_Y);
            case 'z' -> then(new int[]{1, 0, 0, 0, 1, 0, 0, 0, -1}, Step.FLIP_Z);
            default -> throw new IllegalArgumentException("axis " + axis);
        };
    }

    private Transform then(int[] next, Step s) {
        int[] out = new int[9];
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++) {
                int sum = 0;
                // Computes next times m, so the new step acts on the already transformed point,
                // after every earlier step.
                for (int k = 0; k < 3; k++) sum += next[r * 3 + k] * m[k * 3 + c];
                out[r * 3 + c] = sum;
            }
        java.util.List<Step> s2 = new java.util.ArrayList<>(steps);
        s2.add(s);
        return new Transform(out, s2);
    }

    /** The primitives this transform is composed of, in application order. */
    public java.util.List<Step> steps() { return steps; }

    public boolean isIdentity() {
        // The matrix check also catches step lists that cancel out, such as four rotations or the
        // same flip twice.
        return steps.isEmpty() || java.util.Arrays.equals(m, IDENTITY.m);
    }

    /** Applies the matrix to an integer offset. */
    public void apply(int x, int y, int z, int[] out) {
        // Each output is a row of m dotted with the input; with entries of 0 and ±1 this only
        // permutes and negates the coordinates.
        out[0] = m[0] * x + m[1] * y + m[2] * z;
        out[1] = m[3] * x + m[4] * y + m[5] * z;
        out[2] = m[6] * x + m[7] * y + m[8] * z;
    }

    /** Same matrix, for fractional offsets. */
    public void apply(double x, double y, double z, double[] out) {
        // The same rows as the int version, so both agree on whole-number inputs.
        out[0] = m[0] * x + m[1] * y + m[2] * z;
        out[1] = m[3] * x + m[4] * y + m[5] * z;
        out[2] = m[6] * x + m[7] * y + m[8] * z;
    }

    /** Composition: {@code this} first, {@code next} on its result.
     *  Each step of {@code next} is replayed through its own method so the
     *  step list stays complete. */
    public Transform then(Transform next) {
        Transform t = this;
        // The result's steps are this transform's followed by next's, and its matrix equals next's
        // matrix times this one's.
        for (Step s : next.steps) t = switch (s) {
            case ROTATE_90 -> t.rotate90();
            case FLIP_X -> t.flip('x');
            case FLIP_Y -> t.flip('y');
            case FLIP_Z -> t.flip('z');
        };
        return t;
    }

    /** Maps a transformed offset back to the source offset. The matrix is orthogonal,
     *  so its transpose is its inverse. */
    public void inverse(int x, int y, int z, int[] out) {
        // transpose = inverse for orthogonal m
        out[0] = m[0] * x + m[3] * y + m[6] * z;
        // Example for rotate90: apply sends (1, 0, 0) to (0, 0, 1), and these transposed rows take
        // (0, 0, 1) back to (1, 0, 0).
        out[1] = m[1] * x + m[4] * y + m[7] * z;
        out[2] = m[2] * x + m[5] * y + m[8] * z;
    }
}
