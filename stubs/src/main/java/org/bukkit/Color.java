// Stand-in of the Paper API: an RGB colour.
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) >>> 8 != 0) throw new IllegalArgumentException("a colour part is outside 0..255");
        return new Color(red << 16 | green << 8 | blue);
    }
}
