/*
 * Runs formula text end to end through Formula.parse, with variables x, y and z and the default
 * limits, then evaluates it. The tests check precedence, assignment, functions and the messages
 * for bad input.
 */
package dev.leo.worldcraft.formula;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Formula text through the lexer and parser to a value, as the commands run it. */
class FormulaTest {

    private static double eval(String text, double x, double y, double z) throws FormulaException {
        return Formula.parse(text, List.of("x", "y", "z"), Formula.Limits.DEFAULTS).run(0).eval(x, y, z);
    }

    private static String error(String text) {
        return assertThrows(FormulaException.class, () -> eval(text, 0, 0, 0)).getMessage();
    }

    @Test
    void operatorsFollowTheirPrecedence() throws FormulaException {
        assertEquals(14, eval("2+3*4", 0, 0, 0));
        assertEquals(20, eval("(2+3)*4", 0, 0, 0));
        // Power is right-associative, and ^ and ** mean the same: 2^(3^2) is 2^9, which is 512.
        assertEquals(512, eval("2^3**2", 0, 0, 0));
        // << binds looser than +, and == looser than <<: 1 << 2 is 4, which equals 4 and gives 1.
        // .5e1 is 5, so x >= 5 holds, and && yields 1.
        assertEquals(1, eval("1 << 1+1 == 4 && x >= .5e1", 5, 0, 0));
        // a starts at 150; x-- hands over 3 and leaves x at 2, so a becomes 147 and a + x is 149.
        assertEquals(149, eval("a = 1.5e2; a -= x--; a + x", 3, 0, 0));
    }

    @Test
    void functionsAndVariables() throws FormulaException {
        // max(1, 3, 3) is 3 and sqrt(16) is 4.
        assertEquals(7, eval("max(x, y, 3) + sqrt(z)", 1, 3, 16));
        double n = eval("perlin(1, x, y, z, 0.1, 4, 0.5)", 3.3, 4.4, 5.5);
        // Two separate parses of the same perlin call give the same value.
        assertEquals(n, eval("perlin(1, x, y, z, 0.1, 4, 0.5)", 3.3, 4.4, 5.5));
    }

    @Test
    void malformedFormulasSayWhatAndWhere() {
        // Positions count from 1: '#' is the third character, and the end of '(1+2' is reported at
        // 5, one past its last character.
        assertEquals("Unexpected character '#' at 3", error("2 # 3"));
        assertEquals("Expected ')' at 5 (the formula ended)", error("(1+2"));
        assertEquals("The formula ends too soon: something is missing at 3", error("1+"));
        assertEquals("Expected ';' between two parts at 2, found 'e'", error("2e"));
    }
}
