/*
 * The 2-D noise of the terrain shapes and the painter's jitter: the formula package's Noise3 read
 * on the plane y = 0, with u and v as x and z. Noise3 holds only its seed, so a Noise is cheap to
 * make and derive can run for every footprint cell. hash01 is BrushMath's coordinate hash on the
 * same plane.
 */
package dev.leo.worldcraft.terrain;

import dev.leo.worldcraft.formula.Noise3;
import dev.leo.worldcraft.pattern.Pattern;
import dev.leo.worldcraft.tool.BrushMath;

/** A seeded 2-D noise field; derive gives independent fields from the same seed. */
final class Noise {
    private final long seed;
    private final Noise3 field;

    Noise(long seed) {
        this.seed = seed;
        this.field = new Noise3(seed);
    }

    /** Field number k of this seed: Pattern.mix spreads k and the seed over a new seed, no tables. */
    Noise derive(int k) {
        return new Noise(Pattern.mix(k, 0, 0, seed));
    }

    /** Fractal noise in about [-1, 1], centred on 0: octaves of halving weight. */
    double fbm(double u, double v, int octaves) {
        return field.perlin(u, 0, v, 1, octaves, 0.5);
    }

    /** Ridged noise in [0, 1]: crests along the zero lines. */
    double ridged(double u, double v, int octaves) {
        return field.ridged(u, 0, v, 1, octaves);
    }

    /** One octave in [-1, 1]. */
    double at(double u, double v) {
        return field.at(u, 0, v);
    }

    /** Uniform in [0, 1), the same for the same column and seed. */
    static double hash01(int x, int z, long seed) {
        return BrushMath.hash01(x, 0, z, seed);
    }
}
