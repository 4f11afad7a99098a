/*
 * Describes what to place as weighted alternatives, each a fixed state string or a function that
 * rewrites the block already there. compile binds that description to a StateTable for
 * per-position use. It interns fixed states once, marks transformed alternatives with -1 and
 * normalises the weights into a cumulative distribution. Compiled.apply then picks an alternative
 * per position, from the pick formula or from a hash of coordinates and seed via mix, and returns
 * a fixed id or a memoised transform of the current state id.
 */
package dev.leo.worldcraft.pattern;

import dev.leo.worldcraft.block.StateTable;
import dev.leo.worldcraft.formula.Formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * A weighted pattern: alternatives with weights, selected by position hash - seed and coordinates fully determine the output.
 * A pick formula overrides the hash draw: each block evaluates the formula once, clamps it to [0, n - 1] and truncates it to an
 * alternative index. State ids are bound via compile() to a state table.
 *
 * An alternative with a change function replaces the caught block with the function's result for its state; a block that does not
 * map is kept. The {@code also} states are extra states the pattern may place.
 **/
public record Pattern(List<String> states, List<Double> weights, String text, List<UnaryOperator<String>> changes, Formula pick,
        List<String> also) {
    public Pattern(List<String> states, List<Double> weights, String text) {
        // No transforms: one null change per state.
        this(states, weights, text, Collections.nCopies(states.size(), null));
    }

    public Pattern(List<String> states, List<Double> weights, String text, List<UnaryOperator<String>> changes) {
        this(states, weights, text, changes, null);
    }

    public Pattern(List<String> states, List<Double> weights, String text, List<UnaryOperator<String>> changes, Formula pick) {
        this(states, weights, text, changes, pick, List.of());
    }

    public Pattern(List<String> states, List<Double> weights, String text, List<UnaryOperator<String>> changes, Formula pick,
            List<String> also) {
        // An empty list and any size mismatch among states, weights and changes are all rejected
        // with the same message.
        if (states.isEmpty() || states.size() != weights.size() || states.size() != changes.size())
            throw new IllegalArgumentException("empty pattern");
        // states and changes are copied through ArrayList because they may hold nulls, such as the
        // nCopies default, which List.copyOf would reject.
        this.states = Collections.unmodifiableList(new ArrayList<>(states));
        this.weights = List.copyOf(weights);
        this.text = text;
        this.changes = Collections.unmodifiableList(new ArrayList<>(changes));
        this.pick = pick;
        this.also = List.copyOf(also);
    }

    /**
     * One fixed state with weight 1, using the state itself as text.
     */
    public static Pattern of(String state) { return new Pattern(List.of(state), List.of(1.0), state); }

    /** Every state this pattern may place: the non-null alternatives plus the {@code also} states, without duplicates of those. **/
    public List<String> placedStates() {
        List<String> out = new ArrayList<>();
        for (String s : states) if (s != null) out.add(s);
        // Only also states are checked against what is already in out, so repeated alternatives
        // are kept.
        for (String s : also) if (!out.contains(s)) out.add(s);
        return out;
    }

    /** Whether any alternative replaces what was caught. **/
    public boolean changesCurrent() {
        for (UnaryOperator<String> c : changes) if (c != null) return true;
        return false;
    }

    /** Binds to a table: each fixed alternative resolves once (-1 marks one computed from the caught block); weights become a
     * cumulative draw. **/
    public Compiled compile(StateTable table) {
        int[] ids = new int[states.size()]; double[] cumulative = new double[states.size()]; double sum = 0;
        for (int i = 0; i < ids.length; i++) {
            // Transformed alternatives are not interned, since their state comes from the caught
            // block at apply time.
            ids[i] = changes.get(i) != null ? -1 : table.intern(states.get(i));
            // Example: weights 1 and 3 give running sums 1 and 4, which become 0.25 and 1.0 after
            // dividing by the sum.
            cumulative[i] = (sum += weights.get(i));
        }
        // Dividing by the total lets weights be any positive scale and makes the last entry 1.0 up
        // to rounding.
        for (int i = 0; i < cumulative.length; i++) cumulative[i] /= sum;
        return new Compiled(ids, cumulative, changes, table, pick);
    }

    /** Bound to a table: alternative ids plus a cumulative distribution for position-hash selection. **/
    public static final class Compiled {
        private final int[] ids;
        private final double[] cumulative;
        private final List<UnaryOperator<String>> changes;
        private final StateTable table;
        /** Per transformed alternative, by original id: 0 unknown, LEAVE for unmapped, otherwise the result id + 1. **/
        private final int[][] memo;
        private final Formula pick;
        private static final int LEAVE = Integer.MIN_VALUE;

        Compiled(int[] ids, double[] cumulative, List<UnaryOperator<String>> changes, StateTable table, Formula pick) {
            this.ids = ids; this.cumulative = cumulative; this.changes = changes; this.table = table; this.pick = pick;
            memo = new int[ids.length][];
            // Only transformed alternatives get a memo row; fixed ones never read it.
            for (int i = 0; i < ids.length; i++) if (changes.get(i) != null) memo[i] = new int[64];
        }

        /** Block id where no caught block exists to transform. **/
        public int apply(int x, int y, int z, long seed) { return apply(x, y, z, -1, seed); }

        /**
         * The block to place at (x, y, z), or -1 to leave the caught one as it is: a transform that does not map a state does not
         * delete it, and a transform without a caught block places nothing.
         **/
        public int apply(int x, int y, int z, int current, long seed) {
            // Index 0 stands when there is one alternative and no pick formula, so no hash is
            // computed.
            int i = 0;
            if (pick != null) {
                // A formula that stops evaluating picks alternative 0.
                double v; try { v = pick.local().eval(x, y, z); } catch (Formula.Stop e) { v = 0; }
                // Clamped into [0, n - 1]; fractions truncate toward zero.
                i = v >= ids.length - 1 ? ids.length - 1 : v > 0 ? (int) v : 0;
            } else if (ids.length > 1) {
                // The first cumulative entry above r wins, with the last alternative as fallback
                // for rounding at 1.0: cumulative 0.25, 1.0 and r = 0.6 select index 1.
                double r = (mix(x, y, z, seed) >>> 11) * 0x1.0p-53; i = ids.length - 1;
                for (int k = 0; k < cumulative.length - 1; k++) if (r < cumulative[k]) { i = k; break; }
            }
            // A fixed alternative returns its interned id without consulting current.
            if (ids[i] >= 0) return ids[i];
            // A transformed alternative with no caught block places nothing.
            if (current < 0) return -1;
            int[] m = memo[i]; if (current >= m.length) m = memo[i] = Arrays.copyOf(m, Math.max(current + 1, m.length * 2));
            if (m[current] == 0) {
                String next = changes.get(i).apply(table.state(current));
                // Stored as id + 1 so 0 stays free for not computed; an unmapped result is
                // remembered as LEAVE so the function runs once per state.
                m[current] = next == null ? LEAVE : table.intern(next) + 1;
            }
            return m[current] == LEAVE ? -1 : m[current] - 1;
        }
    }

    /** SplitMix64-style mixing of (x, y, z, seed) to a uniform long; pure function of its inputs. **/
    public static long mix(int x, int y, int z, long seed) {
        // Each coordinate is multiplied by its own constant and XORed with the seed, then the
        // SplitMix64 finaliser's shifts and multiplies spread every input bit across the result.
        long h = seed ^ ((long) x * 0x9E3779B97F4A7C15L) ^ ((long) y * 0xC2B2AE3D27D4EB4FL) ^ ((long) z * 0x165667B19E3779F9L);
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }
}
