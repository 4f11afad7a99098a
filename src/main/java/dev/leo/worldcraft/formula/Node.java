/*
 * Evaluates a parsed formula as a tree of nodes, each computing a double against a shared
 * Formula.Run. The Run holds the variable slots that Var, Assign, Step, Pair and Range read and
 * write. It also holds a flow code that Jump sets and that Seq, Loop and Range inspect to carry
 * break, continue and return outward. Truth is any value above zero, and comparisons and logic
 * yield 1 or 0. Children are evaluated in tree order, so side effects on slots happen in source
 * order.
 */
package dev.leo.worldcraft.formula;

/** An immutable evaluation tree node. Everything is a double. */
abstract class Node {
    abstract double eval(Formula.Run r);

    /**
     * NaN, zero and negatives all count as false.
     */
    static boolean truth(double v) {
        return v > 0;
    }

    static double bool(boolean b) {
        return b ? 1 : 0;
    }

    static final class Num extends Node {
        final double v;

        Num(double v) {
            this.v = v;
        }

        double eval(Formula.Run r) {
            return v;
        }
    }

    static final class Var extends Node {
        final int slot;

        Var(int slot) {
            this.slot = slot;
        }

        double eval(Formula.Run r) {
            return r.slots[slot];
        }
    }

    /** Plain and compound assignments; the value is the assigned result. */
    static final class Assign extends Node {
        final int slot;
        final char op; // + - * / % ^, anything else is a plain assignment
        final Node value;

        Assign(int slot, char op, Node value) {
            this.slot = slot;
            this.op = op;
            this.value = value;
        }

        double eval(Formula.Run r) {
            // The right side is evaluated before the slot is read, so its side effects are seen.
            // With x = 2, x += x++ gives v = 2, the slot becomes 3, and the result is 3 + 2 = 5.
            double v = value.eval(r), before = r.slots[slot];
            double out = switch (op) {
                case '+' -> before + v;
                case '-' -> before - v;
                case '*' -> before * v;
                case '/' -> before / v;
                // Uses the Java remainder, which keeps the dividend's sign, unlike the mod()
                // function.
                case '%' -> before % v;
                case '^' -> Math.pow(before, v);
                default -> v;
            };
            // Stores and returns the same value, so an assignment can be chained or used inside an
            // expression.
            return r.slots[slot] = out;
        }
    }

    /** ++x / x++ : returns the chosen value, mutates the slot. */
    static final class Step extends Node {
        final int slot;
        final double delta;
        final boolean prefix;

        Step(int slot, double delta, boolean prefix) {
            this.slot = slot;
            this.delta = delta;
            this.prefix = prefix;
        }

        double eval(Formula.Run r) {
            // Example with the slot at 4 and delta 1: prefix returns 5, postfix returns 4, and the
            // slot ends at 5 either way.
            double before = r.slots[slot];
            r.slots[slot] = before + delta;
            return prefix ? before + delta : before;
        }
    }

    static final class Unary extends Node {
        final char op; // - ! ~
        final Node a;

        Unary(char op, Node a) {
            this.op = op;
            this.a = a;
        }

        double eval(Formula.Run r) {
            double v = a.eval(r);
            return switch (op) {
                case '-' -> -v;
                case '!' -> bool(!truth(v));
                // The operand is truncated to a long before the bitwise complement, so ~2.7 gives
                // ~2 = -3.
                case '~' -> ~(long) v;
                default -> v;
            };
        }
    }

    /** n! for the floor of the operand. */
    static final class Factorial extends Node {
        final Node a;

        Factorial(Node a) {
            this.a = a;
        }

        double eval(Formula.Run r) {
            // Example: 3.9 floors to 3 and yields 6, while 0 and 1 yield 1 because the loop does
            // not run.
            double v = Math.floor(a.eval(r));
            if (v < 0 || Double.isNaN(v)) return Double.NaN;
            if (v > 170) return Double.POSITIVE_INFINITY; // would overflow the double range
            double f = 1;
            for (int i = 2; i <= v; i++) f *= i;
            return f;
        }
    }

