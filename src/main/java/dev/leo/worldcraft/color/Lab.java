/*
 * A color in CIELAB, converted from 0xRRGGBB through linear sRGB and XYZ under the D65 white, with
 * L from 0 (black) to 100 (white). distance2 is the squared plain Euclidean difference, enough to
 * rank colors by how different they look.
 */
package dev.leo.worldcraft.color;

/** A CIELAB color: lightness l on 0..100, and the green-red a and blue-yellow b axes. */
public record Lab(double l, double a, double b) {

    /** Only the low 24 bits count, so an alpha byte is ignored. */
    public static Lab of(int rgb) {
        double r = linear(rgb >> 16 & 255), g = linear(rgb >> 8 & 255), bl = linear(rgb & 255);
        // X and Z are divided by the D65 white point, so white comes out as L 100, a 0, b 0.
        double x = f((0.4124564 * r + 0.3575761 * g + 0.1804375 * bl) / 0.95047);
        double y = f(0.2126729 * r + 0.7151522 * g + 0.0721750 * bl);
        double z = f((0.0193339 * r + 0.1191920 * g + 0.9503041 * bl) / 1.08883);
        return new Lab(116 * y - 16, 500 * (x - y), 200 * (y - z));
    }

    /** The squared distance, ΔE76²; squared because callers only compare. */
    public double distance2(Lab o) {
        double dl = l - o.l, da = a - o.a, db = b - o.b;
        return dl * dl + da * da + db * db;
    }

    private static double linear(int c) {
        double v = c / 255.0;
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static double f(double t) {
        // Below (6/29)³ CIELAB uses a straight line instead of the cube root, which is steep near 0.
        return t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
    }
}
