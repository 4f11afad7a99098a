/*
 * A surface style and its compiled form for painting terrain, along with the block-choosing rules
 * they use. A Style holds depth layers of rules plus optional hanging, log and leaves patterns.
 * painter compiles every rule's pattern against a StateTable into a Painter. For one step, the
 * Painter picks a layer by depth, optionally jitters relative height and slope, and applies the
 * first rule that matches. states() gathers every block state any of these patterns can place.
 */
package dev.leo.worldcraft.terrain;

import dev.leo.worldcraft.block.StateTable;
import dev.leo.worldcraft.pattern.Pattern;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A surface style in data: layers by depth, each a list of rules that pick the block.
 */
public record Style(String name, String description, double blend, Map<String, Double> options,
                    List<Layer> layers, Pattern hanging, Pattern log, Pattern leaves) {

    /** One band of the surface by depth - {@code thickness 0} means everything below the one above. */
    public record Layer(int thickness, List<Rule> rules) {
    }

    /**
     * One decision - the first matching rule decides the block from the relative height, the slope,
     * and the world height; if none matches, the last rule of the layer is used.
     *
     * @param heightAbove plays for every step with relative height at or above this
     * @param heightBelow plays for every step with relative height below this
     * @param slopeAbove  plays for every step with at least this slope in degrees
     * @param slopeBelow  plays for every step with less than this slope
     * @param yAbove      plays for every y at or above it
     * @param yBelow      plays for every y under it
     */
    public record Rule(Pattern block, double heightAbove, double heightBelow,
                       double slopeAbove, double slopeBelow, double yAbove, double yBelow) {
        /**
         * NaN for a bound means no limit, so this rule matches every step.
         */
        public static Rule always(Pattern p) {
            return new Rule(p, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
        }

        /**
         * Each bound is skipped when NaN, because any comparison with NaN is false and would never
         * match. Lower bounds include the value and upper bounds exclude it.
         */
        boolean matches(double rel, double slope, int y) {
            return (Double.isNaN(heightAbove) || rel >= heightAbove)
                    && (Double.isNaN(heightBelow) || rel < heightBelow)
                    && (Double.isNaN(slopeAbove) || slope >= slopeAbove)
                    && (Double.isNaN(slopeBelow) || slope < slopeBelow)
                    && (Double.isNaN(yAbove) || y >= yAbove)
                    && (Double.isNaN(yBelow) || y < yBelow);
        }
    }

    /**
     * Keeps unmodifiable copies, so later changes to the caller's map or list do not reach the
     * style.
     */
    public Style {
        options = Map.copyOf(options);
        layers = List.copyOf(layers);
    }

    /** Paints a single pattern over the whole surface. */
    public static Style of(Pattern p) {
        // One unbounded layer with one unconditional rule and no blending, so every step gets p.
        return new Style("pattern", p.text(), 0, Map.of(),
                List.of(new Layer(0, List.of(Rule.always(p)))), null, null, null);
    }

    /** The deepest the style paints with layers alone (at least 1). */
    public int paintDepth() {
        // Thickness-0 layers add nothing. For thicknesses 1, 3, 0 the result is 4; with no
        // positive thickness it is 1.
        int d = 0;
        for (Layer l : layers) if (l.thickness > 0) d += l.thickness;
        return Math.max(1, d);
    }

    /** Every block state the style can place. */
    public Set<String> states() {
        Set<String> out = new LinkedHashSet<>();
        // A set removes states repeated across rules and patterns while keeping first-seen order.
        for (Layer l : layers) for (Rule r : l.rules) out.addAll(r.block.placedStates());
        for (Pattern p : new Pattern[]{hanging, log, leaves})
            if (p != null) out.addAll(p.placedStates());
        return out;
    }

    /** Compiles to block ids. */
    public Painter painter(StateTable table, long seed) {
        return new Painter(this, table, seed);
    }

    public static final class Painter {
        /**
         * ends[i] is the depth at which layer i stops.
         */
        private final int[] ends;
        /**
         * blocks[i][k] is the compiled pattern of rules[i][k], so the two arrays share indices.
         */
        private final Pattern.Compiled[][] blocks;
        private final Rule[][] rules;
        private final double blend;
        private final long seed;
        private final Noise jitter;
        public final Pattern.Compiled hanging, log, leaves;

        Painter(Style s, StateTable table, long seed) {
            this.seed = seed;
            this.blend = s.blend;
            this.jitter = new Noise(seed).derive(77);
            int n = s.layers.size();
            ends = new int[n];
            blocks = new Pattern.Compiled[n][];
            rules = new Rule[n][];
            int sum = 0;
            for (int i = 0; i < n; i++) {
                Layer l = s.layers.get(i);
                // The last layer, and any layer of thickness 0, ends at Integer.MAX_VALUE.
                // Thicknesses 1, 3, 0 give ends 1, 4, MAX.
                sum = l.thickness > 0 && i != n - 1 ? sum + l.thickness : Integer.MAX_VALUE;
                ends[i] = sum;
                rules[i] = l.rules.toArray(new Rule[0]);
                List<Pattern.Compiled> c = new ArrayList<>();
                for (Rule r : l.rules) c.add(r.block.compile(table));
                blocks[i] = c.toArray(new Pattern.Compiled[0]);
            }
            hanging = s.hanging == null ? null : s.hanging.compile(table);
            log = s.log == null ? null : s.log.compile(table);
            leaves = s.leaves == null ? null : s.leaves.compile(table);
        }

        /**
         * The material of one step: depth down from the surface picks the layer,
         * jitter wobbles the lines just a touch, the first rule the step matches decides.
         */
        public int pick(int x, int y, int z, int depth, double rel, double slope) {
            int li = 0;
            while (li < ends.length - 1 && depth >= ends[li]) li++;
            // Jitter depends only on x and z, so a whole column shifts by the same amount. Scaling
            // by blend means 0 keeps the edges exact.
            if (blend > 0) {
                double j = jitter.at(x * 0.11, z * 0.11);
                rel += blend * j * 1.5;
                slope += blend * 60.0 * jitter.at(z * 0.17 + 40, x * 0.17);
            }
            Rule[] rs = rules[li];
            for (int k = 0; k < rs.length; k++)
                if (rs[k].matches(rel, slope, y)) return blocks[li][k].apply(x, y, z, seed);
            // When no rule matches, the layer's last rule is applied anyway.
            return blocks[li][rs.length - 1].apply(x, y, z, seed);
        }

        public long seed() {
            return seed;
        }
    }
}
