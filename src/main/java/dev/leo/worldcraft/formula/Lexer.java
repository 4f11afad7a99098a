/*
 * Splits the trimmed formula text into numbers, names and operators for FormulaParser. Whitespace
 * only separates tokens. Operators are matched longest first, so "**=" wins over "**" and "*".
 * Keywords are plain names; the parser tells them apart. The list always closes with an END token,
 * because the parser reads one token past every name without a bounds check.
 */
package dev.leo.worldcraft.formula;

import java.util.ArrayList;
import java.util.List;

/** The tokenizer of a formula: one pass, no lookahead beyond a number's exponent. */
final class Lexer {

    enum Kind { NUM, NAME, OP, END }

    /**
     * One token. pos is the 1-based character position in the trimmed text, used only in
     * messages; END stands one past the last character. value is set for NUM only.
     */
    record Token(Kind kind, String text, int pos, double value) {
        /** Text equality, whatever the kind. */
        boolean is(String s) {
            return text.equals(s);
        }
    }

    /** The operators of two and three characters, longest first. */
    private static final String[] LONG_OPS = {"**=", "**", "+=", "-=", "*=", "/=", "%=", "^=",
            "++", "--", "==", "!=", "~=", "<=", ">=", "<<", ">>", "&&", "||"};
    private static final String SHORT_OPS = "+-*/%^!~<>=?:(){},;";

    private Lexer() {
    }

    static List<Token> tokens(String text) throws FormulaException {
        List<Token> out = new ArrayList<>();
        int n = text.length(), i = 0;
        next:
        while (i < n) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (digit(c) || (c == '.' && i + 1 < n && digit(text.charAt(i + 1)))) {
                // Digits, an optional fraction (".5" and "1." both count), then an exponent, which
                // is taken only when digits follow: "2e" stays 2 and the constant e.
                i = digits(text, i);
                if (i < n && text.charAt(i) == '.') i = digits(text, i + 1);
                if (i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
                    int j = i + 1;
                    if (j < n && (text.charAt(j) == '+' || text.charAt(j) == '-')) j++;
                    if (j < n && digit(text.charAt(j))) i = digits(text, j);
                }
                String s = text.substring(start, i);
                out.add(new Token(Kind.NUM, s, start + 1, Double.parseDouble(s)));
            } else if (letter(c)) {
                while (i < n && (letter(text.charAt(i)) || digit(text.charAt(i)))) i++;
                out.add(new Token(Kind.NAME, text.substring(start, i), start + 1, 0));
            } else {
                for (String op : LONG_OPS) {
                    if (text.startsWith(op, i)) {
                        out.add(new Token(Kind.OP, op, start + 1, 0));
                        i += op.length();
                        continue next;
                    }
                }
                if (SHORT_OPS.indexOf(c) < 0) {
                    throw new FormulaException("Unexpected character '" + c + "' at " + (i + 1));
                }
                out.add(new Token(Kind.OP, String.valueOf(c), start + 1, 0));
                i++;
            }
        }
        out.add(new Token(Kind.END, "", n + 1, 0));
        return out;
    }

    private static int digits(String text, int i) {
        while (i < text.length() && digit(text.charAt(i))) i++;
        return i;
    }

    private static boolean digit(char c) {
        return c >= '0' && c <= '9';
    }

    /** A name starts with an ASCII letter or an underscore; digits may follow. */
    private static boolean letter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
    }
}
