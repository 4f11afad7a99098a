/*
 * Turns image bytes into block ids placed on a plane in the world. read decodes and size-checks
 * the bytes into ARGB Pixels. scale optionally shrinks or grows them by alpha-weighted area
 * averaging. blocks maps each opaque pixel to the nearest palette block. A Placement then maps
 * each pixel's column and row to world coordinates; facing converts a player's yaw to a direction,
 * and wall or floor build the plane from it. Every failure in read surfaces as an
 * IllegalArgumentException whose message is meant to be shown to the user.
 */
package dev.leo.worldcraft.create;

import dev.leo.worldcraft.color.BlockColors;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Image-as-blocks: image bytes are decoded, scaled by area-averaging and mapped to the nearest
 * block of a {@link BlockColors} palette, then laid out on a {@link Placement} plane.
 */
public final class ImageBlocks {

	/** Longest side an image may be; larger images are rejected rather than scaled away. */
	public static final int MAX_SIDE = 4096;

	private ImageBlocks() {}

	/** Accepted image formats. */
	private static final Set<String> FORMATS = Set.of("png", "jpeg", "jpg", "gif");

	/** Decoded pixels, row-major (y0 = top row), {@code #AARRGGBB}. */
	public record Pixels(int width, int height, int[] argb) {}

	/** Decode {@code bytes}; only PNG, JPG and GIF are accepted, sized up to {@link #MAX_SIDE}. */
	public static Pixels read(byte[] bytes) {
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
			// createImageInputStream returns null when no stream can be made, which is handled as
			// an unknown format.
			Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
			if (readers == null || !readers.hasNext()) {
				throw new IllegalArgumentException("it is not a PNG, JPG or GIF image");
			}
			ImageReader reader = readers.next();
			try {
				// Only the first matching reader is checked, by its lowercased format name.
				if (!FORMATS.contains(reader.getFormatName().toLowerCase(Locale.ROOT))) {
					throw new IllegalArgumentException("it is not a PNG, JPG or GIF image");
				}
				// Seek-forward-only and ignore-metadata input; only image 0 is ever read.
				reader.setInput(in, true, true);
				// Dimensions are read from the header before decoding, so oversize images are
				// rejected without decoding their pixels.
				int w = reader.getWidth(0);
				int h = reader.getHeight(0);
				if (w <= 0 || h <= 0) {
					throw new IllegalArgumentException("the image is empty");
				}
				if (w > MAX_SIDE || h > MAX_SIDE) {
					throw new IllegalArgumentException("the image is " + w + "×" + h
							+ " pixels; at most " + MAX_SIDE + " on each side");
				}
				BufferedImage img = reader.read(0);
				// getRGB with scansize w fills a row-major ARGB array matching Pixels.
				return new Pixels(w, h, img.getRGB(0, 0, w, h, null, 0, w));
			} finally {
				reader.dispose();
			}
		} catch (IOException | RuntimeException e) {
			// Messages this method raised itself pass through unchanged; anything else is wrapped
			// with its message or class name.
			if (e instanceof IllegalArgumentException iae) {
				throw iae;
			}
			throw new IllegalArgumentException("the image could not be read ("
					+ (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()) + ")");
		}
	}

	/**
	 * Resize to longest side {@code side} by area-averaging (alpha-weighted, so transparent
	 * pixels don't drag colors black). A target equal to the longest side returns the input
	 * unchanged.
	 */
	public static Pixels scale(Pixels p, int side) {
		int max = Math.max(p.width, p.height);
		if (side == max) {
			return p;
		}
		// For example, 300×200 with side 60 gives 60×40; a very thin image still keeps at least
		// one pixel on its short side.
		int nw = Math.max(1, (int) Math.round((double) p.width * side / max));
		int nh = Math.max(1, (int) Math.round((double) p.height * side / max));
		int[] out = new int[nw * nh];
		for (int ty = 0; ty < nh; ty++) {
			// Source rows [y0, y1) cover this target row; long math keeps the products from
			// overflowing, and y1 is at least y0 + 1 so upscaling samples one source pixel.
			int y0 = (int) ((long) ty * p.height / nh);
			int y1 = Math.max(y0 + 1, (int) ((long) (ty + 1) * p.height / nh));
			for (int tx = 0; tx < nw; tx++) {
				int x0 = (int) ((long) tx * p.width / nw);
				int x1 = Math.max(x0 + 1, (int) ((long) (tx + 1) * p.width / nw));
				long a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int y = y0; y < y1; y++) {
					for (int x = x0; x < x1; x++) {
						int c = p.argb[y * p.width + x];
						int ca = c >>> 24;
						a += ca;
						// Channels are multiplied by alpha so fully transparent pixels add nothing
						// to the color.
						r += (long) ((c >> 16) & 255) * ca;
						g += (long) ((c >> 8) & 255) * ca;
						b += (long) (c & 255) * ca;
						n++;
					}
				}
				// Alpha is a plain mean over the n ≥ 1 sampled pixels, while color is divided by
				// total alpha; an all-transparent block gets color 0 instead of dividing by zero.
				int oa = (int) (a / n);
				int rgb = a == 0 ? 0
						: ((int) (r / a) << 16) | ((int) (g / a) << 8) | (int) (b / a);
				out[ty * nw + tx] = (oa << 24) | rgb;
			}
		}
		return new Pixels(nw, nh, out);
	}

	/** Map pixels to block ids; transparent pixels (alpha < 128) become -1 (left untouched). */
	public static int[] blocks(Pixels p, BlockColors colors) {
		int[] out = new int[p.argb.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = (p.argb[i] >>> 24) < 128 ? -1 : colors.nearest(p.argb[i]);
		}
		return out;
	}

	/**
	 * The image plane: pixel (col, row) lands at
	 * {@code origin + col*u + row*v} in world space (row 0 = top).
	 */
	public record Placement(int ox, int oy, int oz, int ux, int uy, int uz, int vx, int vy, int vz) {
		public int x(int col, int row) { return ox + col * ux + row * vx; }
		public int y(int col, int row) { return oy + col * uy + row * vy; }
		public int z(int col, int row) { return oz + col * uz + row * vz; }
		/** Recover (col, row) from a placed world position, inverting the basis. */
		public int col(int x, int y, int z) {
			// Dot product with u; this inverts x, y and z because wall and floor build u and v as
			// perpendicular unit axes.
			return (x - ox) * ux + (y - oy) * uy + (z - oz) * uz;
		}
		public int row(int x, int y, int z) {
			return (x - ox) * vx + (y - oy) * vy + (z - oz) * vz;
		}
	}

	/** Player yaw to the horizontal direction of sight: {@code {dx, dz}} with dy = 0. */
	public static int[] facing(float yaw) {
		// Yaw is rounded to the nearest quarter turn, for example 100 → 1 (west) and −90 → −1,
		// which floorMod makes 3 (east).
		return switch (Math.floorMod(Math.round(yaw / 90f), 4)) {
			case 0 -> new int[] {0, 1};  // south
			case 1 -> new int[] {-1, 0}; // west
			case 2 -> new int[] {0, -1}; // north
			default -> new int[] {1, 0}; // east
		};
	}

	/**
	 * A wall facing the player: two blocks ahead, bottom row at {@code fy}, centered
	 * horizontally on the facing column.
	 */
	public static Placement wall(int fx, int fy, int fz, int dx, int dz, int width, int height) {
		// For facing south (0, 1) this gives right = (−1, 0).
		int rx = -dz, rz = dx; // right of the facing direction
		// Width 5 gives 2; an even width 4 gives 1, so the extra column falls to the right.
		int cc = (width - 1) / 2;  // center column
		// The origin sits at the top row and v points down, so row height − 1 lands at fy.
		return new Placement(fx + 2 * dx - cc * rx, fy + height - 1, fz + 2 * dz - cc * rz,
				rx, 0, rz,
				0, -1, 0);
	}

	/**
	 * A floor at {@code fy}: pixel columns run to the player's right, the top row lies
	 * {@code height} blocks ahead and rows come back toward the player, centered left-right.
	 */
	public static Placement floor(int fx, int fy, int fz, int dx, int dz, int width, int height) {
		int rx = -dz, rz = dx; // right, in the block plane
		int cc = (width - 1) / 2;
		// Row 0 is height blocks ahead and v points back toward the player, so the last row lies
		// one block ahead.
		return new Placement(fx + height * dx - cc * rx, fy, fz + height * dz - cc * rz,
				rx, 0, rz,
				-dx, 0, -dz);
	}
}
