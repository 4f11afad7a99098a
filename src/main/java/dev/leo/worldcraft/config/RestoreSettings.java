/*
 * Reads config.yml's regen and snapshots sections. It warns about unknown keys in either section
 * and checks that the snapshot folder is a valid path. A folder that does not exist is only warned
 * about and kept, while a path that cannot be formed turns backups off. The chunk and time numbers
 * are read through Settings.Reader with fixed bounds.
 */
package dev.leo.worldcraft.config;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Settings from config.yml's {@code regen} and {@code snapshots} sections.
 *
 * @param snapshotsFolder   where backups are kept, relative to the server
 *                          folder. Empty turns backups off.
 */
public record RestoreSettings(
        int regenMaxChunks,
        int regenKeepSeconds,
        String snapshotsFolder,
        int snapshotsMaxChunks) {

    public static final RestoreSettings DEFAULTS = new RestoreSettings(256, 60, "", 1024);

    static final List<String> REGEN_KEYS = List.of("max_chunks", "keep_seconds");
    static final List<String> SNAPSHOT_KEYS = List.of("folder", "max_chunks");
    private static final String FILE = "config.yml";

    /** The backups' absolute folder, or null when backups are off. */
    public java.nio.file.Path folder(java.nio.file.Path serverFolder) {
        // Example: with "backups/../snaps" the result is the server folder's "snaps" subfolder,
        // since normalize removes the ".." step.
        return snapshotsFolder.isEmpty() ? null : serverFolder.resolve(snapshotsFolder).normalize();
    }

    public static RestoreSettings load(ConfigurationSection config, java.nio.file.Path serverFolder, Issues issues) {
        // A broken config.yml with no previous configuration reaches here as null.
        if (config == null) {
            return DEFAULTS;
        }
        // Only the names of keys are checked here; their values are read below.
        for (String sec : List.of("regen", "snapshots")) {
            ConfigurationSection c = config.getConfigurationSection(sec);
            if (c == null) {
                continue;
            }
            List<String> keys = sec.equals("regen") ? REGEN_KEYS : SNAPSHOT_KEYS;
            for (String k : c.getKeys(false)) {
                if (!keys.contains(k)) {
                    issues.warn(FILE, sec + "." + k, "unknown setting" + Issues.hint(k, keys));
                }
            }
        }
        RestoreSettings d = DEFAULTS;
        Settings.Reader r = new Settings.Reader(config, FILE, issues);
        // A value that is not text, such as a number, is taken as its string form.
        String folder = String.valueOf(config.get("snapshots.folder", "")).trim();
        if (!folder.isEmpty()) {
            try {
                // The path is only checked for validity and existence.
                java.nio.file.Path p = serverFolder.resolve(folder).normalize();
                // A missing folder is kept, because the setting stores the configured text and the
                // folder may appear later.
                if (!java.nio.file.Files.isDirectory(p)) {
                    issues.warn(FILE, "snapshots.folder", "the folder '" + p + "' does not exist (yet): no backups to list");
                }
            } catch (java.nio.file.InvalidPathException e) {
                issues.error(FILE, "snapshots.folder", "'" + folder + "' is not a folder: backups are off");
                folder = "";
            }
        }
        // Only the folder is validated above; the three numbers go through the Reader with their
        // own bounds.
        return new RestoreSettings(
                r.integer("regen.max_chunks", d.regenMaxChunks, 1, 4096),
                r.integer("regen.keep_seconds", d.regenKeepSeconds, 0, 600),
                folder,
                r.integer("snapshots.max_chunks", d.snapshotsMaxChunks, 1, 16384));
    }
}
