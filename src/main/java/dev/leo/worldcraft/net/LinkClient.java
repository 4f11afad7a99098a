package dev.leo.worldcraft.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Downloads single images: no redirects to unapproved hosts, no private or
 * loopback addresses (the server would otherwise become a probe for the
 * host's own network), a hard timeout and a size cap — enforced against what
 * actually arrives, not what the server claims. The raw bytes are returned
 * as they came.
 */
public final class LinkClient {
    public static final int MAX_REDIRECTS = 3;

    public record Response(int status, String location, byte[] body) {}

    /** The single blocking request, made to the checked address (null: the
     * name is looked up as usual); the real one streams with a hard read
     * limit and the timeouts. */
    public interface Http { Response get(URI uri, InetAddress address, int maxBytes) throws IOException; }

    /** DNS: every answer is checked — one private address kills the link. */
    public interface Resolver { InetAddress[] resolve(String host) throws UnknownHostException; }

    private final Http http;
    private final Resolver resolver;
    private final boolean localLinks;

    public LinkClient(Http http, Resolver resolver, boolean localLinks) {
        this.http = http;
        this.resolver = resolver;
        this.localLinks = localLinks;
    }

    public boolean localLinks() {
        return localLinks;
    }

    public byte[] fetch(ImageLink link, List<String> allowedHosts, int maxBytes) throws LinkException {
        var at = link;
        for (int hop = 0; ; hop++) {
            InetAddress address = check(at, allowedHosts, link);
            Response r;
            try {
                r = http.get(at.uri(), address, maxBytes);
            } catch (IOException e) {
                throw error(link, "no answer from " + at.host());
            }
            int s = r.status();
            if (s == 301 || s == 302 || s == 303 || s == 307 || s == 308) {
                if (hop >= MAX_REDIRECTS) throw error(link, "too many redirects");
                if (r.location() == null || r.location().isBlank())
                    throw error(link, "redirect without a destination");
                String next;
                try {
                    next = at.uri().resolve(r.location().trim()).toString();
                } catch (IllegalArgumentException e) {
                    throw error(link, "redirect to an invalid link");
                }
                try {
                    at = ImageLink.parse(next, localLinks);   // scheme + host checks again
                } catch (LinkException e) {
                    throw error(link, "redirect to a link that is not allowed (" + e.args()[1] + ")");
                }
                continue;
            }
            if (s != 200) throw error(link, "HTTP " + s + " from " + at.host());
            if (r.body().length > maxBytes)
                throw error(link, "the file is larger than " + (maxBytes / 1024) + " KB (images.max_file_kb)");
            return r.body();
        }
    }

    /** The address the request is to go to, the first checked answer; null with local links. */
    private InetAddress check(ImageLink at, List<String> allowedHosts, ImageLink original) throws LinkException {
        if (!LinkPolicy.hostAllowed(at.host(), allowedHosts))
            throw new LinkException("host-not-allowed", "host", at.host(),
                    "hosts", String.join(", ", allowedHosts));
        if (localLinks) return null;
        InetAddress[] all;
        try {
            all = resolver.resolve(at.host());
        } catch (UnknownHostException e) {
            throw error(original, "the site " + at.host() + " does not exist");
        }
        // ALL answers, not one: an attacker may serve a harmless A record
        // and an internal AAAA next to it.
        if (all == null || all.length == 0)
            throw error(original, "the site " + at.host() + " does not exist");
        for (var a : all) if (!LinkPolicy.isPublic(a))
            throw error(original, at.host() + " is not a public internet address");
        return all[0];
    }

    private static LinkException error(ImageLink link, String reason) {
        return new LinkException("link-error", "host", link.host(), "reason", reason);
    }

    /** The real resolver: ALL addresses, A and AAAA both. */
    public static Resolver realResolver() {
        return InetAddress::getAllByName;
    }

    /** The real request: announced client, no redirect following (the hops
     * are checked by {@link #fetch}), hard timeouts, a capped streamed read. */
    public static Http realHttp() {
        Supplier<HttpClient.Builder> settings = () -> HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .followRedirects(HttpClient.Redirect.NEVER);
        var client = settings.get().build();
        return (uri, address, maxBytes) -> {
            // A plain http request goes to the checked address, handed to the client as its
            // proxy, so no second lookup can answer another one; https is held to the name by
            // its certificate.
            var to = address == null || !"http".equalsIgnoreCase(uri.getScheme()) ? client
                    : settings.get()
                            .proxy(ProxySelector.of(new InetSocketAddress(address, uri.getPort() < 0 ? 80 : uri.getPort())))
                            .build();
            var req = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(8))
                    .header("User-Agent", "Worldcraft").header("Accept", "image/*")
                    .GET().build();
            // At most maxBytes + 1 bytes are read inside the handler; the
            // limit counts what arrives, not the Content-Length header the
            // server merely claims.
            var open = new AtomicReference<InputStream>();
            CompletableFuture<Response> f = to.sendAsync(req, HttpResponse.BodyHandlers.ofInputStream())
                    .thenApply(res -> {
                open.set(res.body());
                try (var in = res.body()) {
                    byte[] body = res.statusCode() != 200 ? new byte[0]
                            : in.readNBytes(maxBytes + 1);
                    return new Response(res.statusCode(),
                            res.headers().firstValue("Location").orElse(null), body);
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            });
            try {
                return f.get(8, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                f.cancel(true);
                var in = open.get();
                if (in != null) in.close();           // unblocks the reading thread
                throw new IOException("timed out");
            } catch (ExecutionException e) {
                throw new IOException(e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted");
            }
        };
    }
}
