// Stand-in of the Paper API: particle kinds; the stand-in shows none.
package org.bukkit;

public enum Particle implements Keyed {
    DUST;

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT)); }

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) { this.color = color; this.size = size; }
    }
}
