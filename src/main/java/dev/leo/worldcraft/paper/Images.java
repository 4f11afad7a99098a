/*
 * Resolves an image source to bytes and turns them into a grid of block ids for the caller. load
 * captures the current settings and validates the source on the calling thread, using link() for
 * links and file() for bare names, both of which throw Problem. It then reads or downloads and
 * decodes on the supplied executor, and switches back to the main thread through the Bukkit
 * scheduler. Expected failures travel as a Problem holding a message key and alternating
 * placeholder names and values, which load shows translated. Anything else is logged and reported
 * as a generic compute error.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.color.BlockColors;
import dev.leo.worldcraft.config.CreateSettings;
import dev.leo.worldcraft.config.Issues;
import dev.leo.worldcraft.create.ImageBlocks;
import dev.leo.worldcraft.net.ImageLink;
import dev.leo.worldcraft.net.LinkClient;
import dev.leo.worldcraft.net.LinkException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * Reads source images from the images folder (bare file names only) or from a link.
 *
 * <p>The decoding and block mapping is the pure {@link ImageBlocks}. What lives here is reading the
 * bytes off the main thread, reporting failures as translated messages instead of stack traces, and
 * handing back the decoded result on the main thread.
 */
public final class Images {

  /** Test-only switch that lets links reach local addresses. */
  public static final boolean LOCAL_LINKS = Boolean.getBoolean("worldcraft.test.localLinks");