    static final class Binary extends Node {
        static final int ADD = 0, SUB = 1, MUL = 2, DIV = 3, MOD = 4, POW = 5,
                LT = 6, LE = 7, GT = 8, GE = 9, EQ = 10, NE = 11, NEAR = 12, SHL = 13, SHR = 14;
        final int op;
        final Node a, b;

        Binary(int op, Node a, Node b) {
            this.op = op;
            this.a = a;
            this.b = b;
        }

        double eval(Formula.Run r) {
            // Both sides are always evaluated, left first, even for comparisons.
            double x = a.eval(r), y = b.eval(r);
            return switch (op) {
                case ADD -> x + y;
                case SUB -> x - y;
                case MUL -> x * y;
                case DIV -> x / y;
                // Uses the Java remainder here as well, not the sign-adjusting mod().
                case MOD -> x % y;
                case POW -> Math.pow(x, y);
                case LT -> bool(x < y);
                case LE -> bool(x <= y);
                case GT -> bool(x > y);
                case GE -> bool(x >= y);
                case EQ -> bool(x == y);
                case NE -> bool(x != y);
                // Uses a tolerance of 1e-7 scaled by the larger magnitude, never below an absolute
                // 1e-7. For 1000 and 1000.00005 the limit is 1e-4, so they count as near.
                case NEAR -> bool(Math.abs(x - y) <= 1e-7 * Math.max(1, Math.max(Math.abs(x), Math.abs(y))));
                // Both operands are truncated to long. Java uses only the low six bits of the
                // shift count, so a count of 64 shifts by 0.
                case SHL -> (double) ((long) x << (long) y);
                // Every op value not listed above, including SHR, takes the arithmetic right
                // shift.
                default -> (double) ((long) x >> (long) y);
            };
        }
    }

    /** && and || short-circuit. */
    static final class And extends Node {
        final Node a, b;

        And(Node a, Node b) {
            this.a = a;
            this.b = b;
        }

        double eval(Formula.Run r) {
            // The result is 1 or 0, never an operand's own value.
            return bool(truth(a.eval(r)) && truth(b.eval(r)));
        }
    }

    static final class Or extends Node {
        final Node a, b;

        Or(Node a, Node b) {
            this.a = a;
            this.b = b;
        }

        double eval(Formula.Run r) {
            return bool(truth(a.eval(r)) || truth(b.eval(r)));
        }
    }

    /** ?: evaluates only the taken side. */
    static final class Cond extends Node {
        final Node c, a, b;

        Cond(Node c, Node a, Node b) {
            this.c = c;
            this.a = a;
            this.b = b;
        }

        double eval(Formula.Run r) {
            return truth(c.eval(r)) ? a.eval(r) : b.eval(r);
        }
    }

    static final class Call extends Node {
        final Functions.Fn fn;
        final Node[] args;

        Call(Functions.Fn fn, Node[] args) {
            this.fn = fn;
            this.args = args;
        }

        double eval(Formula.Run r) {
            // Arguments are evaluated left to right into a fresh array on every call, so nested
            // calls never share an argument array.
            double[] v = new double[args.length];
            for (int i = 0; i < v.length; i++) v[i] = args[i].eval(r);
            return Functions.apply(fn, v, r);
        }
    }

    /** swap/rotate: mutates variable slots, carries no value. */
    static final class Pair extends Node {
        final int a, b;
        final Node angle; // null => swap

        Pair(int a, int b, Node angle) {
            this.a = a;
            this.b = b;
            this.angle = angle;
        }

        double eval(Formula.Run r) {
            // Both slots are read before the angle is evaluated, so the rotation uses the old
            // values even if the angle expression changes them. Example: an angle of pi/2 turns
            // (1, 0) into about (0, 1).
            double x = r.slots[a], y = r.slots[b];
            if (angle == null) {
                r.slots[a] = y;
                r.slots[b] = x;
            } else {
                double t = angle.eval(r), c = Math.cos(t), s = Math.sin(t);
                r.slots[a] = x * c - y * s;
                r.slots[b] = x * s + y * c;
            }
            return 0;
        }
    }

