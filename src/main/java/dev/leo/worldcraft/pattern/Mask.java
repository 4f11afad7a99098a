/*
 * Represents a block filter as a list of terms, each matching on a material set, property values
 * and excluded sub-terms, plus optional positional near= clauses. The record answers state-only
 * questions from a material and property map. It also reports whether it is positional, needs
 * neighbour reads or needs biomes, so callers know what to supply. compile binds it to a
 * StateTable, memoising per-state results by id in growable byte arrays and recursively compiling
 * the inner masks of Neighbor clauses. The positional test combines per-term state hits with
 * neighbour, air, biome, chance and formula checks under the same any-positive, no-negative rule.
 */
package dev.leo.worldcraft.pattern;

import dev.leo.worldcraft.block.BlockRegistry;
import dev.leo.worldcraft.block.StateTable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Decides which state ids a pattern may replace: a block matches when any positive term matches and no negated term does.
 * Matching is pure over state ids, so operations evaluate masks against an op-local memo without touching the world.
 * `near=` extends that, but only in the positional compiled form: neighbours have to be read from something, and that something belongs
 * to the operation rather than to the mask - so `test(id)` stays state-only and answers nothing positional.
 **/
public record Mask(List<Term> terms, String text) {
    /**
     * One term: a material set (null = any), its property constraints, negation, the `near=` clauses that must hold around the
     * block, and sub-terms that must not match.
     **/
    public record Term(Set<String> materials, Map<String, String> props, boolean negated, List<Near> near, List<Term> not) {
        /**
         * Shorthands for a term with no near= clauses and no excluded sub-terms, or with clauses
         * but no exclusions.
         */
        public Term(Set<String> materials, Map<String, String> props, boolean negated) { this(materials, props, negated, List.of(), List.of()); }
        public Term(Set<String> materials, Map<String, String> props, boolean negated, List<Near> near) { this(materials, props, negated, near, List.of()); }
        /**
         * Copies both lists so later changes to the caller's lists do not reach the term;
         * List.copyOf also rejects null elements.
         */
        public Term { near = List.copyOf(near); not = List.copyOf(not); }
        /**
         * A null material set accepts any material; every listed property must equal the block's
         * value, so a property the block lacks fails; near clauses are not consulted here.
         */
        boolean matches(String material, Map<String, String> p) {
            if (materials != null && !materials.contains(material)) return false;
            for (Map.Entry<String, String> e : props.entrySet()) if (!e.getValue().equals(p.get(e.getKey()))) return false;
            for (Term n : not) if (n.matches(material, p)) return false;
            return true;
        }
    }

    /** A positional test on one `near=` expression. Chance, biome and formula need no neighbourhood read; the rest resolve through {@link Neighbors}. **/
    public sealed interface Near permits Near.Neighbor, Near.Exposed, Near.Surface, Near.Chance, Near.Biome, Near.Not, Near.Formula {
        /** The block `dy` below (negative) or above (positive) matches the inner mask. **/
        record Neighbor(int dy, Mask of) implements Near {}
        /** The block is not air and has at least one air face of the six. **/
        record Exposed() implements Near {}
        /** The block is not air and has air directly above it. **/
        record Surface() implements Near {}
        /** A deterministic draw at this position: passes with probability `p`. **/
        record Chance(double p) implements Near {}
        /** The biome at this position is in the set. **/
        record Biome(Set<String> biomes) implements Near {}
        record Not(Near of) implements Near {}

        /** A formula field evaluated at the block: passes where it is greater than zero. **/
        record Formula(dev.leo.worldcraft.formula.Formula formula) implements Near {}
    }

    /** The neighbourhood an operation reads `near=` from. **/
    @FunctionalInterface
    public interface Neighbors { int at(int x, int y, int z); }

    /** A biome by name at a position. **/
    @FunctionalInterface
    public interface BiomeLookup { String at(int x, int y, int z); }

    /**
     * Compiled indexes its memo rows and inner masks by term position, so the copy keeps that list
     * fixed.
     */
    public Mask { terms = List.copyOf(terms); }

    /** Always-true mask. **/
    public static final Mask ANY = new Mask(List.of(), "*");

    /**
     * Example: with a positive term {stone, dirt} and a negated term {dirt}, dirt is rejected by
     * the negation, stone passes, and grass fails because positives exist and none matched; with
     * only the negated term, grass passes.
     */
    public boolean test(String material, Map<String, String> props) {
        // union of positives with complement terms subtracted; a mask of only negations accepts everything else.
        boolean anyPositive = false, positive = false;
        for (Term t : terms) {
            // Every negated term is checked even after a positive hit, because any negation match
            // vetoes the block.
            if (t.negated) { if (t.matches(material, props)) return false; continue; }
            anyPositive = true;
            // Once one positive term has hit, the remaining positives are not evaluated.
            if (!positive && t.matches(material, props)) positive = true;
        }
        return positive || !anyPositive;
    }

