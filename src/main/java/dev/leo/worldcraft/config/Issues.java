/*
 * Collects the errors and warnings found while reading the configuration files, in the order they
 * are reported, each with its file and key path. closest is the shared "did you mean": the option
 * fewest single-letter edits away from a mistyped word, ignoring case, allowing one edit per three
 * letters of the input and at least one, so that an ordinary word is not taken for a known name.
 * hint wraps that name in the suffix appended to messages.
 */
package dev.leo.worldcraft.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The problems found in the configuration files, shown on load and by {@code /wc validate}. */
public final class Issues {

    public enum Level { ERROR, WARNING }

    /** One problem; an empty path means the file as a whole. */
    public record Issue(Level level, String file, String path, String message) {
        /** Shown to players and logged, e.g. {@code config.yml: tools.mask: unknown setting}. */
        @Override
        public String toString() {
            return file + ": " + (path.isEmpty() ? "" : path + ": ") + message;
        }
    }

    private final List<Issue> all = new ArrayList<>();

    public void error(String file, String path, String message) {
        all.add(new Issue(Level.ERROR, file, path, message));
    }

    public void warn(String file, String path, String message) {
        all.add(new Issue(Level.WARNING, file, path, message));
    }

    public List<Issue> all() {
        return Collections.unmodifiableList(all);
    }

    public int errors() {
        return (int) all.stream().filter(i -> i.level == Level.ERROR).count();
    }

    public int warnings() {
        return all.size() - errors();
    }

    /**
     * The option nearest to {@code input}, or null when none is close enough. On a tie the first
     * option wins.
     */
    public static String closest(String input, Collection<String> options) {
        if (input == null || input.isEmpty()) return null;
        String in = input.toLowerCase(Locale.ROOT);
        // Example: "mask" (4 letters) allows 1 edit and finds "masks"; "stone" finds no brush kind.
        int best = Math.max(1, in.length() / 3) + 1;
        String out = null;
        for (String o : options) {
            // The length gap alone costs that many edits, so such options are passed over unread.
            if (Math.abs(o.length() - in.length()) >= best) continue;
            int d = distance(in, o.toLowerCase(Locale.ROOT));
            if (d < best) { best = d; out = o; }
        }
        return out;
    }

    /** {@code " (did you mean 'x'?)"}, with its leading space, or "" when nothing is close. */
    public static String hint(String input, Collection<String> options) {
        String c = closest(input, options);
        return c == null ? "" : " (did you mean '" + c + "'?)";
    }

    /** Levenshtein distance: inserts, deletes and replacements, one row at a time. */
    private static int distance(String s, String t) {
        int[] prev = new int[t.length() + 1], cur = new int[t.length() + 1];
        for (int j = 0; j <= t.length(); j++) prev[j] = j;
        for (int i = 1; i <= s.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= t.length(); j++)
                cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1));
            int[] swap = prev; prev = cur; cur = swap;
        }
        return prev[t.length()];
    }
}
