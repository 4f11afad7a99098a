/*
 * Manages at most one temporary world, cloned from a source world with a different seed and an
 * optional single biome, for one regen at a time. acquire either reuses the loaded world when its
 * source/seed/biome key matches or replaces it, then marks the caller as busy. release clears that
 * mark and schedules an unload; a later acquire cancels the pending unload. Each world folder is
 * marked before loading. This lets cleanLeftovers remove any copy that drop, shutdown or
 * deleteLater could not delete. The temp, key, busyWho and unload fields are all read and written
 * by these methods and the scheduled unload task.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.snapshot.TempWorlds;

import java.io.IOException;
import java.util.logging.Level;

import net.kyori.adventure.util.TriState;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.scheduler.BukkitTask;

/**
 * Temporary world for /wc regen: created with the settings of the real one but another seed, so the
 * generator makes fresh terrain. After a regen it is kept for regenKeepSeconds and reused when the next
 * regen asks for the same source world, seed and biome.
 * The real world is not touched here.
 */
public final class Regen {
    private final Worldcraft plugin;
    private World temp;          // live temporary world (only the last one)
    private String key;          // (source world + seed + biome) it was created with, for reuse
    private String busyWho;      // who is running a regen (null if free)
    private BukkitTask unload;   // delayed unloading when it is released
    /**
     * Only grows, so names within one run never repeat; create still checks the disk for names
     * left by earlier runs.
     */
    private int counter;

    /**
     * Its message is written to be shown to the player who asked.
     */
    public static final class Problem extends Exception {
        public Problem(String message) { super(message); }
    }

    public Regen(Worldcraft plugin) { this.plugin = plugin; }

    /** Who is running a regen right now (null if no one). */
    public String busy() { return busyWho; }

    /** How long creating the last temporary world took (ms), -1 if none was created yet. */
    private long lastCreateMs = -1;
    public long lastCreateMs() { return lastCreateMs; }

    /**
     * Deletes the temporary copies left in the server folder (world container directory): only the ones carrying our marker,
     * which belong to no loaded world. It runs async so deleting the files does not hang the main thread.
     */
    public void cleanLeftovers() {
        // The world names are collected on the calling thread before the task is handed to the io
        // executor, so the async task never reads the server's world list.
        java.nio.file.Path container = org.bukkit.Bukkit.getWorldContainer().toPath();
        java.util.Set<String> loaded = new java.util.HashSet<>();
        for (World w : org.bukkit.Bukkit.getWorlds()) loaded.add(w.getName());
        plugin.io().execute(() -> {
            try {
                for (java.nio.file.Path p : TempWorlds.leftovers(container, loaded)) {
                    if (TempWorlds.delete(p)) {
                        plugin.getLogger().info("Deleted the temporary world " + p.getFileName() + " left by a regen");
                    }
                }
            } catch (java.io.IOException e) {
                plugin.getLogger().warning("Could not delete an old temporary world: " + e.getMessage());
            }
        });
    }

    /**
     * Obtains the temporary world for this source+seed+biome: reuses it if it already exists (cheap) or
     * creates it (slow, seconds). Fails if another regen is running.
     */
    public World acquire(World source, long seed, org.bukkit.block.Biome biome, String who) throws Problem {
        // Checked before anything else, so a refused call does not cancel the other regen's
        // pending unload or drop its world.
        if (busyWho != null) throw new Problem("another regen is running (" + busyWho + ")");
        // A null biome leaves the last part empty: a world with seed 42 and no biome gets the key
        // uid/42/.
        String k = source.getUID() + "/" + seed + "/" + (biome == null ? "" : biome.getKey());
        if (unload != null) { unload.cancel(); unload = null; } // used again: cancel the pending unloading
        // Only one temporary world exists at a time, so a different key always unloads the
        // previous one before creating.
        if (temp != null && !k.equals(key)) drop();             // another source/seed → the previous one makes room
        if (temp == null) {
            temp = create(source, seed, biome);                  // creating it takes seconds
            key = k;
        }
        // Set last, so a failed create leaves the regen free.
        busyWho = who;
        return temp;
    }

