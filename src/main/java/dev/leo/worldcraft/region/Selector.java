/*
 * Keeps a player's selection as raw clicked points, radii and a vertical extent, and turns them
 * into a Region only for the active kind. Clicks come in through primary and secondary, a magic
 * selection arrives as a ready point set, and the editing methods change the stored values
 * directly. Every mutator first drops the cached Region, so region rebuilds it through build on
 * the next call and never hands out an out-of-date shape. Setting the kind wipes all stored
 * points, while magic and select change the kind themselves.
 */
package dev.leo.worldcraft.region;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's selection state for every selection kind. Only the active
 * kind's shape is ever handed out.
 */
public final class Selector {

    /**
     * Each constant's lowercase id appears in error messages and is also a key of NAMES.
     */
    public enum Kind {CUBOID, EXTEND, POLY, ELLIPSOID, SPHERE, CYL, CONVEX, MAGIC;

        public String id() {
            // Locale.ROOT keeps the lowercasing independent of the default locale, so CYL always
            // gives "cyl".
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Typed names map to kinds, with aliases such as "box" for CUBOID, "hull" or "polyhedral" for
     * CONVEX and "fuzzy" for MAGIC.
     */
    public static final java.util.Map<String, Kind> NAMES = java.util.Map.ofEntries(
            java.util.Map.entry("cuboid", Kind.CUBOID),
            java.util.Map.entry("box", Kind.CUBOID),
            java.util.Map.entry("extend", Kind.EXTEND),
            java.util.Map.entry("poly", Kind.POLY),
            java.util.Map.entry("ellipsoid", Kind.ELLIPSOID),
            java.util.Map.entry("sphere", Kind.SPHERE),
            java.util.Map.entry("cyl", Kind.CYL),
            java.util.Map.entry("convex", Kind.CONVEX),
            java.util.Map.entry("hull", Kind.CONVEX),
            java.util.Map.entry("polyhedral", Kind.CONVEX),
            java.util.Map.entry("magic", Kind.MAGIC),
            java.util.Map.entry("fuzzy", Kind.MAGIC));

    private Kind kind = Kind.CUBOID;
    private int[] first, second;    // cuboid/extend corners
    /**
     * Index 0 is the first click for every point-based kind; CONVEX keeps all three coordinates,
     * while POLY passes only x and z to its region.
     */
    private final List<int[]> points = new ArrayList<>(); // centre / vertices / polygon corners
    private int rx, ry, rz;         // ellipsoid/sphere/cylinder radii
    private int yLo, yHi;           // cylinder/polygon vertical extent
    private PointSet magic;         // magic selection's blocks
    /**
     * Null means the region must be rebuilt, which every mutator forces before changing anything.
     */
    private Region cached;

    public Kind kind() {
        return kind;
    }

    public void kind(Kind k) {
        // Setting the kind always clears, even when it equals the current one.
        cached = null;
        this.kind = k;
        clear();
    }

    public void clear() {
        // The kind, yLo and yHi are left as they are; primary resets the extent for the kinds that
        // use it.
        cached = null;
        first = null;
        second = null;
        points.clear();
        rx = ry = rz = 0;
        magic = null;
    }

    public boolean empty() {
        // Radii and the vertical extent are ignored, so one stored point is enough to make the
        // selection non-empty.
        return first == null && second == null && points.isEmpty() && magic == null;
    }

    /** First set point; returns the message for it. */
    public String primary(int x, int y, int z) {
        cached = null;
        return switch (kind) {
            case CUBOID -> {
                // Only the first corner is replaced; a second corner from an earlier selection is
                // kept.
                first = new int[] {x, y, z};
                yield "Corner 1";
            }
            case EXTEND -> {
                // EXTEND starts as a one-block box, so region() is complete after a single click.
                first = new int[] {x, y, z};
                second = new int[] {x, y, z};
                yield "Start";
            }
            case POLY, CONVEX -> {
                // A new first point discards every earlier vertex and restarts the vertical extent
                // at this y.
                points.clear();
                points.add(new int[] {x, y, z});
                yLo = yHi = y;
                yield "Point 1";
            }
            case ELLIPSOID, SPHERE, CYL -> {
                points.clear();
                points.add(new int[] {x, y, z});
                // Radii return to zero, so the shape is the single centre block until secondary
                // widens it.
                rx = ry = rz = 0;
                yLo = yHi = y;
                yield "Center";
            }
            // Magic selections come only from magic(PointSet, boolean); clicking in that kind is a
            // state error.
            case MAGIC -> throw new IllegalStateException("magic");
        };
    }

    /** Second set point, or another vertex; returns the message. */
    public String secondary(int x, int y, int z, int maxPoints) {
        cached = null;
        return switch (kind) {
            case CUBOID -> {
                second = new int[] {x, y, z};
                yield "Corner 2";
            }
            case EXTEND -> {
                if (first == null) yield primary(x, y, z);
                // The box grows to take in the clicked block: corners (0,0,0) and (2,2,2) with a
                // click at (5,1,-1) become (0,0,-1) and (5,2,2).
                Box b = Box.of(first[0], first[1], first[2], second[0], second[1], second[2])
                        .union(new Box(x, y, z, x, y, z));
                first = new int[] {b.minX(), b.minY(), b.minZ()};
                second = new int[] {b.maxX(), b.maxY(), b.maxZ()};
                yield "Extended";
            }
            case POLY, CONVEX -> {
                if (points.isEmpty()) yield primary(x, y, z);
                // A repeated column (POLY) or repeated block (CONVEX) adds no vertex but still
                // stretches the vertical extent, so clicking one column at another height sets the
                // polygon's height.
                for (int[] p : points) {
                    if (p[0] == x && p[2] == z && (kind == Kind.POLY || p[1] == y)) {
                        yLo = Math.min(yLo, y);
                        yHi = Math.max(yHi, y);
                        yield "Point " + points.size();
                    }
                }
                // The limit applies only to new vertices; when it is hit, the existing points stay
                // unchanged.
                if (points.size() >= maxPoints)
                    throw new IllegalArgumentException(
                            "A " + kind.id() + " selection has at most " + maxPoints + " points");
                points.add(new int[] {x, y, z});
                yLo = Math.min(yLo, y);
                yHi = Math.max(yHi, y);
                yield "Point " + points.size();
            }
            case ELLIPSOID -> {
                if (points.isEmpty()) yield primary(x, y, z);
                int[] c = points.get(0);
                // Each radius only grows: centre (0,64,0), then clicks at (3,60,1) and (1,66,2),
                // give radii 3, 4, 2.
                rx = Math.max(rx, Math.abs(x - c[0]));
                ry = Math.max(ry, Math.abs(y - c[1]));
                rz = Math.max(rz, Math.abs(z - c[2]));
                yield "Radii " + rx + ", " + ry + ", " + rz;
            }
            case SPHERE -> {
                if (points.isEmpty()) yield primary(x, y, z);
                int[] c = points.get(0);
                // Unlike the ellipsoid, the radius is replaced on every click: offset (3,4,0)
                // gives exactly 5, while (1,1,0) gives 1.414 and so 2.
                double dist = Math.sqrt(Math.pow(x - c[0], 2) + Math.pow(y - c[1], 2) + Math.pow(z - c[2], 2));
                int radius = (int) Math.ceil(dist - 1.0E-9); // integral points on the radius are kept
                rx = ry = rz = radius;
                yield "Radius " + rx;
            }
            case CYL -> {
                if (points.isEmpty()) yield primary(x, y, z);
                int[] c = points.get(0);
                // The x and z radii grow as the ellipsoid's do, while clicks above or below the
                // centre stretch the vertical extent instead of a radius.
                rx = Math.max(rx, Math.abs(x - c[0]));
                rz = Math.max(rz, Math.abs(z - c[2]));
                yLo = Math.min(yLo, y);
                yHi = Math.max(yHi, y);
                yield "Radii " + rx + ", " + rz;
            }
            case MAGIC -> throw new IllegalStateException("magic");
        };
    }

    public void magic(PointSet set, boolean add) {
        cached = null;
        kind = Kind.MAGIC;
        // With add set, the new set is merged into the existing one; otherwise it replaces it.
        // Other stored points are kept, but build reads only magic for this kind.
        magic = add && magic != null ? magic.union(set) : set;
    }

    public PointSet magicPoints() {
        return magic;
    }

    /** The incomplete region is null while not all points are defined. */
    public Region region() {
        // A null result leaves cached null, so an incomplete selection is rebuilt on every call.
        if (cached == null) cached = build();
        return cached;
    }

    private Region build() {
        return switch (kind) {
            // A box needs both corners; the other kinds need only a first point, since zero radii
            // still give a shape.
            case CUBOID, EXTEND -> first == null || second == null ? null
                    : Box.of(first[0], first[1], first[2], second[0], second[1], second[2]);
            case POLY -> points.isEmpty() ? null
                    : new Polygon(xz(), yLo, yHi);
            case ELLIPSOID, SPHERE -> {
                if (points.isEmpty()) yield null;
                int[] c = points.get(0);
                // The last argument is true only for SPHERE.
                yield new Ellipsoid(c[0], c[1], c[2], rx, ry, rz, kind == Kind.SPHERE);
            }
            case CYL -> {
                if (points.isEmpty()) yield null;
                int[] c = points.get(0);
                yield new Cylinder(c[0], c[2], rx, rz, yLo, yHi);
            }
            case CONVEX -> points.isEmpty() ? null : new Convex(points);
            // Null until a magic set has been given.
            case MAGIC -> magic;
        };
    }

    private List<int[]> xz() {
        List<int[]> out = new ArrayList<>();
        // Fresh arrays, so the Polygon never shares the selector's point arrays.
        for (int[] p : points) out.add(new int[] {p[0], p[2]});
        return out;
    }

    /** The first corner, the centre or first point, or null when unset. */
    public int[] corner1() {
        if (kind == Kind.CUBOID || kind == Kind.EXTEND)
            return first == null ? null : first.clone();
        if (kind == Kind.MAGIC)
            return magic == null ? null : new int[] {magic.bounds().minX(), magic.bounds().minY(), magic.bounds().minZ()};
        return points.isEmpty() ? null : points.get(0).clone();
    }

    public int[] corner2() {
        return kind != Kind.CUBOID && kind != Kind.EXTEND ? null : second == null ? null : second.clone();
    }

    public void select(Box b) {
        cached = null;
        // An EXTEND selection stays EXTEND, so later clicks keep growing the box; every other kind
        // becomes a cuboid.
        if (kind != Kind.EXTEND) kind = Kind.CUBOID;
        clear();
        first = new int[] {b.minX(), b.minY(), b.minZ()};
        second = new int[] {b.maxX(), b.maxY(), b.maxZ()};
    }

    public void shift(int dx, int dy, int dz) {
        cached = null;
        if (first != null) first = new int[] {first[0] + dx, first[1] + dy, first[2] + dz};
        if (second != null) second = new int[] {second[0] + dx, second[1] + dy, second[2] + dz};
        points.replaceAll(p -> new int[] {p[0] + dx, p[1] + dy, p[2] + dz});
        yLo += dy;
        yHi += dy;
        if (magic != null) {
            long[] k = magic.packed();
            for (int i = 0; i < k.length; i++)
                k[i] = PointSet.pack(PointSet.x(k[i]) + dx, PointSet.y(k[i]) + dy, PointSet.z(k[i]) + dz);
            magic = new PointSet(k);
        }
    }

    /** Whether the selection is described by two world corners. */
    public boolean boxLike() {
        return kind == Kind.CUBOID || kind == Kind.EXTEND;
    }

    public void height(int down, int up) {
        cached = null;
        if (kind != Kind.POLY && kind != Kind.CYL)
            throw new IllegalStateException(kind.id());
        // Negative arguments shrink: with y 60 to 70, height(-6, -5) would give 66 to 65 and is
        // refused, leaving the extent unchanged.
        int a = yLo - down, b = yHi + up;
        if (a > b) throw new IllegalArgumentException("the selection would be empty");
        yLo = a;
        yHi = b;
    }

    /** Sets the vertical extent of a poly or cylinder selection. */
    public void heightTo(int min, int max) {
        cached = null;
        if (kind != Kind.POLY && kind != Kind.CYL)
            throw new IllegalStateException(kind.id());
        yLo = min;
        yHi = max;
    }

    public void outset(int n, boolean horizontal, boolean vertical) {
        cached = null;
        // With neither flag set, both directions apply; naming one limits the change to it, so
        // outset(n, true, false) gives h true and v false.
        boolean h = horizontal || !vertical, v = vertical || !horizontal;
        switch (kind) {
            case ELLIPSOID, SPHERE -> {
                int a = h ? rx + n : rx, b = v ? ry + n : ry, c = h ? rz + n : rz;
                // A negative n shrinks, and any radius below zero is refused before a field
                // changes.
                if (a < 0 || b < 0 || c < 0)
                    throw new IllegalArgumentException("the selection would be empty");
                // A one-direction change breaks a sphere's equal radii, so it becomes an
                // ellipsoid: a radius-3 sphere outset horizontally by 1 gets radii 4, 3, 4.
                if (kind == Kind.SPHERE && !(h && v)) kind = Kind.ELLIPSOID;
                rx = a;
                ry = b;
                rz = c;
            }
            case CYL -> {
                int a = h ? rx + n : rx, c = h ? rz + n : rz;
                int lo = v ? yLo - n : yLo, hi = v ? yHi + n : yHi;
                if (a < 0 || c < 0 || lo > hi)
                    throw new IllegalArgumentException("the selection would be empty");
                rx = a; rz = c; yLo = lo; yHi = hi;
            }
            case POLY -> {
                // A polygon can only grow vertically, by n below and n above.
                if (horizontal || !vertical) throw new IllegalStateException(kind.id());
                height(n, n);
            }
            default -> throw new IllegalStateException(kind.id());
        }
    }

    /** A summary of the current shape, for the selection-info reply. */
    public String describe() {
        return switch (kind) {
            case CUBOID, EXTEND -> {
                // An incomplete box gives an empty summary, as do the other kinds without a first
                // point.
                if (first == null || second == null) yield "";
                yield "from " + xyz(Box.of(first[0], first[1], first[2], second[0], second[1], second[2]), true)
                        + " to " + xyz(Box.of(first[0], first[1], first[2], second[0], second[1], second[2]), false);
            }
            case POLY -> {
                StringBuilder sb = new StringBuilder(
                        points.size() + (points.size() == 1 ? " point: " : " points: "));
                // Polygon corners are listed as x z pairs, since only those shape the polygon.
                for (int i = 0; i < points.size(); i++)
                    sb.append(i == 0 ? "" : ", ").append(points.get(i)[0]).append(' ').append(points.get(i)[2]);
                yield sb.append("; y ").append(yLo).append(" to ").append(yHi).toString();
            }
            case ELLIPSOID -> points.isEmpty() ? "" :
                    "center " + xyz(points.get(0)) + ", radii " + rx + ", " + ry + ", " + rz;
            case SPHERE -> points.isEmpty() ? "" : "center " + xyz(points.get(0)) + ", radius " + rx;
            case CYL -> points.isEmpty() ? "" :
                    "center " + points.get(0)[0] + " " + points.get(0)[2] + ", radii " + rx + ", " + rz
                            + "; y " + yLo + " to " + yHi;
            case CONVEX -> points.size() + (points.size() == 1 ? " point" : " points");
            case MAGIC -> magic == null ? "" : magic.volume() + " connected blocks";
        };
    }

    private static String xyz(int[] p) {
        return p[0] + " " + p[1] + " " + p[2];
    }

    private static String xyz(Box b, boolean min) {
        return min ? b.minX() + " " + b.minY() + " " + b.minZ()
                : b.maxX() + " " + b.maxY() + " " + b.maxZ();
    }
}
