/*
 * Packs unsigned ints as varints: seven bits per byte, low bits first, with the high bit set on
 * every byte except the last. Both block and biome palette indices go through here. decode insists
 * on exactly the expected count, and encode refuses negative values.
 */
package dev.leo.worldcraft.schem;

import java.io.ByteArrayOutputStream;

/** The varints packed into the block data. */
public final class VarInts {
    private VarInts() {
    }

    /** Decodes exactly {@code count} varints, and fails if there are more or fewer. */
    public static int[] decode(byte[] data, int count) throws Nbt.NbtException {
        var out = new int[count];
        int i = 0;
        // Example: the bytes 0xAC 0x02 give 0x2C | 0x02<<7 = 44 + 256 = 300.
        for (int pos = 0; pos < data.length;) {
            int value = 0, shift = 0, b;
            do {
                if (pos >= data.length) {
                    throw new Nbt.NbtException("the block data ends in the middle of a number");
                }
                // Shifts run 0, 7, 14, 21, 28, so a number may take five bytes and a sixth is
                // refused. High bits of the fifth byte shift out of the int.
                if (shift > 28) {
                    throw new Nbt.NbtException("the block data has a number that is too big");
                }
                b = data[pos++] & 0xFF;
                value |= (b & 0x7F) << shift;
                shift += 7;
            } while ((b & 0x80) != 0);
            // An extra number fails as soon as it is complete.
            if (i >= count) {
                throw new Nbt.NbtException("the block data has more blocks than the size says");
            }
            out[i++] = value;
        }
        // Too few numbers fail here. Empty data with count 0 returns an empty array.
        if (i != count) {
            throw new Nbt.NbtException("the block data has " + i + " blocks but the size says " + count);
        }
        return out;
    }

    /** Writes them in the same form. Negative values cannot go: there is no sign. */
    public static byte[] encode(int[] values) {
        var out = new java.io.ByteArrayOutputStream(values.length + 16);
        for (int v : values) {
            if (v < 0) {
                throw new IllegalArgumentException("negative palette index");
            }
            // The unsigned shift empties v, so the loop ends after at most five bytes.
            for (; (v & ~0x7F) != 0; v >>>= 7) {
                out.write((v & 0x7F) | 0x80);
            }
            // The last byte is below 0x80, so it carries no continuation bit.
            out.write(v);
        }
        return out.toByteArray();
    }
}