  /** A bare image file name. */
  private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]+\\.(?i:png|jpe?g|gif)");

  private final Worldcraft plugin;
  private final ExecutorService thread;
  /**
   * Built once with the LOCAL_LINKS flag, which is read a single time when the class loads, so
   * changing the system property later has no effect.
   */
  private final LinkClient client;

  /**
   * A decoded image: the source pixel size, the block size it was scaled to, and one block id per
   * cell.
   */
  public record Loaded(String label, int sourceWidth, int sourceHeight, int width, int height, int[] blocks) {}

  /** A file-layer problem, rendered in the user's language — not a stack trace. */
  public static final class Problem extends RuntimeException {
    /**
     * key selects the translated message, and args alternate placeholder names and values. The
     * superclass call turns off suppression and stack trace capture, so these are cheap to throw
     * and carry no trace.
     */
    final String key; final String[] args;
    Problem(String key, String... args) { super(key, null, false, false); this.key = key; this.args = args; }
    public String key() { return key; }
    public Object[] args() { return args.clone(); }
  }

  /**
   * Creating the folder is best effort: on failure only a warning is logged, after which files()
   * returns an empty list and file() reports every name as not found.
   */
  public Images(Worldcraft plugin, ExecutorService thread) {
    this.plugin = plugin;
    this.thread = thread;
    this.client = new LinkClient(LinkClient.realHttp(), LinkClient.realResolver(), LOCAL_LINKS);
    if (LOCAL_LINKS) {
      plugin.getLogger().warning(
          "worldcraft.test.localLinks is on: /wc image may download from local addresses (tests only)");
    }
    try { Files.createDirectories(folder()); }
    catch (IOException e) { plugin.getLogger().warning("Could not create the images folder: " + e.getMessage()); }
  }

  private CreateSettings settings() { return plugin.config().create(); }

  /** The images folder. */
  public Path folder() { return plugin.getDataFolder().toPath().resolve(settings().imagesFolder()); }

  /** The image file names in the images folder, sorted. */
  public List<String> files() {
    Path dir = folder();
    if (!Files.isDirectory(dir)) return List.of();
    List<String> out = new ArrayList<>();
    try (Stream<Path> s = Files.list(dir)) {
      // Only regular files whose names pass the same NAME pattern that file() checks are listed,
      // so every entry can be passed back to file(). Sorting uses plain string order, so uppercase
      // names come first.
      s.filter(p -> Files.isRegularFile(p))
          .map(p -> p.getFileName().toString())
          .filter(n -> NAME.matcher(n).matches())
          .sorted()
          .forEach(out::add);
    } catch (IOException e) {
      return List.of();
    }
    return out;
  }

  /**
   * Resolve a bare file name inside the images folder, or fail in the user's language. The name is
   * matched to a closed set of characters first, then the path is built and normalized and checked
   * to still be under the folder.
   */
  Path file(String name) {
    // NAME already excludes path separators. The extra ".." test rejects names such as "..png",
    // which the pattern alone would accept.
    if (!NAME.matcher(name).matches() || name.contains(".."))
      throw new Problem("image-bad-name", "name", name);
    Path dir = folder().toAbsolutePath().normalize();
    Path f = dir.resolve(name).normalize();
    // Second guard: after normalizing, the resolved path must still lie inside the normalized
    // folder, otherwise the same bad-name problem is raised.
    if (!f.startsWith(dir)) throw new Problem("image-bad-name", "name", name);
    if (!Files.isRegularFile(f)) {
      // For a missing file the closest listed name is offered as a hint. When there is none, the
      // hint placeholder is filled with nothing.
      String hint = Issues.closest(name, files());
      throw new Problem("image-not-found", "name", name,
          "folder", plugin.getDataFolder().getName() + "/" + settings().imagesFolder(),
          "hint", hint == null ? "" : " (did you mean '" + hint + "'?)");
    }
    return f;
  }

  /** True when the text looks like a link rather than a file name. */
  public static boolean isLink(String text) { return ImageLink.looksLike(text); }

  /** Parse a link — throws a {@link Problem} in the right language. */
  public ImageLink link(String text) {
    try { return ImageLink.parse(text, LOCAL_LINKS); }
    catch (LinkException e) { throw problem(e); }
  }

  /**
   * Read an image asynchronously and hand back the decoded result on the main thread.
   *
   * <p>A link is downloaded off the main thread within the configured size budget and allowed hosts.
   * A file is read under the same budget, so an oversized file is rejected before it is loaded.
   *
   * @param side the block width to render at; {@code 0} keeps the image's own pixel size, capped by
   *             the configured maximum
   */
  public void load(CommandSender s, String source, int side, Consumer<Loaded> then) {
    CreateSettings cfg = settings();
    BlockColors colors = plugin.config().parser().colors();
    // Capture the config and any resolved link up front — the worker must not reach back
    // into the live settings.
    int maxBytes = cfg.maxFileKb() * 1024;
    // These calls run on the calling thread, so a bad name or link throws Problem straight out of
    // load and then is never called.
    ImageLink link = isLink(source) ? link(source) : null;
    Path file = link == null ? file(source) : null;
    String label = link == null ? file.getFileName().toString() : link.label();
    List<String> hosts = cfg.allowedHosts();
    int maxSize = cfg.imagesMaxSize();

    CompletableFuture.supplyAsync(() -> {
      byte[] bytes;
      if (link != null) {
        try { bytes = client.fetch(link, hosts, maxBytes); }
        catch (LinkException e) { throw problem(e); }
      } else {
        try {
          // The size is checked before the file is opened, so an oversized file is rejected
          // without reading any of it. The read below is also bounded, to maxBytes + 1 bytes.
          if (Files.size(file) > maxBytes)
            throw new Problem("image-invalid", "name", label,
                "reason", "the file is larger than " + cfg.maxFileKb() + " KB (images.max_file_kb)");
          try (InputStream in = Files.newInputStream(file)) {
            bytes = in.readNBytes(maxBytes + 1);
          }
        } catch (IOException e) {
          // Any I/O failure, whether on the size query or the read, becomes one generic "could not
          // be read" problem.
          throw new Problem("image-invalid", "name", label, "reason", "it could not be read");
        }
      }

      ImageBlocks.Pixels px;
      try { px = ImageBlocks.read(bytes); }
      catch (IllegalArgumentException e) {
        // The decoder's exception message is passed through as the reason shown to the user.
        throw new Problem("image-invalid", "name", label, "reason", e.getMessage());
      }
      // One block per pixel unless a side was asked for, capped at the configured maximum size.
      int target = side > 0 ? side : Math.min(Math.max(px.width(), px.height()), maxSize);
      ImageBlocks.Pixels scaled = ImageBlocks.scale(px, target);
      return new Loaded(label, px.width(), px.height(), scaled.width(), scaled.height(),
          ImageBlocks.blocks(scaled, colors));
    }, thread).whenComplete((v, err) -> Bukkit.getScheduler().runTask(plugin, () -> {
      if (err == null) { then.accept(v); return; }
      // Exceptions thrown inside supplyAsync reach whenComplete wrapped in CompletionException, so
      // the cause is unwrapped before checking for Problem.
      Throwable e = err instanceof CompletionException && err.getCause() != null
          ? err.getCause() : err;
      if (e instanceof Problem p) s.sendMessage(plugin.messages().get(p.key, p.args()));
      else {
        plugin.getLogger().log(Level.SEVERE, "Reading an image failed", e);
        s.sendMessage(plugin.messages().get("compute-error"));
      }
    }));
  }

  /** Translate a link-layer fault into the same problem type the file layer uses. */
  private static Problem problem(LinkException e) {
    // Link arguments may be any objects. Each is turned into text with String.valueOf, so a null
    // argument becomes the text "null".
    Object[] raw = e.args();
    String[] args = new String[raw.length];
    for (int i = 0; i < raw.length; i++) args[i] = String.valueOf(raw[i]);
    return new Problem(e.key(), args);
  }

  /** {@code 200×150}, spelled with a real multiplication sign. */
  public static String size(int w, int h) { return String.format(Locale.ROOT, "%d\u00d7%d", w, h); }
}
