/*
 * Splits the words after a subcommand, starting at a given index, into positional words, switches
 * and option values, checking each --name in lower case against the caller's known set. Errors are
 * not thrown: only the first one is kept in problem, and parsing goes on to the end. The helpers
 * then rebuild text from the positional words, for example splitting a mask from a pattern at
 * "with".
 */
package dev.leo.worldcraft.command;

import dev.leo.worldcraft.config.Issues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** What the player typed after the subcommand: the words and the --flags.
 *  Options in WITH_VALUE take the next word as their value; the rest are switches. */
public final class Args {

    /**
     * A name here takes a value only if the caller's known set also contains it; otherwise it is
     * reported as unknown.
     */
    public static final Set<String> WITH_VALUE = Set.of("player", "world", "at", "thickness", "palette");

    public final List<String> positional = new ArrayList<>();
    public final Set<String> flags = new HashSet<>();
    public final Map<String, String> values = new HashMap<>();
    public String problem; // the first thing wrong on this line

    public static Args parse(String[] a, int from, Set<String> known) {
        Args out = new Args();
        for (int i = from; i < a.length; i++) {
            String w = a[i];
            // A bare "--" and single-dash words such as "-d" fail this test and stay positional.
            if (w.startsWith("--") && w.length() > 2) {
                String name = w.substring(2).toLowerCase(Locale.ROOT);
                if (!known.contains(name)) {
                    // Later errors are dropped, so the message always names the earliest bad word
                    // on the line.
                    if (out.problem == null) out.problem = "Unknown option '" + w + "'" + hint(name, known);
                } else if (WITH_VALUE.contains(name)) {
                    if (i + 1 >= a.length) {
                        if (out.problem == null) out.problem = "'" + w + "' needs a value";
                    } else {
                        // The ++i consumes the value word so it is not also positional; values
                        // keep their case, and a repeated option keeps the last value.
                        out.values.put(name, a[++i]);
                    }
                } else {
                    out.flags.add(name);
                }
            } else {
                out.positional.add(w);
            }
        }
        return out;
    }

    private static String hint(String name, Set<String> known) {
        String c = Issues.closest(name, known);
        return c == null ? "" : " (did you mean '--" + c + "'?)";
    }

    /** The positional words from {@code index} on, joined with single spaces. */
    public String join(int index) {
        if (index >= positional.size()) return "";
        return String.join(" ", positional.subList(index, positional.size()));
    }

    /** Split "<mask…> with <pattern…>" into {mask, pattern}. Without a "with",
     *  the first word is the mask and the rest the pattern; null when either is missing. */
    public String[] maskAndPattern() {
        int with = -1;
        // The loop does not stop at the first match, so the last "with" splits: "a with b with c"
        // gives mask "a with b", pattern "c".
        for (int i = 0; i < positional.size(); i++) if (positional.get(i).equalsIgnoreCase("with")) with = i;
        // A "with" at index 0 fails this test and falls through, making "with" itself the mask.
        if (with > 0) {
            String mask = String.join(" ", positional.subList(0, with));
            String pat = join(with + 1);
            return pat.isBlank() ? null : new String[] { mask, pat };
        }
        if (positional.size() < 2) return null;
        return new String[] { positional.get(0), join(1) };
    }
}