    /** The regen is done. The world is kept `regenKeepSeconds` for reuse, then unloaded if no one took it again. */
    public void release() {
        busyWho = null;
        if (temp == null) return;
        int keep = plugin.config().restore().regenKeepSeconds();
        if (keep <= 0) { drop(); return; }
        // Waits keep seconds in ticks: 30 seconds gives 600 ticks. The task drops the world only
        // if no regen took it in the meantime.
        unload = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            unload = null;
            if (busyWho == null) drop();
        }, keep * 20L);
    }

    /** Unloads and deletes on disable / reload (file errors → it is deleted at the next start, see cleanLeftovers). */
    public void shutdown() {
        // Unlike drop, this deletes on the calling thread instead of through the io executor.
        if (unload != null) unload.cancel();
        unload = null;
        busyWho = null;
        if (temp == null) return;
        // The fields are cleared before unloading, so a failure below still leaves no world to
        // reuse.
        World w = temp;
        temp = null;
        key = null;
        java.nio.file.Path dir = w.getWorldFolder().toPath();
        try { // unload without saving, then delete the folder right away
            org.bukkit.Bukkit.unloadWorld(w, false);
            TempWorlds.delete(dir);
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("Could not delete the temporary world " + dir.getFileName()
                    + " (it is deleted at the next start): " + e);
        }
    }

    /**
     * Creates the temporary world: the settings of the real one as a template, but with another seed
     * and, if given, a single biome (see {@link SingleBiome}).
     * It runs on the main thread and blocks it while the world loads.
     */
    private World create(World source, long seed, org.bukkit.block.Biome biome) throws Problem {
        java.nio.file.Path container = Bukkit.getWorldContainer().toPath();
        String name;
        // With counter at 0 the first try is worldcraft_regen_1. The loop skips names used by a
        // folder or a loaded world, for example ones left by an earlier run.
        do { name = "worldcraft_regen_" + (++counter); } // a name with no folder in the container and no loaded world
        while (java.nio.file.Files.exists(container.resolve(name)) || Bukkit.getWorld(name) != null);
        try {
            // marker BEFORE loading it: the leftover gets deleted if the creation fails or the server goes down
            TempWorlds.mark(container.resolve(name), source.getName());
        } catch (IOException e) {
            throw new Problem("could not write in the server folder (" + e.getMessage() + ")");
        }
        WorldCreator wc = new WorldCreator(name)
                .copy(source)                       // environment, generator, type: the same as that of real one
                .seed(seed)
                // do NOT keep the spawn chunks loaded: chunks are generated only when they are read
                .keepSpawnLoaded(TriState.FALSE);
        if (biome != null) wc.biomeProvider(new SingleBiome(biome));
        // measure the creation time for the log
        long t0 = System.nanoTime();
        World w;
        try {
            w = Bukkit.createWorld(wc);             // HERE it stops the server for a few seconds. Also when it fails.
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Could not create the temporary world " + name, e);
            w = null;
        }
        lastCreateMs = (System.nanoTime() - t0) / 1_000_000;
        // The folder may already exist from the failed load; deleteLater removes it, and the
        // marker covers the case where it cannot.
        if (w == null) { deleteLater(container.resolve(name)); throw new Problem("the server did not create the temporary world (see the log)"); }
        w.setAutoSave(false);                       // never saved
        quiet(w);                                   // gamerules: nothing moves
        plugin.getLogger().info("Temporary world " + name + " for /wc regen of " + source.getName()
                + " made in " + lastCreateMs + " ms");
        return w;
    }

    /**
     * Turns off mob spawning, day and weather cycles, random ticks and fire spread, so the world's
     * terrain stays as the generator made it.
     */
    private static void quiet(World w) {
        try {
            w.setGameRule(org.bukkit.GameRule.DO_MOB_SPAWNING, false);
            w.setGameRule(org.bukkit.GameRule.DO_DAYLIGHT_CYCLE, false);
            w.setGameRule(org.bukkit.GameRule.DO_WEATHER_CYCLE, false);
            w.setGameRule(org.bukkit.GameRule.RANDOM_TICK_SPEED, 0);
            w.setGameRule(org.bukkit.GameRule.DO_FIRE_TICK, false);
        } catch (RuntimeException ignored) { /* if it fails, the world just stays less quiet */ }
    }

    /** Unloads and deletes the temporary world now, if no one is running a regen. */
    public void discard() {
        // Does nothing while a regen is running; the world is then left to release.
        if (busyWho != null) return;
        if (unload != null) { unload.cancel(); }
        unload = null;
        drop();
    }

    /** Unloads without saving (no longer is needed) and deletes its folder. */
    private void drop() {
        if (temp == null) return;
        // The fields are cleared first, so even if unloading fails the world is never handed out
        // again.
        World w = temp;
        temp = null;
        key = null;
        java.nio.file.Path dir = w.getWorldFolder().toPath();
        if (!Bukkit.unloadWorld(w, false)) {
            plugin.getLogger().warning("Could not unload the temporary world " + w.getName()
                    + ": it is deleted at the next start");
            return; // the marker remains, so cleanLeftovers deletes it at the next start
        }
        deleteLater(dir);
    }

    /** Deletes the folder async, retrying a few times; if it still fails, the marker lets it be deleted at the next start. */
    private void deleteLater(java.nio.file.Path dir) { deleteLater(dir, 1); }

    private void deleteLater(java.nio.file.Path dir, int attempt) {
        // Runs on the io executor. A retry is scheduled on the main thread and submits itself to
        // the executor again.
        plugin.io().execute(() -> {
            try {
                TempWorlds.delete(dir);
            } catch (IOException e) {
                // Up to four attempts, waiting 40, 80 and 120 ticks after attempts 1, 2 and 3. No
                // retry is scheduled once the plugin is disabled.
                if (attempt < 4 && plugin.isEnabled()) {
                    Bukkit.getScheduler().runTaskLater(plugin, () -> deleteLater(dir, attempt + 1), 20L * 2L * attempt);
                } else {
                    plugin.getLogger().warning("Could not delete the temporary world " + dir.getFileName()
                            + " (it is deleted at the next start): " + e.getMessage());
                }
            }
        });
    }

    /** Biome provider that returns the same biome everywhere. */
    private static final class SingleBiome extends org.bukkit.generator.BiomeProvider {
        private final org.bukkit.block.Biome biome;
        SingleBiome(org.bukkit.block.Biome biome) { this.biome = biome; }
        /**
         * Ignores the coordinates, so every position of the world gets the one biome.
         */
        @Override public org.bukkit.block.Biome getBiome(org.bukkit.generator.WorldInfo info, int x, int y, int z) { return biome; }
        /**
         * A list with just that one biome, matching what getBiome can return.
         */
        @Override public java.util.List<org.bukkit.block.Biome> getBiomes(org.bukkit.generator.WorldInfo info) { return java.util.List.of(biome); }
    }
}
