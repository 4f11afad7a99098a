/*
 * A checked exception, so every caller of Formula.parse has to handle it; it stores only the
 * message.
 */
package dev.leo.worldcraft.formula;

/**
 * Error when writing a formula: the mistake found, with its position and
 * how to fix it, in the message.
 */
public final class FormulaException extends Exception {
    public FormulaException(String message) {
        super(message);
    }
}
