package dev.leo.worldcraft.net;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Host policy for the image dialog: exact hosts, a wildcard written as
 * {@code *.host} (subdomains only), plus the address filter — a host name is
 * allowed, the address it resolves to is what gets contacted.
 */
public final class LinkPolicy {
    public static final Pattern HOST_PATTERN =
            Pattern.compile("(\\*\\.)?[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*");

    private LinkPolicy() {
    }

    /** A public, globally routed address. Loopback, site-local, CGNAT and
     * the documentation/benchmark ranges fail: private addresses are
     * reachable too, and the dialog would otherwise turn the server into a
     * probe for the host's own network. NAT64 space counts via its embedded
     * v4. */
    public static boolean isPublic(InetAddress a) {
        if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()
                || a.isSiteLocalAddress() || a.isMulticastAddress()) return false;
        byte[] b = a.getAddress();
        if (a instanceof Inet6Address) {
            boolean zeros = true;
            for (int i = 0; i < 10; i++) zeros &= b[i] == 0;
            if (zeros && (b[10] == (byte)0xFF && b[11] == (byte)0xFF
                    || b[10] == 0 && b[11] == 0))         // ::ffff: mapped, v4 compatible
                return v4Public(new byte[]{b[12], b[13], b[14], b[15]});
            if ((b[0] & 0xFE) == 0xFC) return false;     // fc00::/7 ULA
            if ((b[0] & 0xFF) == 0xFE && (b[1] & 0xC0) == 0xC0) return false; // fec0::/10 deprecated site-local
            if (b[0] == 0x20 && b[1] == 0x01 && b[2] == 0x0D
                    && (b[3] & 0xFF) == 0xB8) return false; // 2001:db8::/32 documentation
            if (b[0] == 0 && b[1] == 100 && b[2] == (byte)0xFF && b[3] == (byte)0x9B)
                return v4Public(new byte[]{b[12], b[13], b[14], b[15]}); // 64:ff9b::/96 NAT64
            return true;
        }
        return a instanceof Inet4Address && v4Public(b);
    }

    private static boolean v4Public(byte[] b) {
        int a0 = b[0] & 0xFF, a1 = b[1] & 0xFF, a2 = b[2] & 0xFF;
        if (a0 == 0 || a0 == 10 || a0 == 127 || a0 >= 224) return false;
        if (a0 == 100 && a1 >= 64 && a1 <= 127) return false;   // CGNAT
        if (a0 == 169 && a1 == 254) return false;               // link-local
        if (a0 == 172 && a1 >= 16 && a1 <= 31) return false;
        if (a0 == 192 && a1 == 168) return false;
        if (a0 == 192 && a1 == 0 && (a2 == 0 || a2 == 2)) return false; // protocol + TEST-NET-1
        if (a0 == 198 && (a1 == 18 || a1 == 19)) return false;  // benchmark
        if (a0 == 198 && a1 == 51 && a2 == 100) return false;
        if (a0 == 203 && a1 == 0 && a2 == 113) return false;
        return true;
    }

    /** Allowed = some pattern. No wildcard: the host itself; a {@code *.}
     * prefix: any subdomain, never the bare domain. Empty list: any host. */
    public static boolean hostAllowed(String host, List<String> patterns) {
        if (patterns.isEmpty()) return true;
        String h = host.toLowerCase(Locale.ROOT);
        for (String p : patterns)
            if (p.startsWith("*.") ? h.endsWith(p.substring(1)) : h.equals(p))
                return true;
        return false;
    }
}
