/*
 * The contract every selection shape answers: its bounding box, its kind, its block count and
 * membership, and the column queries that editing walks. Box and Columns implement it, as do the
 * magic PointSet and the Polygon. span may include gaps, so callers re-test contains, while ys
 * lists exactly the selected y values and count sums them over the columns of bounds.
 */
package dev.leo.worldcraft.region;

/**
 * A selected set of blocks, read column by column. Immutable once built.
 */
public interface Region {
    /** Never null; every selected block lies inside it. */
    Box bounds();

    /** The shape's name, e.g. {@code cuboid}, {@code poly} or {@code magic}. */
    String kind();

    /** The number of selected blocks, equal to {@code count(FILL)}. */
    long volume();

    boolean contains(int x, int y, int z);

    /** {@code {minY, maxY}} of the column, or null when it is empty. The interval may have gaps. */
    int[] span(int x, int z);

    /** The column's y values for the shape, ascending; never null, empty when none. */
    int[] ys(int x, int z, Shape shape);

    /** The sum of {@code ys(x, z, shape).length} over the columns of the bounds. */
    long count(Shape shape);

    /** This, a copy cut to min..maxInclusive in y, or null when nothing is left. */
    Region clampY(int min, int maxInclusive);

    /** The size of the bounds as width×height×depth. */
    default String size() {
        return bounds().size();
    }
}
