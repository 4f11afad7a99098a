/*
 * The failure of a link: a message key and the placeholders for it, names and values in turn.
 * ImageLink.parse and LinkClient throw it; Images turns it into its own Problem and shows the
 * message in the player's language, and LinkClient reads args()[1] when a redirect target fails.
 */
package dev.leo.worldcraft.net;

/** A refused or failed link, carrying a message key instead of English text. */
public final class LinkException extends Exception {
    private final String key;
    private final Object[] args;

    /** args alternate placeholder name and value. No stack trace: it is an expected outcome. */
    public LinkException(String key, Object... args) {
        super(key, null, false, false);
        this.key = key;
        this.args = args;
    }

    public String key() {
        return key;
    }

    public Object[] args() {
        return args.clone();
    }
}
