/*
 * Holds a parsed formula tree with the number of variable slots it needs, and hands out Run
 * workers that evaluate it. parse trims and length-checks the text, then lets FormulaParser build
 * the Node tree and call the package constructor. A Formula is never changed after construction.
 * All mutable evaluation state lives in a Run: slot values, step count, early-exit flag, random
 * generator, megabuffer and cached Noise3. Each thread gets one Run through local(), or run(seed)
 * makes a fresh one. A caller loads the inputs, may set a deadline, and then calls eval; step(),
 * noise() and both megabuf() forms are package-private.
 */
package dev.leo.worldcraft.formula;

import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;

/**
 * A parsed formula — immutable and shared between threads — that becomes a
 * {@link Run}, a per-thread worker form. Parsing checks everything up front
 * and reports the first error it meets (with its position, hints and texts
 * thought for the player); the rest just computes, without exceptions for
 * normal cases (only {@link TooManySteps} or {@link TimedOut} to stop an
 * exhausted formula — exceptions with no stack, since they can happen
 * thousands of times per second).
 */
public final class Formula {

    /** Per-formula limits, from the `formulas:` section of the config. */
    public record Limits(int maxSteps, int maxLength, int megabuf) {
        /**
         * The arguments map by position: a step cap of 100000, a text length of 1000 characters
         * and a megabuffer of at most 65536 cells.
         */
        public static final Limits DEFAULTS = new Limits(100_000, 1000, 65536);
    }

    /**
     * The base of the two stop exceptions: without a stack trace and with
     * no usable suppressed list. They fly thousands per second and none of
     * their fields means anything.
     */
    public abstract static sealed class Stop extends RuntimeException
            permits TooManySteps, TimedOut {
        /**
         * Null message and cause, with suppression and stack capture both turned off, so each
         * throw is only an allocation and never walks the stack.
         */
        Stop() { super(null, null, false, false); }
    }

    /** Stop: the formula took too many steps (the cap is in `formulas:`). */
    public static final class TooManySteps extends Stop {}

    /** Stop: the formula outlived its time budget ({@link Run#deadline(long)}). */
    public static final class TimedOut extends Stop {}

    private final String text;
    private final Node root;
    /**
     * Slot count, at least 3 because the parser applies Math.max(3, ...), so eval(x, y, z) can
     * always write slots 0 to 2.
     */
    private final int slots;
    private final List<String> inputs;
    private final Limits limits;
    private final ThreadLocal<Run> local;

    Formula(String text, Node root, int slots, List<String> inputs, Limits limits) {
        this.text = text;
        this.root = root;
        this.slots = slots;
        // List.copyOf takes a copy, so changes to the caller's list do not reach inputs().
        this.inputs = List.copyOf(inputs);
        this.limits = limits;
        // Each thread lazily gets its own Run with seed 0 on its first local() call, so Runs are
        // never shared between threads. Those Runs hold a copy without the ThreadLocal.
        Formula detached = new Formula(this);
        this.local = ThreadLocal.withInitial(() -> new Run(detached, 0));
    }

    private Formula(Formula f) {
        this.text = f.text;
        this.root = f.root;
        this.slots = f.slots;
        this.inputs = f.inputs;
        this.limits = f.limits;
        this.local = null;
    }

