/*
 * Names, marks, finds and deletes the temporary regen worlds, and turns a command's seed text into
 * a seed. mark() writes the marker file into a new regen world; deletable() requires both the
 * PREFIX name and that marker, and leftovers() and delete() go through it, so a folder that only
 * matches the prefix is never listed or removed. seed() and looksLikeSeed() are separate helpers
 * for reading command text.
 */
package dev.leo.worldcraft.snapshot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.random.RandomGenerator;

/**
 * The rules of the regen temporary worlds.
 *
 * A leftover regen world can stay on disk: every regen world gets a marker file and
 * only folders with that marker are deletable.
 */
public final class TempWorlds {

    /** What every regen world's name starts with. */
    public static final String PREFIX = "worldcraft_regen_";
    /** The marker file inside every regen world. */
    public static final String MARK = "worldcraft-temporary-world.txt";

    private TempWorlds() {}

    /**
     * Turns the seed the command brought into a seed value.
     * <ul>
     *   <li>absent: the world's own seed</li>
     *   <li>"random": one new each time</li>
     *   <li>a number: that one (accepts negatives)</li>
     *   <li>anything else: a stable seed born from that text</li>
     * </ul>
     */
    public static long seed(String text, long worldSeed, RandomGenerator random) {
        // Null or blank text keeps the world's own seed.
        if (text == null || text.isBlank()) return worldSeed;
        String t = text.trim();
        // Any case of "random" takes a fresh value from the given generator on every call.
        if (t.equalsIgnoreCase("random")) return random.nextLong();
        try {
            // "-42" gives -42.
            return Long.parseLong(t);
        } catch (NumberFormatException e) {
            // The int hash is widened to long; String.hashCode is fixed by the platform, so "abc"
            // always gives 96354.
            return t.hashCode(); // always the same for the same text
        }
    }

    /** True when a piece of command text looks like a seed ("random" or a number). */
    public static boolean looksLikeSeed(String text) {
        // Unlike seed(), nothing is trimmed here. A 19-digit text such as "9999999999999999999"
        // passes, yet it is above Long.MAX_VALUE, so seed() then hashes the text.
        return text.equalsIgnoreCase("random") || text.matches("-?\\d{1,19}");
    }

    /** Writes the marker inside the regen world: "who made this, for what". */
    public static void mark(Path dir, String source) throws IOException {
        // Parents are created too, so the marker can be written before any world data exists.
        Files.createDirectories(dir);
        // An existing marker is overwritten.
        Files.writeString(dir.resolve(MARK),
                "Temporary world of Worldcraft /wc regen (a copy of '" + source
                        + "'). It is deleted by itself; you can delete it while the server is off.\n",
                StandardCharsets.UTF_8);
    }

    /**
     * May this directory be deleted? Only if it has the name prefix and the marker:
     * a folder without the marker under this prefix is never deleted.
     */
    public static boolean deletable(Path dir) {
        // The name is lowercased before the prefix check, so "Worldcraft_Regen_x" also qualifies.
        String n = dir.getFileName().toString().toLowerCase(Locale.ROOT);
        return n.startsWith(PREFIX) && Files.isDirectory(dir) && Files.isRegularFile(dir.resolve(MARK));
    }

    /**
     * Lists the deletable regen worlds directly inside the container, except the named ones.
     */
    public static List<Path> leftovers(Path container, Set<String> except) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(container)) return out;
        // The glob is only a first filter; deletable() checks again, and except is compared
        // against the exact file name.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(container, PREFIX + "*")) {
            for (Path p : ds) {
                if (deletable(p) && !except.contains(p.getFileName().toString())) out.add(p);
            }
        }
        return out;
    }

    /**
     * Deletes FROM INSIDE OUT and only a directory carrying the marker. Never follows symbolic links
     * (a link is deleted as itself, not what it points to). The marker is left for last.
     */
    public static boolean delete(Path dir) throws IOException {
        // delete() checks again itself, so a caller cannot remove an unmarked folder by calling it
        // directly.
        if (!deletable(dir)) return false;
        Path mark = dir.resolve(MARK);
        // walkFileTree does not follow links by default, so a link to a directory is visited as a
        // file and removed as itself.
        Files.walkFileTree(dir, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // The marker stays until the end, so a deletion that fails halfway leaves a folder
                // that deletable() still accepts and can clear later.
                if (!file.equals(mark)) Files.delete(file); // a link is deleted itself, not what it points to
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
                // An error while listing a directory is rethrown and stops the walk.
                if (e != null) throw e;
                // The root is kept because it still holds the marker.
                if (!d.equals(dir)) Files.delete(d);
                return FileVisitResult.CONTINUE;
            }
        });
        // Only the marker and the then-empty root remain at this point.
        Files.delete(mark);
        Files.delete(dir);
        return true;
    }
}