    /** Whether any term has `near=` clauses. **/
    public boolean positional() {
        // True for any near= clause, even chance or biome that need no neighbours; this selects
        // the positional path in Compiled.
        for (Term t : terms) if (!t.near.isEmpty()) return true;
        return false;
    }

    /** Whether matching needs neighbour materials at all, or only the position. Chance, biome and formula need no world behind them. **/
    public boolean needsNeighbors() {
        for (Term t : terms) for (Near n : t.near) {
            // A Not wrapper is looked through one level, so a negated chance still counts as
            // needing no neighbours.
            Near in = n instanceof Near.Not no ? no.of() : n;
            if (!(in instanceof Near.Chance) && !(in instanceof Near.Biome) && !(in instanceof Near.Formula)) return true;
        }
        return false;
    }

    /** Whether the mask asks about the biome. **/
    public boolean needsBiomes() {
        // Only Biome clauses of this mask's own terms, bare or under one Not, are counted; inner
        // Neighbor masks are not searched.
        for (Term t : terms) for (Near n : t.near)
            if ((n instanceof Near.Not no ? no.of() : n) instanceof Near.Biome) return true;
        return false;
    }

    /** The compiled form against a table, with the inner masks of `near=` clauses compiled too. **/
    public Compiled compile(StateTable table) { return new Compiled(this, table); }

    /**
     * Per-term by-state match result against one table (0 unknown / 1 no / 2 yes), plus the compiled inner mask of each neighbour
     * clause, indexed by term and clause.
     **/
    public static final class Compiled {
        private final Mask mask; private final StateTable table; private final boolean positional;
        /**
         * Whole-mask answer per state id: 0 not computed, 1 no, 2 yes; starts at 64 entries and
         * grows on demand.
         */
        private byte[] memo = new byte[64];
        /**
         * Same encoding per term, for the positional path, which needs each term's state result
         * separately.
         */
        private final byte[][] termMemo;
        /**
         * inner[i][k] is the compiled mask of term i's clause k when that clause is a Neighbor,
         * bare or under Not, and null otherwise; it uses the same table.
         */
        private final Compiled[][] inner;
        /**
         * Caches whether a state id's material is in BlockRegistry.AIR, with the same 0/1/2
         * encoding.
         */
        private byte[] air = new byte[64];
        /**
         * Null until biomes() is called; until then Biome clauses never pass, so a negated Biome
         * always passes.
         */
        private BiomeLookup biomes;
        Compiled(Mask mask, StateTable table) {
            this.mask = mask; this.table = table;
            this.positional = mask.positional();
            termMemo = new byte[mask.terms.size()][]; inner = new Compiled[mask.terms.size()][];
            for (int i = 0; i < mask.terms.size(); i++) {
                termMemo[i] = new byte[64];
                List<Near> near = mask.terms.get(i).near;
                inner[i] = new Compiled[near.size()];
                for (int k = 0; k < near.size(); k++) {
                    Near n = near.get(k) instanceof Near.Not no ? no.of() : near.get(k);
                    if (n instanceof Near.Neighbor nb) inner[i][k] = nb.of.compile(table);
                }
            }
        }

        public Mask mask() { return mask; }

        /** Sets the biome lookup for this mask and all its inner masks. **/
        public Compiled biomes(BiomeLookup lookup) {
            this.biomes = lookup;
            // Recurses into every non-null inner mask, so nested neighbour masks share the lookup.
            for (Compiled[] row : inner) for (Compiled c : row) if (c != null) c.biomes(lookup);
            return this;
        }

        /** State-only matching: positional clauses ask things this cannot. **/
        public boolean test(int id) {
            // An empty mask accepts everything, even negative ids; otherwise a negative id never
            // matches and is never used as an index.
            if (mask.terms.isEmpty()) return true;
            if (id < 0) return false;
            // Grows to at least id + 1, doubling when that is larger: id 100 on 64 slots gives
            // 128, id 300 gives 301.
            if (id >= memo.length) memo = Arrays.copyOf(memo, Math.max(id + 1, memo.length * 2));
            byte m = memo[id]; if (m != 0) return m == 2;
            // The state-only answer ignores near= clauses, so a positional term matches here on
            // material and properties alone.
            m = mask.test(table.material(id), table.properties(id)) ? (byte) 2 : (byte) 1;
            memo[id] = m;
            return m == 2;
        }

