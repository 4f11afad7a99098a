/*
 * Checks region shapes on small worked cases: polygon and point-set volumes and membership, column
 * queries per Shape, line rasterising, hulls from few points, and view directions. sum rebuilds a
 * count column by column from ys over the bounds, so each count(shape) can be checked against it.
 */
package dev.leo.worldcraft.region;

import dev.leo.worldcraft.edit.PointsSource;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RegionShapesTest {

    private static long sum(Region r, Shape shape) {
        long n = 0;
        Box b = r.bounds();
        for (int x = b.minX(); x <= b.maxX(); x++)
            for (int z = b.minZ(); z <= b.maxZ(); z++) n += r.ys(x, z, shape).length;
        return n;
    }

    @Test
    void polygonIncludesItsOutlineAndInterior() {
        // Vertices at 0 and 4 on x and z give 5 × 5 columns, outline included; with y 10 to 12
        // that makes 25 × 3 = 75.
        Polygon square = new Polygon(List.of(new int[] {0, 0}, new int[] {4, 0}, new int[] {4, 4}, new int[] {0, 4}), 12, 10);
        assertEquals(75, square.volume());
        assertTrue(square.contains(4, 10, 4));
        assertFalse(square.contains(5, 10, 2));
        assertEquals("poly", square.kind());
        // Two vertices: the rasterised segment, one column per x step, no gaps.
        Polygon line = new Polygon(List.of(new int[] {0, 0}, new int[] {4, 2}), 5, 5);
        // x 0 to 4 gives 5 one-block columns, and at x 2 the segment sits at z 1.
        assertEquals(5, line.volume());
        assertTrue(line.contains(2, 5, 1));
        // A single vertex is one column.
        assertEquals(1, new Polygon(List.<int[]>of(new int[] {3, 3}), 0, 0).volume());
    }

    @Test
    void magicSetAnswersColumnsWallsAndClamp() {
        List<Long> pts = new ArrayList<>();
        // A 3×3 plate around the origin, with one block on its centre and a repeat.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) pts.add(PointSet.pack(x, 0, z));
        pts.add(PointSet.pack(0, 1, 0));
        pts.add(PointSet.pack(-1, 0, -1));
        // The repeat of -1 0 -1 is dropped, so 9 plate blocks plus the top one make 10.
        PointSet s = new PointSet(pts.stream().mapToLong(Long::longValue).toArray());
        assertEquals(10, s.volume());
        assertTrue(s.contains(0, 1, 0));
        assertFalse(s.contains(-1, 1, -1));
        // span gives the lowest and highest y of a column, or null for an empty one.
        assertArrayEquals(new int[] {0, 1}, s.span(0, 0));
        assertNull(s.span(2, 0));
        // In column 0 0 only y 1 counts as a wall, because the y 0 block is ringed by plate on all
        // four sides. That top block plus the 8 outer plate blocks make 9 walls; every block has
        // an open face, so faces count 10.
        assertArrayEquals(new int[] {1}, s.ys(0, 0, Shape.WALLS));
        assertEquals(9, s.count(Shape.WALLS));
        assertEquals(10, s.count(Shape.FACES));
        for (Shape shape : Shape.values()) assertEquals(s.count(shape), sum(s, shape));
        // Clamping to y 0 and below drops the top block, a range with no blocks gives null, and a
        // range that keeps everything gives the same set back.
        assertEquals(9, s.clampY(-64, 0).volume());
        assertNull(s.clampY(5, 9));
        assertSame(s, s.clampY(-64, 319));
        // Writing into the array that packed() returns leaves the set unchanged.
        s.packed()[0] = PointSet.pack(9, 9, 9);
        assertFalse(s.contains(9, 9, 9));
        // 0 1 0 is already in, so only 5 0 0 is added, giving 11.
        assertEquals(11, s.union(new PointSet(new long[] {PointSet.pack(0, 1, 0), PointSet.pack(5, 0, 0)})).volume());
    }

    @Test
    void lineRunsEndToEndAndThickensToABall() {
        // At radius 0 there is one point per step along the longest axis, x's 5, so 6 points,
        // starting and ending at the two ends.
        long[] p = Line.points(0, 0, 0, 5, 2, -3, 0, PointsSource::pack);
        assertEquals(6, p.length);
        assertEquals(PointsSource.pack(0, 0, 0), p[0]);
        assertEquals(PointsSource.pack(5, 2, -3), p[5]);
        // Radius 1 is the ball of radius 1.5: the cube less its eight corners.
        assertEquals(19, Arrays.stream(Line.points(0, 0, 0, 0, 0, 0, 1, PointsSource::pack)).distinct().count());
    }

    @Test
    void hullSpansDegenerateAndSolidPointSets() {
        // Clicks in one layer make a flat hull one block high, edge included.
        Hull flat = Hull.of(List.of(new int[] {0, 64, 0}, new int[] {10, 64, 0}, new int[] {0, 64, 10}));
        // The triangle with corners 0 0, 10 0 and 0 10 in x and z holds 3 3 and the corner 10 0; 6
        // 6 lies past its edge x + z = 10.
        assertArrayEquals(new int[] {64, 64}, flat.column(3, 3));
        assertArrayEquals(new int[] {64, 64}, flat.column(10, 0));
        assertNull(flat.column(6, 6));
        // Two clicks make a slanted rod.
        Hull rod = Hull.of(List.of(new int[] {0, 60, 0}, new int[] {4, 64, 0}));
        // At x 2 the segment is at y 62 and the column spans 61 to 63; one step off in z there is
        // nothing.
        assertArrayEquals(new int[] {61, 63}, rod.column(2, 0));
        assertNull(rod.column(2, 1));
        // One point gives a one-block column.
        assertArrayEquals(new int[] {7, 7}, Hull.of(List.<int[]>of(new int[] {1, 7, 1})).column(1, 1));
        // The corners of a box fill the box, cavity and all.
        List<int[]> corners = new ArrayList<>();
        // Bits 0, 1 and 2 of k pick 0 or 3 on x, y and z, giving the eight corners; the filled 4 ×
        // 4 × 4 cube is 64.
        for (int k = 0; k < 8; k++) corners.add(new int[] {(k & 1) * 3, (k >> 1 & 1) * 3, (k >> 2 & 1) * 3});
        assertEquals(64, new Convex(corners).volume());
    }

    @Test
    void directionParsesNamesAndFollowsTheView() {
        // Names match whatever the case, and an unknown name gives null.
        assertEquals(Direction.NORTH, Direction.parse("North"));
        assertNull(Direction.parse("x"));
        // At pitch 30 the yaw still decides: 0 gives south, 100 is nearest west, -90 gives east
        // and 180 gives north. Pitches of -60 and 80 give up and down.
        assertEquals(Direction.SOUTH, Direction.facing(0, 30));
        assertEquals(Direction.WEST, Direction.facing(100, 0));
        assertEquals(Direction.EAST, Direction.facing(-90, 0));
        assertEquals(Direction.NORTH, Direction.facing(180, 0));
        assertEquals(Direction.UP, Direction.facing(0, -60));
        assertEquals(Direction.DOWN, Direction.facing(0, 80));
    }
}
