/*
 * Checked exception carrying only a message describing a parse failure.
 */
package dev.leo.worldcraft.pattern;

/** Thrown when parsing fails. **/
public final class ParseException extends Exception {
    public ParseException(String message) { super(message); }
}