    static final class Seq extends Node {
        final Node[] items;

        Seq(Node[] items) {
            this.items = items;
        }

        double eval(Formula.Run r) {
            // An empty sequence yields 0; otherwise the result is the value of the last item
            // evaluated.
            double v = 0;
            for (Node n : items) {
                v = n.eval(r);
                if (r.flow != Formula.Run.NONE) return v; // propagate break/continue/return
            }
            return v;
        }
    }

    static final class If extends Node {
        final Node c, a, b; // b may be null

        If(Node c, Node a, Node b) {
            this.c = c;
            this.a = a;
            this.b = b;
        }

        double eval(Formula.Run r) {
            if (truth(c.eval(r))) return a.eval(r);
            // A false condition without an else branch yields 0.
            return b == null ? 0 : b.eval(r);
        }
    }

    /** Flow values: 0 none, 1 break, 2 continue, 3 return. */
    static final class Loop extends Node {
        final Node init, cond, inc, body; // init/inc/cond may be null
        final boolean condAfter; // do-while

        Loop(Node init, Node cond, Node inc, Node body, boolean condAfter) {
            this.init = init;
            this.cond = cond;
            this.inc = inc;
            this.body = body;
            this.condAfter = condAfter;
        }

        double eval(Formula.Run r) {
            double v = 0;
            if (init != null) init.eval(r);
            // For a do-while the test is skipped here, so the body runs at least once. With no
            // condition the loop ends through break or return.
            while (condAfter || cond == null || truth(cond.eval(r))) {
                r.step();
                v = body.eval(r);
                // Break is cleared here so it does not stop the enclosing sequence. Return stays
                // set so enclosing nodes keep unwinding. Continue is cleared, and the increment
                // still runs.
                if (r.flow == Formula.Run.BREAK) {
                    r.flow = Formula.Run.NONE;
                    break;
                }
                if (r.flow == Formula.Run.RETURN) return v;
                if (r.flow == Formula.Run.CONTINUE) r.flow = Formula.Run.NONE;
                if (inc != null) inc.eval(r);
                // The do-while test runs after the increment.
                if (condAfter && !truth(cond.eval(r))) break;
            }
            return v;
        }
    }

    /** Counts slot from "from" up to "to"; the value is the last iteration's body. */
    static final class Range extends Node {
        final int slot;
        final Node from, to, body;

        Range(int slot, Node from, Node to, Node body) {
            this.slot = slot;
            this.from = from;
            this.to = to;
            this.body = body;
        }

        double eval(Formula.Run r) {
            // The end bound is evaluated once, before the start, and the counter steps by 1 from
            // the start value. From 0.5 to 2 runs with 0.5 and 1.5. With no iterations the value
            // stays 0.
            double v = 0, end = to.eval(r);
            for (double i = from.eval(r); i <= end; i++) {
                // The counter is kept in i and copied into the slot each time, so a body that
                // changes the slot does not alter the count.
                r.slots[slot] = i;
                r.step();
                v = body.eval(r);
                if (r.flow == Formula.Run.BREAK) {
                    r.flow = Formula.Run.NONE;
                    break;
                }
                if (r.flow == Formula.Run.RETURN) return v;
                if (r.flow == Formula.Run.CONTINUE) r.flow = Formula.Run.NONE;
            }
            return v;
        }
    }

    static final class Jump extends Node {
        final int flow;
        final Node value; // may be null

        Jump(int flow, Node value) {
            this.flow = flow;
            this.value = value;
        }

        double eval(Formula.Run r) {
            // Only a return stores its value in r.ret; break and continue just pass the
            // value up as this node's result.
            double v = value == null ? 0 : value.eval(r);
            if (flow == Formula.Run.RETURN) r.ret = v;
            r.flow = flow;
            return v;
        }
    }
}
