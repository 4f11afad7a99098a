/*
 * Manages .schem files in one writable folder and in any number of read-only extra folders. Every
 * public method first passes the name through clean. Lookups then resolve it through inside, and
 * write repeats the same containment checks, so no name can reach outside its folder. list and
 * importAll share walk, which collects entries only as deep as a name may nest, skips names
 * already seen (ignoring case) and stops at MAX_LIST. trash moves files into the own folder's
 * .trash and sets the time that purgeTrash later measures age from.
 */
package dev.leo.worldcraft.schem;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Everything about the {@code .schem} files: where they live, what may be written, how they
 * are listed, trashed and purged, and how the read-only folders are copied in without
 * changing the files there.
 *
 * <p>Nothing in this class parses a file's contents or touches the game.
 */
public final class SchemFiles {

    /**
     * EXT is matched case-insensitively in clean and walk, so Foo.SCHEM also counts as a
     * schematic.
     */
    public static final String EXT = ".schem";
    /**
     * One segment is 1 to 64 characters; its first may not be a dot, and later ones may be. For
     * example 'a.b' passes and '.hidden' fails.
     */
    private static final Pattern SEGMENT =
            Pattern.compile("[A-Za-z0-9_+\\-][A-Za-z0-9_.+\\-]{0,63}");
    /** The most segments a name may have after folders are joined (at most 3 folders). */
    private static final int MAX_SEGMENTS = 4;
    /** The most entries one listing collects. */
    public static final int MAX_LIST = 5000;

    /** One .schem file as it was seen on disk. */
    public record Entry(String name, Path path, String folder, long bytes, long modified) {}

    /**
     * One folder that is read but never written.
     *
     * @param folder The directory to read.
     * @param label  A short label for the folder.
     */
    public record Extra(Path folder, String label) {}

    /** Raised when a name or file is unusable; the message is meant for the person. */
    public static final class SchemFileException extends IOException {
        public SchemFileException(String message) { super(message); }
    }

    /**
     * Every write, trash and purge resolves against this folder alone.
     */
    private final Path own;
    /**
     * find, list and importAll search these extras in order, and the first one holding a name
     * wins.
     */
    private final List<Extra> extra;

    /**
     * Creates a new instance.
     *
     * @param own   The directory this files area creates and writes.
     * @param extra Extra directories that are read but never written.
     */
    public SchemFiles(Path own, List<Extra> extra) {
        this.own = own;
        // List.copyOf takes a snapshot, so later changes to the caller's list are not seen, and it
        // rejects null elements.
        this.extra = List.copyOf(extra);
    }

    /**
     * Get the own directory this files area creates and writes.
     *
     * @return The own directory this files area creates and writes.
     */
    public Path own() { return own; }

    /**
     * Validate a name a person typed and turn it into the name we store.
     *
     * <p>Returns the canonical name (no extension, forward slashes, no surrounding spaces).
     * Everything that could turn a name into another path is rejected: backslashes, colons,
     * leading or trailing slashes, {@code ..}, and characters outside the allowed set.
     */
    public static String clean(String name) throws SchemFileException {
        // A null name throws NullPointerException here, before any check.
        String n = name.trim();
        // Only one trailing extension is cut, ignoring case, so 'Base.SCHEM' becomes 'Base'.
        if (n.toLowerCase(Locale.ROOT).endsWith(EXT)) {
            n = n.substring(0, n.length() - EXT.length());
        }
        if (n.isEmpty()) {
            throw new SchemFileException("Give the schematic a name");
        }
        if (n.contains("\\") || n.contains(":") || n.startsWith("/") || n.endsWith("/")) {
            throw new SchemFileException("'" + name
                    + "' is not a valid name: use letters, numbers, _ and -, and / for folders");
        }
        // The -1 limit keeps empty parts, so 'a//b' yields an empty middle part that the pattern
        // then rejects.
        String[] parts = n.split("/", -1);
        // Example: 'a/b/c/d' has 4 parts and passes; 'a/b/c/d/e' has 5 and is refused.
        if (parts.length > MAX_SEGMENTS) {
            throw new SchemFileException("'" + name + "' has too many folders (at most "
                    + (MAX_SEGMENTS - 1) + ")");
        }
        for (String p : parts) {
            // The regex already rejects segments starting with "."; the extra checks also
            // refuse ".." anywhere in a segment.
            if (!SEGMENT.matcher(p).matches() || p.equals("..") || p.contains("..")) {
                throw new SchemFileException("'" + name
                        + "' is not a valid name: use letters, numbers, _ and -, and / for folders");
            }
        }
        // The returned name keeps the person's letter case; case is ignored only when names are
        // compared for duplicates.
        return n;
    }

