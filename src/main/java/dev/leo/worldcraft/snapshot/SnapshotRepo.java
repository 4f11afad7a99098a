/*
 * Finds the rollbacks under a folder, dates them, orders them newest first, and opens one so its
 * region chunks can be read. list() keeps folders that hold <world>/region and .zip files where
 * zipPrefix() finds a world region .mca, dating each from its name or else from the file's
 * modified time. before() and after() walk that newest-first list to step back or forward from a
 * moment. open() returns the Chunks reader for the entry's kind, and each chunk() call hands
 * region bytes plus a .mcc sidecar loader to RegionFile.chunk. Callers must close the reader to
 * release region files or the zip.
 */
package dev.leo.worldcraft.snapshot;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lists and reads rollbacks. Read only. A rollback is either a folder or a .zip
 * with the world's region .mca files inside.
 */
public final class SnapshotRepo {

    /** One row of the list. */
    public record Entry(String name, Path path, boolean zip, String zipPrefix,
                        long time, boolean dateFromName) {

        /**
         * Formats the stored epoch millis in the given zone to the minute, so seconds parsed from
         * a name are not shown.
         */
        public String date(ZoneId zone) {
            return SHOW.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(time), zone));
        }
    }

    /**
     * Year-month-day, then an optional hour and minute and an optional second, each with loose
     * separators: "backup_2026-11-02_14h30" gives groups 2026, 11, 02, 14, 30 and no second.
     * find() is used, so the date may sit anywhere in the name.
     */
    private static final Pattern DATE = Pattern
            .compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ _T-](\\d{1,2})[-:._h](\\d{1,2})(?:[-:._](\\d{1,2}))?)?");
    /**
     * Locale.ROOT keeps the output independent of the server's locale.
     */
    private static final DateTimeFormatter SHOW = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT);

    private SnapshotRepo() {}

    /**
     * Lists every rollback we can read chunks from, newest first. A date in the name wins
     * over the file date when it has one. {@code world} is the live world folder name:
     * how to find it in a zip.
     */
    public static List<Entry> list(Path folder, String world, ZoneId zone) throws IOException {
        List<Entry> out = new ArrayList<>();
        // A missing folder gives an empty list, not an error.
        if (!Files.isDirectory(folder)) return out;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(folder)) {
            for (Path p : ds) {
                String name = p.getFileName().toString();
                if (!safeName(name)) continue;
                // Parsed once and shared by both branches; null means the file date is used.
                Long fromName = dateFromName(name, zone);
                if (Files.isDirectory(p)) {
                    // A folder counts only when it holds the live world's region folder; what is
                    // inside that folder is not checked here.
                    if (!Files.isDirectory(p.resolve(world).resolve("region"))) continue;
                    long t = fromName != null ? fromName : Files.getLastModifiedTime(p).toMillis();
                    out.add(new Entry(name, p, false, null, t, fromName != null));
                } else if (name.toLowerCase(Locale.ROOT).endsWith(".zip") && Files.isRegularFile(p)) {
                    String prefix;
                    try {
                        // Opens and scans the whole zip for every listed .zip, so listing cost
                        // grows with archive size.
                        prefix = zipPrefix(p, world);
                    } catch (IOException e) {
                        continue; // a .zip we cannot read: skip, do not break the list
                    }
                    // Null means no .mca under a "<world>/region/" path at an accepted depth.
                    if (prefix == null) continue;
                    long t = fromName != null ? fromName : Files.getLastModifiedTime(p).toMillis();
                    out.add(new Entry(name, p, true, prefix, t, fromName != null));
                }
            }
        }
        // Only the time is reversed; equal times fall back to ascending name, so two entries both
        // dated 2026-11-02 00:00 keep a stable order.
        out.sort(Comparator.comparingLong(Entry::time).reversed().thenComparing(Entry::name));
        return out;
    }

    /** A plain name: not empty, not starting with a dot, no slash, backslash or "..",
     *  at most 128 characters. */
    public static boolean safeName(String name) {
        // Rejecting "/", "\\" and ".." keeps the name a single path component.
        return !name.isEmpty() && !name.startsWith(".") && !name.contains("/")
                && !name.contains("\\") && !name.contains("..") && name.length() <= 128;
    }

    /**
     * Finds where the world's region folder sits inside a .zip: as "&lt;world&gt;/region/..."
     * or "&lt;something&gt;/&lt;world&gt;/region/...". The shortest prefix wins. Null when
     * the .zip has no such .mca.
     */
    static String zipPrefix(Path zip, String world) throws IOException {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            String best = null;
            Enumeration<? extends ZipEntry> en = z.entries();
            while (en.hasMoreElements()) {
                // Backslashes are turned into slashes so archives built on Windows match too.
                String n = en.nextElement().getName().replace('\\', '/');
                // The first occurrence is taken. With world "world" and entry
                // "backup/world/region/r.0.0.mca", i=7, the prefix is "backup/world/" and before
                // is "backup/".
                int i = n.indexOf(world + "/region/");
                if (i < 0 || !n.endsWith(".mca")) continue;
                String prefix = n.substring(0, i + world.length() + 1);
                // The part before the world folder must be nothing or one folder: reject ".." tricks
                String before = n.substring(0, i);
                // More than one slash means two or more folder levels, so
                // "a/b/world/region/r.0.0.mca" is skipped.
                if (before.contains("..") || before.chars().filter(c -> c == '/').count() > 1) continue;
                // Before must be empty or end at a folder boundary, so for world "world" an entry
                // "myworld/region/..." (before "my") is not taken.
                if (before.isEmpty() || before.endsWith("/"))
                    if (best == null || prefix.length() < best.length()) best = prefix;
            }
            // The shortest prefix wins, so "world/" beats "backup/world/" when both exist.
            return best;
        }
    }

    /** Reads a date from the folder/file name, null when it has none. */
    public static Long dateFromName(String name, ZoneId zone) {
        Matcher m = DATE.matcher(name);
        if (!m.find()) return null;
        try {
            // Missing time parts default to zero, so a date alone means midnight.
            int h = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
            int mi = m.group(5) == null ? 0 : Integer.parseInt(m.group(5));
            int s = m.group(6) == null ? 0 : Integer.parseInt(m.group(6));
            // Impossible values such as month 13 or February 30 throw DateTimeException and give
            // null.
            LocalDateTime t = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), h, mi, s);
            // Times in a daylight-saving gap are shifted forward by the usual ZonedDateTime rules.
            return t.atZone(zone).toInstant().toEpochMilli();
        } catch (DateTimeException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * Turns "2026-11-02" or "2026-11-02 14:30" into a moment (in the given zone).
     */
    public static long parseDate(String text, ZoneId zone) {
        // Replacing 'T' lets "2026-11-02T14:30" parse like the spaced form.
        String t = text.trim().replace('T', ' ');
        try {
            // A date alone means the start of that day in the zone.
            if (t.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
                String[] p = t.split("-");
                return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]))
                        .atStartOfDay(zone).toInstant().toEpochMilli();
            }
            // The whole text must match; seconds are optional and default to 0.
            Matcher m = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2}) +(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?")
                    .matcher(t);
            if (m.matches()) {
                LocalDateTime d = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
                        m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
                return d.atZone(zone).toInstant().toEpochMilli();
            }
        } catch (DateTimeException | NumberFormatException ignored) {
        }
        // Reached for text matching neither form and for impossible dates such as 2026-02-30.
        throw new IllegalArgumentException(
                "'" + text + "' is not a date: write it like 2026-11-02 or 2026-11-02 14:30");
    }

    /** The newest rollback OLDER than t (go back), or null. The list is newest first. */
    public static Entry before(List<Entry> list, long t) {
        // The list is newest first, so the first entry older than t is the newest such one. With
        // times 30, 20, 10 and t=20 it returns 10; an equal time does not count.
        for (Entry e : list) {
            if (e.time() < t) return e;
        }
        return null;
    }

    /** The oldest rollback NEWER than t (go forward), or null. */
    public static Entry after(List<Entry> list, long t) {
        // Walks from the end, oldest first, so the first newer entry is the oldest one. With times
        // 30, 20, 10 and t=20 it returns 30.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).time() > t) return list.get(i);
        }
        return null;
    }

    // ========== opening a rollback: one interface, two readers (folder or zip) ==========

    /** Reads chunks from a rollback. Close at end. */
    public interface Chunks extends Closeable {

        RegionFile.Chunk chunk(int cx, int cz) throws IOException;
    }

    /** Opens a rollback for reading. {@code world} is the live world folder name. */
    public static Chunks open(Entry e, String world) throws IOException {
        // A folder rollback is read from <path>/<world>/region, a zip one from prefix + "region/".
        // The ZipFile opened here belongs to ZipChunks and is closed by its close().
        if (!e.zip()) return new FolderChunks(e.path().resolve(world).resolve("region"));
        return new ZipChunks(new ZipFile(e.path().toFile()), e.zipPrefix() + "region/");
    }

    /** Reads a rollback folder; region files stay open until close, a missing one is remembered as null. */
    private static final class FolderChunks implements Chunks {
        private final Path dir;
        /**
         * Region key to open bytes; a null value records that the region file is absent, so the
         * disk is not checked again.
         */
        private final Map<Long, RegionFile.Bytes> open = new HashMap<>();

        FolderChunks(Path dir) {
            this.dir = dir;
        }

        @Override
        public RegionFile.Chunk chunk(int cx, int cz) throws IOException {
            // A region spans 32 chunks, so the shift by 5 floors to a region coordinate: cx=40
            // gives 1 and cx=-1 gives -1. Region x fills the high 32 bits and region z the low
            // ones, masked so a negative z cannot spill into the high half.
            long key = ((long) (cx >> 5) << 32) ^ ((cz >> 5) & 0xFFFFFFFFL);
            RegionFile.Bytes b = open.get(key);
            // containsKey tells a cached absent region apart from one not looked up yet.
            if (b == null && !open.containsKey(key)) {
                Path f = dir.resolve("r." + (cx >> 5) + "." + (cz >> 5) + ".mca");
                b = Files.isRegularFile(f) ? file(f) : null;
                open.put(key, b);
            }
            if (b == null) return RegionFile.Chunk.missing();
            // The loader gets the chunk coordinates and size limit from RegionFile and reads the
            // chunk's .mcc sidecar beside the region files.
            return RegionFile.chunk(b, (x, z, max) -> {
                Path f = dir.resolve("c." + x + "." + z + ".mcc");
                if (!Files.isRegularFile(f)) return null; // no sidecar file for this chunk
                try (InputStream in = Files.newInputStream(f)) {
                    return RegionFile.readAll(in, max, "the .mcc file");
                }
            }, cx, cz);
        }

        @Override
        public void close() throws IOException {
            // Absent regions are null in the map; clearing it means a second close closes nothing
            // twice.
            for (RegionFile.Bytes b : open.values())
                if (b != null) b.close();
            open.clear();
        }

        private static RegionFile.Bytes file(Path f) throws IOException {
            // The file stays open until close() is called on the returned Bytes.
            RandomAccessFile raf = new RandomAccessFile(f.toFile(), "r");
            return new RegionFile.Bytes() {
                @Override public long length() throws IOException { return raf.length(); }
                @Override public void read(long pos, byte[] into, int len) throws IOException {
                    // readFully throws EOFException when fewer than len bytes remain after pos.
                    raf.seek(pos);
                    raf.readFully(into, 0, len);
                }
                @Override public void close() throws IOException { raf.close(); }
            };
        }
    }

    /** Reads a rollback .zip, keeping one region in memory at a time. */
    private static final class ZipChunks implements Chunks {
        private final ZipFile zip;
        private final String dir; // "<path>/region/"
        private final Map<Long, RegionFile.Bytes> open = new HashMap<>();

        ZipChunks(ZipFile zip, String dir) {
            this.zip = zip;
            this.dir = dir;
        }

        /** One entry of the zip, whole in memory, up to max bytes; null when it is absent. */
        private byte[] entry(String name, long max) throws IOException {
            ZipEntry e = zip.getEntry(dir + name);
            // An archive built on Windows names it with backslashes, as zipPrefix allows.
            if (e == null) e = zip.getEntry((dir + name).replace('/', '\\'));
            if (e == null) return null;
            try (InputStream in = zip.getInputStream(e)) {
                return RegionFile.readAll(in, max, dir + name);
            }
        }

        @Override
        public RegionFile.Chunk chunk(int cx, int cz) throws IOException {
            long key = ((long) (cx >> 5) << 32) ^ ((cz >> 5) & 0xFFFFFFFFL);
            RegionFile.Bytes b = open.get(key);
            // The cache is emptied first, so at most one region is held. Alternating between
            // chunks of two regions reloads a whole region entry on every switch.
            if (b == null && !open.containsKey(key)) {
                // Keep only this region in memory and forget the rest.
                open.clear();
                // A region entry is read whole, up to 64 MiB.
                byte[] data = entry("r." + (cx >> 5) + "." + (cz >> 5) + ".mca", RegionFile.MAX_REGION);
                b = data == null ? null : RegionFile.of(data);
                open.put(key, b);
            }
            if (b == null) return RegionFile.Chunk.missing();
            // Sidecar .mcc files are looked up in the same region folder of the zip, limited by
            // the max RegionFile passes.
            return RegionFile.chunk(b, (x, z, max) -> entry("c." + x + "." + z + ".mcc", max), cx, cz);
        }

        @Override
        public void close() throws IOException {
            // The cached arrays are dropped before the zip is closed; only the zip holds an open
            // file.
            open.clear();
            zip.close();
        }
    }
}