    /**
     * Trims and parses {@code text}; a missing or empty text is an error.
     * The first error found is reported as a {@link FormulaException}, with
     * caps and hints.
     */
    public static Formula parse(String text, List<String> inputs, Limits limits)
            throws FormulaException {
        // A null text takes the same path as blank text and gets the "Missing formula" message.
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) {
            throw new FormulaException(
                    "Missing formula: write one, like 'x^2+y^2+z^2<1'");
        }
        // The length is checked after trimming, so surrounding whitespace never counts: with the
        // default cap, 1001 characters fail and 1000 pass.
        if (t.length() > limits.maxLength()) {
            throw new FormulaException("The formula is too long: " + t.length()
                    + " characters, at most " + limits.maxLength()
                    + " (formulas.max_length)");
        }
        // The trimmed text is what is stored, so text() and toString() return it without the
        // surrounding whitespace.
        return FormulaParser.parse(t, inputs, limits);
    }

    public String text() { return text; }

    /** The variable names this formula reads from each point, in slot order. */
    public List<String> inputs() { return inputs; }

    /** A fresh worker with the given seed, for tests or explicit configuration. */
    public Run run(long seed) {
        // Every call builds an independent Run with its own slots, generator and megabuffer; it is
        // not the one local() returns.
        return new Run(this, seed);
    }

    /**
     * This thread's worker, created with seed 0 and from then on the
     * same one. The generator calls this to evaluate the formula over
     * thousands of points without parsing or compiling anything.
     */
    public Run local() {
        // The Run is reused, so its random sequence, megabuffer and non-input variables carry over
        // from one point to the next on this thread.
        return local.get();
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * A worker over a {@link Formula}: its slots, its random number generator, its
     * megabuffer, the active {@link Noise3}, the step limit and the deadline.
     * Single-threaded; evaluate as many points as you like through
     * {@link #eval(double, double, double)}.
     */
    public static final class Run {
        /** {@link Node.Jump} codes: what kind of early exit is in flight. */
        static final int NONE = 0, BREAK = 1, CONTINUE = 2, RETURN = 3;

        private final Formula formula;
        /**
         * Inputs occupy the first slots and assigned variables follow. eval() never clears them,
         * so a variable keeps its last value into the next evaluation until it is assigned again.
         */
        final double[] slots;
        final SplittableRandom random;
        final int maxSteps;
        final int megabufMax;
        /**
         * Starts empty and grows only when written; like the slots, it survives between
         * evaluations.
         */
        double[] megabuf = new double[0];
        /**
         * Long.MAX_VALUE means no deadline, and both checks skip System.nanoTime() in that case.
         */
        long deadline = Long.MAX_VALUE;
        int steps;
        /**
         * One of NONE, BREAK, CONTINUE or RETURN; eval() resets it before and after each run, so
         * an exit never leaks into the next point.
         */
        int flow;
        /**
         * Read only when flow is RETURN after the root finishes.
         */
        double ret;
        /**
         * The sentinel alone never decides anything, because noise(seed) also rebuilds when noise
         * is null, so a first request with this very seed still gets a generator.
         */
        long noiseSeed = Long.MIN_VALUE;
        Noise3 noise;

        Run(Formula f, long seed) {
            this.formula = f;
            this.slots = new double[f.slots];
            this.random = new SplittableRandom(seed);
            this.maxSteps = f.limits.maxSteps();
            this.megabufMax = f.limits.megabuf();
        }

        /**
         * Cuts this worker off after the given {@link System#nanoTime()}: any
         * evaluation still running after that throws {@link TimedOut}.
         */
        public Run deadline(long nanos) {
            // The value is an absolute System.nanoTime() instant, so pass now plus the budget. It
            // stays in force for every later eval() until replaced, and once passed, every call
            // throws at once.
            this.deadline = nanos; return this;
        }

        /**
         * Evaluates with the value already loaded into the slots (see
         * {@link #input(int, double)}); the starting point of the tight loops.
         * Returns the formula's result, or the value of {@code return}.
         *
         * @throws TooManySteps if it exhausts the step budget
         * @throws TimedOut if it outlives the deadline
         */
        public double eval() {
            // An already expired worker refuses before touching the tree, so a timed-out batch
            // stops on its next point.
            if (deadline != Long.MAX_VALUE && System.nanoTime() > deadline) {
                throw new TimedOut();
            }
            // The step budget applies to each point, not to the worker's lifetime.
            steps = 0;
            flow = NONE;
            double v = formula.root.eval(this);
            // A return statement sets ret and the flow code, and its value replaces whatever the
            // root node produced.
            if (flow == Run.RETURN) v = ret;
            flow = NONE;
            return v;
        }

        /** The generator's convention: {@code x}, {@code y}, {@code z} slots. */
        public double eval(double x, double y, double z) {
            // This assumes the first three inputs are the coordinates: the slots are written by
            // position whatever the inputs are called.
            slots[0] = x;
            slots[1] = y;
            slots[2] = z;
            return eval();
        }

        /** The value of input {@code i}, in the order from {@link Formula#inputs()}. */
        public double input(int i) {
            // There is no check of its own, so an index at or past the slot count throws
            // ArrayIndexOutOfBoundsException.
            return slots[i];
        }

        /** Loads a value into input {@code i} for {@link #eval()}. */
        public void input(int i, double v) {
            slots[i] = v;
        }

        /**
         * Budget charge per iteration and time checkpoint (every 1024
         * steps, to spare {@link System#nanoTime()} in the loop).
         */
        void step() {
            // With the default cap of 100000, the 100001st step throws.
            if (++steps > maxSteps) throw new TooManySteps();
            // The mask is zero at steps 1024, 2048 and so on, so a deadline is noticed at most
            // 1023 steps late.
            if ((steps & 1023) == 0 && deadline != Long.MAX_VALUE
                    && System.nanoTime() > deadline) {
                throw new TimedOut();
            }
        }

        Noise3 noise(long seed) {
            // Only one generator is cached, so a formula that alternates between two seeds
            // rebuilds a Noise3 on every call.
            if (noise == null || seed != noiseSeed) {
                noise = new Noise3(seed);
                noiseSeed = seed;
            }
            return noise;
        }

        /** Reading the megabuffer never allocates: cells out of range (or NaN) read as 0. */
        double megabuf(double index) {
            // The negated comparison also catches NaN, and the upper test catches +Infinity. A
            // fractional index is truncated by the cast, so 2.7 reads cell 2.
            if (!(index >= 0) || index >= megabuf.length)
                return 0.0;
            return megabuf[(int) index];
        }

        /**
         * Writing the megabuffer grows it by doubling, within the cap. Writing
         * past the cap is ignored (and the written value is returned).
         */
        double megabuf(double index, double value) {
            // This is tested against the cap rather than the current length, so an index from 0 up
            // to megabufMax - 1 is always stored.
            if (!(index >= 0) || index >= megabufMax)
                return value;
            int i = (int) index;
            if (i >= megabuf.length) {
                // The new length is at least i + 1 and no larger than the cap. For example, an
                // empty buffer written at 5 grows to max(6, 16) = 16 cells; a later write at 20
                // grows it to max(21, 48) = 48.
                megabuf = Arrays.copyOf(megabuf,
                        Math.min(megabufMax, Math.max(i + 1, megabuf.length * 2 + 16)));
            }
            megabuf[i] = value;
            return value;
        }
    }
}
