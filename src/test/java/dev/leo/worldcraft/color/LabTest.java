/*
 * Checks that Lab.of converts packed RGB into CIELAB, with white at L 100 with neutral a and b,
 * and black at L 0.
 */
package dev.leo.worldcraft.color;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LabTest {

    @Test
    void distancesFollowSightOnTheStandardLightnessScale() {
        Lab red = Lab.of(0xFF0000);
        assertTrue(red.distance2(Lab.of(0xFF8000)) < red.distance2(Lab.of(0x0000FF)));
        // The top alpha byte is ignored, so 0xFFFF0000 is the same red.
        assertEquals(0, red.distance2(Lab.of(0xFFFF0000)), 1e-9);
        Lab white = Lab.of(0xFFFFFF);
        assertEquals(100, white.l(), 0.01);
        assertEquals(0, white.a(), 0.01);
        assertEquals(0, white.b(), 0.01);
        assertEquals(0, Lab.of(0).l(), 0.01);
        // Grey 0x80 gives L 53.6, not 50, because lightness follows the sRGB curve rather than the
        // byte.
        assertEquals(53.6, Lab.of(0x808080).l(), 0.1);
    }
}