    /** Resolve {@code name} inside a directory and prove the result is still inside it. */
    private static Path inside(Path folder, String clean) throws IOException {
        // This first check is purely lexical, so it works whether or not the file exists.
        Path f = folder.resolve(clean + EXT).normalize();
        if (!f.startsWith(folder.normalize())) {
            throw new SchemFileException("That name points outside the schematics folder");
        }
        // A missing file is not an error: null tells the caller there is nothing by that name.
        if (!Files.exists(f)) {
            // walk also lists a file whose extension differs only in letter case, so that one is
            // looked for next.
            String n = f.getFileName().toString(), base = n.substring(0, n.length() - EXT.length());
            if (!Files.isDirectory(f.getParent())) return null;
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(f.getParent(),
                    p -> p.getFileName().toString().startsWith(base) && p.getFileName().toString().equalsIgnoreCase(n))) {
                var it = ds.iterator();
                if (!it.hasNext()) return null;
                f = it.next();
            }
        }
        // toRealPath resolves links on both sides, so the comparison holds even when the folder
        // itself is reached through a link.
        Path realFolder = folder.toRealPath();
        if (!f.toRealPath().startsWith(realFolder)) {
            // A symlink inside the folder pointing elsewhere: refuse, do not follow.
            throw new SchemFileException("That schematic is a link that points outside its folder");
        }
        // A directory or other non-regular file with the name also gives null.
        return Files.isRegularFile(f) ? f : null;
    }

    /**
     * Find a schematic by name. Our folder is checked first, then the read-only folders.
     */
    public Entry find(String name, boolean extraToo) throws IOException {
        // clean throws for a bad name before any disk access happens.
        String n = clean(name);
        // A missing own folder is passed over rather than treated as an error.
        if (Files.isDirectory(own)) {
            Path f = inside(own, n);
            // Own entries carry a null folder label, which is how callers tell them from entries
            // in read-only folders.
            if (f != null) return entry(n, f, null);
        }
        if (extraToo) {
            for (Extra e : extra) {
                if (!Files.isDirectory(e.folder())) continue;
                Path f = inside(e.folder(), n);
                if (f != null) return entry(n, f, e.label());
            }
        }
        return null;
    }

    private static Entry entry(String n, Path f, String label) throws IOException {
        // Size and time are read once, so the Entry is a snapshot that goes stale if the file
        // later changes.
        return new Entry(n, f, label, Files.size(f), Files.getLastModifiedTime(f).toMillis());
    }

    /**
     * List every schematic: ours first, then the read-only folders, for anything not already
     * seen under a name we have.
     */
    public List<Entry> list() throws IOException {
        List<Entry> out = new ArrayList<>();
        // One seen set spans every folder, so a name held by our own folder hides the same name in
        // any extra folder.
        Set<String> seen = new HashSet<>();
        walk(own, null, "", 0, out, seen);
        for (Extra e : extra) walk(e.folder(), e.label(), "", 0, out, seen);
        // Entries are sorted by name, ignoring case, with own entries given an empty label for the
        // second key.
        out.sort(Comparator
                .comparing((Entry e) -> e.name().toLowerCase(Locale.ROOT))
                .thenComparing(e -> e.folder() == null ? "" : e.folder()));
        return out;
    }

    private static void walk(Path dir, String label, String prefix, int depth,
                             List<Entry> out, Set<String> seen) throws IOException {
        // Folders are walked only as deep as a name may nest.
        if (depth >= MAX_SEGMENTS || !Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return;
        // The MAX_LIST cap is checked both on entry and per file, so collection stops as soon as
        // the list is full and the rest is left out.
        if (out.size() >= MAX_LIST) return;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) {
                if (out.size() >= MAX_LIST) return;
                String f = p.getFileName().toString();
                if (f.startsWith(".") || Files.isSymbolicLink(p)) continue;  // .trash and links
                // isDirectory follows links here, but links were already skipped on the line
                // above.
                if (Files.isDirectory(p)) {
                    if (!SEGMENT.matcher(f).matches()) continue;             // not a valid name part
                    walk(p, label, prefix + f + "/", depth + 1, out, seen);
                    continue;
                }
                if (!f.toLowerCase(Locale.ROOT).endsWith(EXT)) continue;     // not a schematic
                // n is the folder path plus the base name in the same slash form that clean
                // returns.
                String n = prefix + f.substring(0, f.length() - EXT.length());
                // Base names that would fail clean are left out, so every listed name can be
                // passed back to find.
                String base = f.substring(0, f.length() - EXT.length());
                if (!SEGMENT.matcher(base).matches() || base.contains("..")
                        || base.toLowerCase(Locale.ROOT).endsWith(EXT)) continue;
                // Names are keyed ignoring case: on a case-sensitive file system
                // "A" and "a" are two files but cannot be two keys.
                if (!seen.add(n.toLowerCase(Locale.ROOT))) continue; // first folder wins
                out.add(entry(n, p, label));
            }
        }
    }

    /**
     * Write {@code bytes} to {@code name}.
     *
     * <p>The write goes to a temporary file in the same folder and is moved over the final
     * name, so a crash or a full disk never leaves a half-written schematic where a good one
     * was. The folder is checked to resolve inside our own folder, and an existing target
     * must be a regular file, not a link.
     *
     * @param overwrite {@code false} refuses an existing name
     * @return the file written
     */
    public Path write(String name, byte[] bytes, boolean overwrite) throws IOException {
        String n = clean(name);
        // This repeats inside's lexical check because inside returns null for a file that does not
        // exist yet.
        Path f = own.resolve(n + EXT).normalize();
        if (!f.startsWith(own.normalize())) {
            throw new SchemFileException("That name points outside the schematics folder");
        }
        // Subfolders are created before the link check because toRealPath needs the folder to
        // exist.
        Files.createDirectories(f.getParent());
        // The folder itself may be a link that leads elsewhere.
        if (!f.getParent().toRealPath().startsWith(own.toRealPath())) {
            throw new SchemFileException("That folder is a link that points outside the schematics folder");
        }
        // NOFOLLOW_LINKS makes a dangling link count as existing, so it is refused rather than
        // written through.
        if (Files.exists(f, LinkOption.NOFOLLOW_LINKS)) {
            if (!overwrite) throw new FileAlreadyExistsException(n);
            if (Files.isSymbolicLink(f) || !Files.isRegularFile(f)) {
                throw new SchemFileException("'" + n + "' is not a file that can be replaced");
            }
        }
        // The temp file sits in the target folder, so the move stays on one file system; its dot
        // prefix keeps walk from listing it.
        Path tmp = Files.createTempFile(f.getParent(), ".tmp-", EXT);
        try {
            Files.write(tmp, bytes);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move this finds nothing to delete; after a failure it removes the
            // partial temp file.
            Files.deleteIfExists(tmp);
        }
        return f;
    }

    /** How an import went, for the message to the player. */
    public record Imported(int copied, int skipped, int tooBig) {}

    /**
     * Copy every schematic from the read-only folders into our own folder, by the canonical
     * names.
     *
     * <p>Only {@code .schem} files are copied; nothing in the read-only folders is removed,
     * moved or changed.
     *
     * @param overwrite  copy over a name we already have
     * @param maxBytes   the largest source file worth reading at all; anything past this is
     *                   counted as too big rather than read
     */
    public Imported importAll(boolean overwrite, long maxBytes) throws IOException {
        int copied = 0, skipped = 0, tooBig = 0;
        // done spans all extras, so a name found in an earlier extra is handled once and later
        // copies are passed over without being counted.
        Set<String> done = new HashSet<>();
        for (Extra e : extra) {
            List<Entry> found = new ArrayList<>();
            // Each extra gets a fresh seen set; done, not walk, does the cross-folder
            // deduplication here.
            walk(e.folder(), e.label(), "", 0, found, new HashSet<>());
            for (Entry en : found) {
                if (!done.add(en.name().toLowerCase(Locale.ROOT))) continue; // seen elsewhere
                // Example: with maxBytes 1048576, a 2 MB file is counted as tooBig and is never
                // read into memory.
                if (en.bytes() > maxBytes) { tooBig++; continue; }
                // Without overwrite, an existing own file counts as skipped; otherwise write would
                // throw FileAlreadyExistsException and end the whole import.
                if (!overwrite && Files.isDirectory(own) && inside(own, en.name()) != null) {
                    skipped++;
                    continue;
                }
                // write cleans the name again and redoes every containment check; an IOException
                // here ends the import, keeping files already copied.
                write(en.name(), Files.readAllBytes(en.path()), overwrite);
                copied++;
            }
        }
        return new Imported(copied, skipped, tooBig);
    }

    /**
     * Move a schematic into {@code .trash/} instead of deleting it.
     *
     * @return {@code false} if there was nothing of ours to trash by this name.
     */
    public boolean trash(String name, long now) throws IOException {
        String n = clean(name);
        if (!Files.isDirectory(own)) return false;
        // Only our own folder is searched, so nothing in a read-only folder can be trashed.
        Path f = inside(own, n);
        if (f == null) return false;
        Path trash = own.resolve(".trash");
        Files.createDirectories(trash);
        // A new SimpleDateFormat is made per call because instances are not thread-safe, and it
        // formats in the default time zone.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                .format(new Date(now));
        // Slashes become underscores so nested names land flat in .trash; 'town/hall' becomes
        // 'town_hall-' followed by the stamp.
        Path to = trash.resolve(n.replace('/', '_') + "-" + stamp + EXT);
        // A second trash in the same second must not silently replace the first.
        int i = 2;
        // A clash adds -2, -3 and so on until a free name is found.
        while (Files.exists(to)) {
            to = trash.resolve(n.replace('/', '_') + "-" + stamp + "-" + i + EXT);
            i++;
        }
        // With no REPLACE_EXISTING, the move will not overwrite an existing target.
        Files.move(f, to, StandardCopyOption.ATOMIC_MOVE);
        // Trash aging counts from the moment of trashing, not from the original save time.
        Files.setLastModifiedTime(to, FileTime.fromMillis(now));
        return true;
    }

    /** Remove trashed files older than {@code days}. Returns how many were removed. */
    public int purgeTrash(long now, int days) throws IOException {
        Path trash = own.resolve(".trash");
        // A missing .trash, or one that is a link, means there is nothing to purge.
        if (!Files.isDirectory(trash, LinkOption.NOFOLLOW_LINKS)) return 0;
        // days is widened to long before the multiply, so large values do not overflow int; 30
        // days is 2,592,000,000 ms.
        long limit = now - days * 86_400_000L;
        int n = 0;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(trash)) {
            for (Path p : ds) {
                // Only regular files that are not links are removed; subfolders and links stay.
                if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) continue;
                // A file exactly at the limit counts as old enough, so with days 0 everything
                // trashed up to now is removed.
                if (Files.getLastModifiedTime(p).toMillis() <= limit) {
                    Files.delete(p);
                    n++;
                }
            }
        }
        return n;
    }
}
