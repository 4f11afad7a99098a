/*
 * Models an inclusive block box, both as a plain value with size and edit operations and as a
 * Region whose every column spans minY to maxY. The compact constructor rejects any inverted axis,
 * so each editing method either yields a valid box or throws, and of sorts unordered corners
 * first. ys, span and count answer the column queries straight from the six bounds, with count in
 * closed form matching what ys lists per column. Columns reuses range and clampY, and ChunkOrder
 * relies on bounds returning this very box.
 */
package dev.leo.worldcraft.region;

/**
 * An axis-aligned box of whole blocks, corners inclusive.
 */
public record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) implements Region {
    /**
     * Runs for every construction, including shift, union and center, so no Box with an inverted
     * axis can exist.
     */
    public Box {
        if (minX > maxX || minY > maxY || minZ > maxZ) throw new IllegalArgumentException("min > max");
    }

    // ----------------------------------------------------------------------
    // Construction and basic queries.
    // ----------------------------------------------------------------------
    /**
     * Accepts the two corners in either order. */
    public static Box of(int x1, int y1, int z1, int x2, int y2, int z2) {
        return new Box(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
    }

    public int width() {
        // The +1 counts both inclusive corners: a box with minX equal to maxX is one block wide.
        return maxX - minX + 1;
    }

    public int height() {
        return maxY - minY + 1;
    }

    public int depth() {
        return maxZ - minZ + 1;
    }

    @Override
    public long volume() {
        // Casting to long before multiplying keeps large selections from overflowing int, e.g.
        // 4000×400×4000 is 6.4 billion blocks.
        return (long) width() * height() * depth();
    }

    @Override
    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    // ----------------------------------------------------------------------
    // Shape - editing the box itself.
    // ----------------------------------------------------------------------
    // expand/contract move one face by n; negative n moves it the other way.
    // A change that would cross the opposite face throws, so the selection is
    // never flipped or emptied.
    public Box expand(Direction d, int n) {
        // Works on local copies and checks them before constructing, so the caller's box is never
        // changed and a crossed face gets a clearer error than the constructor's.
        int ax = minX, ay = minY, az = minZ, bx = maxX, by = maxY, bz = maxZ;
        switch (d) {
            // Example: UP with n = -3 on a box with minY 0 and maxY 2 gives by = -1, which is
            // below ay, so the check below throws.
            case UP -> by += n;
            case DOWN -> ay -= n;
            case EAST -> bx += n;
            case WEST -> ax -= n;
            case SOUTH -> bz += n;
            case NORTH -> az -= n;
        }
        if (ax > bx || ay > by || az > bz) throw new IllegalArgumentException("the selection would be empty");
        return new Box(ax, ay, az, bx, by, bz);
    }

    public Box contract(Direction d, int n) {
        // Negating n reuses expand: contracting EAST by 2 lowers maxX by 2 and throws if it would
        // pass minX.
        return expand(d, -n);
    }

    public Box shift(int dx, int dy, int dz) {
        return new Box(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    /**
     * Moves the box n blocks toward d. */
    public Box shift(Direction d, int n) {
        // Scales the direction's dx, dy and dz by n, so both corners move together and the size
        // stays the same.
        return shift(d.dx * n, d.dy * n, d.dz * n);
    }

    // ----------------------------------------------------------------------
    // Columns - the Region contract, with a fixed floor/ceiling.
    // ----------------------------------------------------------------------
    @Override
    public Box bounds() {
        // Returning this lets ChunkOrder recognise a plain box and skip the Region calls.
        return this;
    }

    @Override
    public String kind() {
        return "cuboid";
    }

    @Override
    public int[] ys(int x, int z, Shape shape) {
        // Columns outside the box yield an empty array here, whereas span returns null for the
        // same case.
        if (x < minX || x > maxX || z < minZ || z > maxZ) return new int[0];
        // A column is an edge when it lies on the outer ring in X or Z; Y plays no part.
        boolean edge = x == minX || x == maxX || z == minZ || z == maxZ;
        return switch (shape) {
            case FILL -> range(minY, maxY);
            case WALLS -> edge ? range(minY, maxY) : new int[0];
            // Edge columns are whole; interior columns keep only the floor and the roof.
            case FACES -> edge ? range(minY, maxY) : minY == maxY ? new int[]{minY} : new int[]{minY, maxY};
        };
    }

    static int[] range(int a, int b) {
        // Math.max(0, ...) makes b < a give an empty array instead of a negative array size.
        int[] out = new int[Math.max(0, b - a + 1)];
        for (int i = 0; i < out.length; i++) out[i] = a + i;
        return out;
    }

    @Override
    public int[] span(int x, int z) {
        return x < minX || x > maxX || z < minZ || z > maxZ ? null : new int[]{minY, maxY};
    }

    @Override
    public Box clampY(int worldMin, int worldMaxInclusive) {
        int a = Math.max(minY, worldMin), b = Math.min(maxY, worldMaxInclusive);
        // a > b when the box lies wholly outside the world's y range, giving null; e.g. y 300..320
        // clamped to a ceiling of 319 becomes 300..319.
        return a > b ? null : new Box(minX, a, minZ, maxX, b, maxZ);
    }

    // ----------------------------------------------------------------------
    // Derived boxes.
    // ----------------------------------------------------------------------
    public Box withY(int a, int b) {
        // Like of, the two heights may come in either order.
        return new Box(minX, Math.min(a, b), minZ, maxX, Math.max(a, b), maxZ);
    }

    /**
     * Grows the box by n on every side.
     * <p>
     * horizontal alone leaves Y as it is, vertical alone leaves X/Z as they are; both or neither grow
     * all sides. Negative n shrinks, and throws rather than flip. */
    public Box outset(int n, boolean horizontal, boolean vertical) {
        // Example: horizontal only gives h = n and v = 0; neither or both flags give h = v = n.
        int h = vertical && !horizontal ? 0 : n;
        int v = horizontal && !vertical ? 0 : n;
        int ax = minX - h, ay = minY - v, az = minZ - h, bx = maxX + h, by = maxY + v, bz = maxZ + h;
        if (ax > bx || ay > by || az > bz) throw new IllegalArgumentException("the selection would be empty");
        return new Box(ax, ay, az, bx, by, bz);
    }

    public Box grow(int n) {
        return outset(n, false, false);
    }

    // ----------------------------------------------------------------------
    // Composition and counting.
    // ----------------------------------------------------------------------
    /**
     * The smallest box containing both.
     * A union does not throw: it contains at least one operand. */
    public Box union(Box o) {
        return new Box(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ), Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    public Box center() {
        // Trims (size - 1) / 2 from both ends of each axis: width 5 leaves the single block at
        // minX + 2, width 4 leaves the two middle blocks.
        return new Box(minX + (width() - 1) / 2, minY + (height() - 1) / 2, minZ + (depth() - 1) / 2, maxX - (width() - 1) / 2, maxY - (height() - 1) / 2, maxZ - (depth() - 1) / 2);
    }

    /**
     * One chunk column as a box, from the world's floor and ceiling (inclusive). */
    public static Box chunk(int chunkX, int chunkZ, int worldMin, int worldMaxInclusive) {
        // The shift multiplies by 16 for negative chunks too: chunk -1 covers blocks -16..-1.
        return new Box(chunkX << 4, worldMin, chunkZ << 4, (chunkX << 4) + 15, worldMaxInclusive, (chunkZ << 4) + 15);
    }

    /**
     * The size as width×height×depth, e.g. `32×16×32`. */
    @Override
    public String size() {
        return width() + "×" + height() + "×" + depth();
    }

    /**
     * The number of blocks {@code shape} selects.
     * <p>
     * Closed-form for every shape: walls are the outer ring of each layer, faces add the interior of
     * the floor and the roof. */
    @Override
    public long count(Shape shape) {
        long w = width(), h = height(), d = depth();
        // ring is the number of outer-edge blocks in one layer; when w or d is 2 or less every
        // column is an edge. Example: w 5, d 4 gives 20 - 3×2 = 14.
        long ring = w > 2 && d > 2 ? w * d - (w - 2) * (d - 2) : w * d;
        return switch (shape) {
            case FILL -> w * h * d;
            case WALLS -> ring * h;
            // With h of 2 or less every block is floor or roof. Example: 5×3×4 gives 14×3 + 2×(20
            // - 14) = 54, the same as summing ys over all columns.
            case FACES -> h <= 2 ? w * h * d : ring * h + 2 * (w * d - ring);
        };
    }
}
