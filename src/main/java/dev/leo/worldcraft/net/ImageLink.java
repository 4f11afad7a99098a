/*
 * A link the image dialog may download from, checked before any connection is made. parse accepts
 * http and https only, with a host and without a user name. Unless local links are switched on for
 * tests, it also refuses ports, localhost and address literals that LinkPolicy.isPublic rejects.
 * Host names are not resolved here: LinkClient resolves and checks every address when it connects,
 * and runs parse again on each redirect target. Every refusal is a LinkException with the
 * link-error key, whose first value is the reason.
 */
package dev.leo.worldcraft.net;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Locale;

/** A parsed, allowed image link: the URI to request and its lower-case host. */
public final class ImageLink {
    /** The longest link accepted, in characters. */
    static final int MAX_LENGTH = 2000;
    /** The longest label and shown host, in characters. */
    private static final int SHOWN = 40;

    private final URI uri;
    private final String host;

    private ImageLink(URI uri, String host) {
        this.uri = uri;
        this.host = host;
    }

    /** A link rather than a file name: it names a scheme or starts with www. */
    public static boolean looksLike(String text) {
        String t = text.trim().toLowerCase(Locale.ROOT);
        return t.contains("://") || t.startsWith("www.");
    }

    /** The link in {@code text}, or the reason it is refused. */
    public static ImageLink parse(String text, boolean localLinks) throws LinkException {
        String t = text.trim();
        if (t.length() > MAX_LENGTH) {
            throw refused(t, "the link is longer than " + MAX_LENGTH + " characters");
        }
        URI uri;
        try {
            uri = new URI(t);
        } catch (URISyntaxException e) {
            throw refused(t, "it is not a valid link");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        // URI gives no host for a name it can't read, such as one with '_' or ending in a number
        // label ("127.1"), so what reaches a check below is a name, a dotted quad or [IPv6].
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw refused(host.isEmpty() ? t : host, "only http and https links can be loaded");
        }
        if (host.isEmpty()) throw refused(t, "the link has no valid host name");
        // http://good@evil goes to evil: a user name only hides the real host.
        if (uri.getRawUserInfo() != null) throw refused(host, "links with a user name are not allowed");
        if (!localLinks) {
            if (uri.getPort() != -1) throw refused(host, "links with a port number are not allowed");
            if (host.equals("localhost") || host.endsWith(".localhost") || !publicLiteral(host)) {
                throw refused(host, host + " is not a public internet address");
            }
        }
        return new ImageLink(uri, host);
    }

    /** False for an address literal that is not public; a host name passes. */
    private static boolean publicLiteral(String host) {
        if (!host.startsWith("[") && !host.matches("[0-9.]+")) return true;
        try {
            // A literal is only parsed, never looked up.
            return LinkPolicy.isPublic(InetAddress.getByName(host));
        } catch (UnknownHostException e) {
            return false;
        }
    }

    private static LinkException refused(String shown, String reason) {
        return new LinkException("link-error", "reason", reason, "host", shorten(shown));
    }

    private static String shorten(String s) {
        return s.length() > SHOWN ? s.substring(0, SHOWN - 1) + "\u2026" : s;
    }

    public URI uri() {
        return uri;
    }

    /** Lower case, as LinkPolicy.hostAllowed and the resolver expect. */
    public String host() {
        return host;
    }

    /** A short display name: the host and the file name, like {@code example.com/cat.png}. */
    public String label() {
        String path = uri.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        return shorten(name.isEmpty() ? host : host + "/" + name);
    }
}
