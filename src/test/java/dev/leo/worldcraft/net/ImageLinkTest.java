/*
 * Checks ImageLink. looksLike tells a link from a word, and parse either builds the link or throws
 * LinkException with a reason. Parse refuses other schemes, user names, ports, loopback and local
 * hosts, and malformed hosts, unless local links are allowed.
 */
package dev.leo.worldcraft.net;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the image dialog takes for a link, and what it refuses before connecting. */
class ImageLinkTest {

    @Test
    void goodHttpsLink() throws LinkException {
        String text = " https://Images.Example.com/pics/cat.png?size=2 ";
        // Surrounding spaces do not stop the text being taken as a link.
        assertTrue(ImageLink.looksLike(text));
        ImageLink link = ImageLink.parse(text, false);
        // The host is lower-cased and the path keeps its case; the label is the host plus the last
        // path segment, with the query left off.
        assertEquals("images.example.com", link.host());
        assertEquals("/pics/cat.png", link.uri().getPath());
        assertEquals("images.example.com/cat.png", link.label());
    }

    @Test
    void wordsAndFileNamesAreNoLinks() {
        // A bare file name or word has no scheme, so it is no link.
        assertFalse(ImageLink.looksLike("cat.png"));
        assertFalse(ImageLink.looksLike("stone"));
        assertEquals("only http and https links can be loaded", reason("stone", false));
    }

    @Test
    void refusedSchemesAndHosts() throws LinkException {
        assertEquals("only http and https links can be loaded", reason("ftp://example.com/a.png", false));
        // The user-name check wins here, even though the real host after the @ is a private
        // address.
        assertEquals("links with a user name are not allowed", reason("http://example.com@10.0.0.1/a.png", false));
        assertEquals("127.0.0.1 is not a public internet address", reason("http://127.0.0.1/a.png", false));
        // An IPv6 host is reported in brackets.
        assertEquals("[::1] is not a public internet address", reason("http://[::1]/a.png", false));
        assertEquals("localhost is not a public internet address", reason("http://localhost/a.png", false));
        assertEquals("links with a port number are not allowed", reason("http://example.com:8080/a.png", false));
        // The shorthand 127.1 is not taken as an address; it fails as an invalid host name.
        assertEquals("the link has no valid host name", reason("http://127.1/a.png", false));
        // Only the test switch (Images.LOCAL_LINKS) lets a link reach this machine.
        assertEquals("127.0.0.1", ImageLink.parse("http://127.0.0.1:8080/a.png", true).host());
    }

    /** The reason of the refusal: the first value, as LinkClient reads it after a redirect. */
    private static String reason(String text, boolean localLinks) {
        // Every refusal uses the message key 'link-error', and the test reads the reason from the
        // argument at index 1.
        LinkException e = assertThrows(LinkException.class, () -> ImageLink.parse(text, localLinks));
        assertEquals("link-error", e.key());
        return (String) e.args()[1];
    }
}
