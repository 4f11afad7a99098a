/*
 * Scatters ore veins through a region and returns their packed positions with the number of veins
 * that produced any. place first limits the vein-centre height to both the spec range and the
 * region, then visits every chunk the bounds touch. It seeds a random generator from the seed and
 * the chunk coordinates, so each chunk's veins do not depend on the rest of the region. Each
 * attempt draws a roll and a centre, and keeps the vein with rarity-percent chance. vein traces
 * spheres along a short line and appends the positions inside the region. Positions are
 * deduplicated within one vein but not across veins.
 */
package dev.leo.worldcraft.create;

import dev.leo.worldcraft.edit.PointsSource;
import dev.leo.worldcraft.formula.Formula;
import dev.leo.worldcraft.formula.Shapes;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Region;

import java.util.HashSet;
import java.util.SplittableRandom;

/**
 * Deterministic vein ore scatter, seeded per chunk so the layout is a function of the seed and
 * the region's chunks only.
 */
public final class Ores {

	private Ores() {}

	/**
	 * One vein kind: vein size, vein attempts per chunk, the percent chance that an attempt is
	 * kept, and the height range the vein centres are placed in.
	 */
	public record Spec(int size, int perChunk, double rarity, int minY, int maxY) {}

	public record Result(long[] points, int veins) {}

	public static Result place(Region region, Spec spec, long seed, Shapes.Work work) {
		Box b = region.bounds();
		// Vein centres are drawn from this intersection; if it is empty, nothing is placed.
		int lo = Math.max(spec.minY, b.minY());
		int hi = Math.min(spec.maxY, b.maxY());
		Shapes.Longs out = new Shapes.Longs();
		if (lo > hi || spec.size <= 0 || spec.perChunk <= 0 || spec.rarity <= 0) {
			return new Result(new long[0], 0); // empty region/layers, no vein mass, or rarity 0 = nothing kept
		}
		int veins = 0;
		Shapes.Longs one = new Shapes.Longs(); // scratch vein buffer, reused
		// Shifting by 4 floors, so negative coordinates land in the right chunk.
		for (int cx = b.minX() >> 4; cx <= b.maxX() >> 4; cx++) {
			for (int cz = b.minZ() >> 4; cz <= b.maxZ() >> 4; cz++) {
				if (System.nanoTime() > work.deadline) {
					throw new Formula.TimedOut();
				}
				SplittableRandom r = new SplittableRandom(
						seed ^ cx * 0x9E3779B97F4A7C15L ^ cz * 0xC2B2AE3D27D4EB4FL);
				for (int i = 0; i < spec.perChunk; i++) {
					double roll = r.nextDouble() * 100; // consumed even when the vein is culled
					int x = (cx << 4) + r.nextInt(16);
					int z = (cz << 4) + r.nextInt(16);
					// The centre's x and z cover the whole chunk and may fall outside the region;
					// vein clips each position.
					int y = lo + r.nextInt(hi - lo + 1);
					if (roll >= spec.rarity) {
						continue;
					}
					// Resets the reused buffer, so each vein is counted and copied on its own.
					one.n = 0;
					vein(x, y, z, spec.size, r, region, one);
					work.at(x, y, z);
					if (one.n > 0) {
						veins++;
					}
					for (int k = 0; k < one.n; k++) {
						out.add(one.a[k]);
					}
				}
			}
		}
		return new Result(out.toArray(), veins);
	}

	/**
	 * One vein: overlapping spheres along a line through the centre at a random horizontal
	 * angle, clipped to {@code region}. The sphere radius swells toward the middle of the line.
	 * Keeps the centre block when nothing else lands and the region contains it.
	 */
	static void vein(int cx, int cy, int cz, int size, SplittableRandom r, Region region,
			Shapes.Longs out) {
		// An angle in [0, π) covers every line direction, since a line and its reverse are the
		// same.
		double angle = r.nextDouble() * Math.PI;
		// Half the line length, for example size 16 gives endpoints 2 blocks each side of the
		// centre.
		double len = size / 8.0;
		double x0 = cx + 0.5 + Math.sin(angle) * len;
		double x1 = cx + 0.5 - Math.sin(angle) * len;
		double z0 = cz + 0.5 + Math.cos(angle) * len;
		double z1 = cz + 0.5 - Math.cos(angle) * len;
		double y0 = cy + r.nextInt(3) - 1 + 0.5; // ends drift a block up or down
		double y1 = cy + r.nextInt(3) - 1 + 0.5;
		HashSet<Long> seen = new HashSet<>();
		int steps = Math.max(1, size);
		for (int i = 0; i < steps; i++) {
			double t = steps == 1 ? 0.5 : (double) i / (steps - 1);
			double px = x0 + (x1 - x0) * t;
			double py = y0 + (y1 - y0) * t;
			double pz = z0 + (z1 - z0) * t;
			// The radius is larger near the middle; for size 16 and a random draw of 0.5 this
			// gives 0.75 at the ends and 1.0 at t = 0.5.
			double rad = ((Math.sin(Math.PI * t) + 1) * r.nextDouble() * size / 16 + 1) / 2;
			int ax = (int) Math.floor(px - rad), bx = (int) Math.floor(px + rad);
			int ay = (int) Math.floor(py - rad), by = (int) Math.floor(py + rad);
			int az = (int) Math.floor(pz - rad), bz = (int) Math.floor(pz + rad);
			for (int x = ax; x <= bx; x++) {
				double dx = (x + 0.5 - px) / rad;
				// Each axis test drops a position as soon as the partial squared distance reaches
				// 1, before the inner loops run.
				if (dx * dx >= 1) {
					continue;
				}
				for (int y = ay; y <= by; y++) {
					double dy = (y + 0.5 - py) / rad;
					if (dx * dx + dy * dy >= 1) {
						continue;
					}
					for (int z = az; z <= bz; z++) {
						double dz = (z + 0.5 - pz) / rad;
						if (dx * dx + dy * dy + dz * dz >= 1 || !region.contains(x, y, z)) {
							continue;
						}
						long p = PointsSource.pack(x, y, z);
						// seen removes positions shared by neighbouring spheres of the same vein.
						if (seen.add(p)) {
							out.add(p);
						}
					}
				}
			}
		}
		// Tiny radii can miss every block centre, so the centre block alone is kept when it lies
		// in the region.
		if (seen.isEmpty() && region.contains(cx, cy, cz)) {
			out.add(PointsSource.pack(cx, cy, cz));
		}
	}
}