        /**
         * Matching at a position, for clauses that read the neighbourhood or the biome. A mask with no such clauses costs nothing
         * more than {@link #test(int)}.
         **/
        public boolean test(int x, int y, int z, int id, Neighbors near, long seed) {
            // Masks with no near= clauses take the memoised state-only path.
            if (!positional) return test(id);
            if (id < 0) return false;
            boolean anyPositive = false, positive = false;
            for (int i = 0; i < mask.terms.size(); i++) {
                Term t = mask.terms.get(i);
                // As in the state-only test, positives stop being evaluated after one hits, while
                // negated terms are all checked since any of them can veto.
                if (!t.negated) { anyPositive = true; if (positive) continue; }
                // The memoised state check runs first and short-circuits the neighbour reads when
                // material or properties already fail.
                boolean hit = stateHit(i, t, id) && nearHit(i, t, x, y, z, id, near, seed);
                if (t.negated && hit) return false;
                if (!t.negated && hit) positive = true;
            }
            return positive || !anyPositive;
        }

        private boolean stateHit(int i, Term t, int id) {
            // Uses this term's own memo row, growing it the same way as memo.
            byte[] tm = termMemo[i]; if (id >= tm.length) tm = termMemo[i] = Arrays.copyOf(tm, Math.max(id + 1, tm.length * 2));
            if (tm[id] == 0) tm[id] = t.matches(table.material(id), table.properties(id)) ? (byte) 2 : (byte) 1;
            return tm[id] == 2;
        }

        private boolean nearHit(int i, Term t, int x, int y, int z, int id, Neighbors near, long seed) {
            for (int k = 0; k < t.near.size(); k++) {
                Near n = t.near.get(k);
                // Not is unwrapped one level and inverts its inner clause's result below.
                boolean flip = n instanceof Near.Not;
                if (flip) n = ((Near.Not) n).of();
                boolean ok = switch (n) {
                    // The top 53 bits of the hash scaled by 2^-53 give a value in [0, 1), so p =
                    // 0.25 passes about a quarter of positions, each deterministically; XORing the
                    // seed with a constant keeps the input different from the one Pattern.apply
                    // hashes.
                    case Near.Chance c -> (Pattern.mix(x, y, z, seed ^ 0x5DEECE66DL) >>> 11) * 0x1.0p-53 < c.p();
                    // Fetches the neighbour dy blocks away and tests it state-only against the
                    // inner mask; without a Neighbors source the clause fails.
                    case Near.Neighbor nb -> near != null && inner[i][k].test(near.at(x, y + nb.dy(), z));
                    case Near.Surface s -> near != null && !isAir(id) && isAir(near.at(x, y + 1, z));
                    // The block itself must be non-air, and only the six face neighbours count,
                    // not edges or corners.
                    case Near.Exposed e -> near != null && !isAir(id) && (isAir(near.at(x + 1, y, z)) || isAir(near.at(x - 1, y, z))
                            || isAir(near.at(x, y + 1, z)) || isAir(near.at(x, y - 1, z))
                            || isAir(near.at(x, y, z + 1)) || isAir(near.at(x, y, z - 1)));
                    case Near.Biome b -> biomes != null && b.biomes().contains(biomes.at(x, y, z));
                    case Near.Formula f -> formula(f.formula(), x, y, z);
                    // Reachable only when a Not wraps another Not, since one level was already
                    // unwrapped.
                    case Near.Not nested -> throw new IllegalStateException("not inside not");
                };
                // Without flip a failing clause rejects the term; with flip a passing one does.
                // All clauses must hold, so a term with none passes.
                if (ok == flip) return false;
            }
            return true;
        }

        static boolean formula(dev.leo.worldcraft.formula.Formula f, int x, int y, int z) {
            // Evaluates the formula's local form at the block's integer coordinates; exactly zero
            // counts as no match.
            try { return f.local().eval(x, y, z) > 0; }
            // A field that stops evaluating counts as no match.
            catch (dev.leo.worldcraft.formula.Formula.Stop e) { return false; }
        }

        private boolean isAir(int id) {
            // A negative id is treated as non-air, so Surface and Exposed do not see it as an
            // opening.
            if (id < 0) return false;
            if (id >= air.length) air = Arrays.copyOf(air, Math.max(id + 1, air.length * 2));
            if (air[id] == 0) air[id] = BlockRegistry.AIR.contains(table.material(id)) ? (byte) 2 : (byte) 1;
            return air[id] == 2;
        }
    }
}
