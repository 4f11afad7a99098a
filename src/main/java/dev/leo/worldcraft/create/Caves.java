/*
 * Picks the positions inside a region that become cave space and returns them as packed longs.
 * Columns of the region's bounding box are walked in x then z, with the work deadline checked once
 * per column. Each contained position is cut when two independent noise values both lie near zero,
 * forming a tunnel, or, if rooms is set, when a slower room noise rises above ROOM. Output depends
 * only on the region, the seed and the two factors.
 */
package dev.leo.worldcraft.create;

import dev.leo.worldcraft.edit.PointsSource;
import dev.leo.worldcraft.formula.Formula;
import dev.leo.worldcraft.formula.Noise3;
import dev.leo.worldcraft.formula.Shapes;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Region;

/**
 * Cave generation: {@link Noise3} worms (two noise fields thresholded near zero trace tunnels)
 * plus optional rooms from a third, lower-frequency field, carved into the caller's region.
 * Returns packed positions.
 */
public final class Caves {

	/** Worm noise wavelength in blocks. */
	static final double WAVELENGTH = 24.0;
	/** Vertical squash: caves are flatter than round. */
	static final double SQUASH = 1.5;
	/** Threshold on the room noise; also scales the tunnel width. */
	static final double ROOM = 0.45;

	private Caves() {}

	/**
	 * Carve caves into {@code region}.
	 *
	 * @param size tunnel width factor.
	 * @param frequency worm noise frequency factor.
	 */
	public static long[] carve(Region region, int size, int frequency, boolean rooms, long seed,
			Shapes.Work work) {
		Noise3 wallNoise = new Noise3(seed);
		// Each field gets its own seed derived from the one seed, so the three fields differ but
		// stay reproducible.
		Noise3 secondNoise = new Noise3(seed * 31 + 7);
		Noise3 roomNoise = new Noise3(seed * 17 + 3);
		// For example, frequency 40 gives 1/24 per block, one noise wavelength per WAVELENGTH
		// blocks; size 10 then gives width 10 × 0.45 / 24 = 0.1875.
		double worm = frequency / 40.0 / WAVELENGTH;
		double width = worm * size * ROOM;
		double widthSq = width * width;
		// A quarter of the worm frequency, so rooms are four times larger than tunnel features.
		double roomF = worm / 4.0;
		Box b = region.bounds();
		Shapes.Longs out = new Shapes.Longs();
		for (int x = b.minX(); x <= b.maxX(); x++) {
			for (int z = b.minZ(); z <= b.maxZ(); z++) {
				if (System.nanoTime() > work.deadline) {
					throw new Formula.TimedOut();
				}
				int[] span = region.span(x, z);
				// A null span means the region has nothing in this column.
				if (span == null) {
					continue;
				}
				for (int y = span[0]; y <= span[1]; y++) {
					// The span only bounds y, so positions inside it can still lie outside the
					// region.
					if (!region.contains(x, y, z)) {
						continue;
					}
					work.at(x, y, z);
					double fx = x * worm;
					// Scaling y up packs more noise variation into each vertical block, so
					// features are flatter than tall.
					double fy = y * worm * SQUASH;
					double fz = z * worm;
					// Offsets keep the two worm fields apart from each other.
					double n1 = wallNoise.at(fx + 0.31, fy + 0.17, fz + 0.53);
					boolean cut = false;
					// n1² + n2² < width² is impossible once n1² alone reaches width², so the
					// second field is sampled only when it can matter.
					if (n1 * n1 < widthSq) {
						double n2 = secondNoise.at(fx + 101.3, fy, fz - 57.9);
						cut = n1 * n1 + n2 * n2 < widthSq;
					}
					if (!cut && rooms) {
						cut = roomNoise.at(x * roomF, y * roomF * SQUASH, z * roomF) > ROOM;
					}
					if (cut) {
						out.add(PointsSource.pack(x, y, z));
					}
				}
			}
		}
		return out.toArray();
	}
}
