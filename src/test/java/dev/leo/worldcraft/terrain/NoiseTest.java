/*
 * Samples Noise3 (value, perlin, ridged and voronoi) and the 2D terrain Noise at many points. The
 * tests check their ranges, that a seed repeats its values, and how they behave on NaN, infinite
 * and out-of-range formula arguments.
 */
package dev.leo.worldcraft.terrain;

import dev.leo.worldcraft.formula.Noise3;
import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The noise fields stay in their ranges, repeat for a seed and survive any formula input. */
class NoiseTest {

    @Test
    void noise3StaysInRangeAndRepeats() {
        Noise3 n = new Noise3(7);
        // A fixed-seed Random keeps the 20000 sample points the same on every run.
        Random r = new Random(1);
        boolean room = false, negative = false;
        for (int i = 0; i < 20000; i++) {
            double x = r.nextDouble() * 200 - 100, y = r.nextDouble() * 200 - 100, z = r.nextDouble() * 200 - 100;
            double v = n.at(x, y, z), p = n.perlin(x, y, z, 0.05, 4, 0.5);
            double g = n.ridged(x, y, z, 0.05, 4), c = n.voronoi(x, y, z, 0.1);
            // Value and perlin may overshoot 1 slightly, hence the ±1.05 bound; ridged stays
            // within 0..1 and voronoi within 0..1.8.
            assertTrue(v >= -1.05 && v <= 1.05 && p >= -1.05 && p <= 1.05, v + " " + p);
            assertTrue(g >= 0 && g <= 1 && c >= 0 && c < 1.8, g + " " + c);
            // Caves cut rooms above 0.45 and tunnels near zero.
            room |= v > 0.45;
            negative |= v < -0.2;
        }
        // Both a room-level value and a clearly negative one must occur somewhere among the
        // samples.
        assertTrue(room && negative);
        // The same seed gives the same value, and another seed gives another value.
        assertEquals(n.at(1.3, -2.2, 3.1), new Noise3(7).at(1.3, -2.2, 3.1));
        assertNotEquals(n.at(1.3, -2.2, 3.1), new Noise3(8).at(1.3, -2.2, 3.1));
        // Formula arguments arrive unchecked: no exception and no endless octave loop.
        assertTrue(Double.isNaN(n.perlin(1, 2, 3, Double.NaN, Integer.MAX_VALUE, 0.5)));
        // An infinite x with -5 octaves yields NaN.
        assertTrue(Double.isNaN(n.ridged(Double.POSITIVE_INFINITY, 0, 0, 1, -5)));
        // Only the absence of an exception is checked here.
        n.voronoi(1e300, Double.NaN, 0, 1e10);
    }

    @Test
    void terrainNoiseStaysInRangeAndRepeats() {
        // derive(1) gives a second field from the same seed.
        Noise n = new Noise(42), d = n.derive(1);
        for (int i = 0; i < 2000; i++) {
            // Coordinates step through about -300..440 and -500..720 without any random source.
            double u = i * 0.37 - 300, v = i * 0.61 - 500;
            double f = n.fbm(u, v, 4), g = d.ridged(u, v, 5), a = n.at(u, v);
            assertTrue(f >= -1 && f <= 1 && g >= 0 && g <= 1 && a >= -1 && a <= 1);
            // hash01 depends only on its integers and stays in [0, 1).
            double h = Noise.hash01(i, -i, 9);
            assertTrue(h >= 0 && h < 1);
            assertEquals(h, Noise.hash01(i, -i, 9));
        }
        // Deriving repeats from the seed, and the derived field differs from its parent.
        assertEquals(n.derive(1).fbm(0.3, 0.7, 3), new Noise(42).derive(1).fbm(0.3, 0.7, 3));
        assertNotEquals(n.fbm(0.3, 0.7, 3), d.fbm(0.3, 0.7, 3));
    }
}
