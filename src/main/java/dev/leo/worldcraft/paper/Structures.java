/*
 * Builds a catalogue of structure keys in the form "namespace:path" and turns a chosen structure
 * into an edit clipboard. scan runs on the plugin's io executor and feeds candidate paths from the
 * server jar, world datapacks (folders and zips) and each world's generated tree through add or
 * put into a shared set. That set is read by all() on the caller's thread, so it must tolerate
 * concurrent writes. load asks the game's structure manager for the template, converts one
 * palette's block states into Templates.Block records using PaperBlocks ids, and stores the result
 * in the sender's edit session.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.structure.Templates;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.loot.Lootable;
import org.bukkit.structure.Palette;
import org.bukkit.structure.Structure;
import org.bukkit.util.BlockVector;

/**
 * The catalogue of structures behind /wc structure. Names are collected from what is on disk:
 * the server jar's {@code data/<ns>/structure/} resources, every pack in each world's
 * {@code datapacks} folder (loose directories and zips) and each world's {@code generated}
 * tree. {@link #all()} adds whatever the game's own structure registry already holds.
 *
 * <p>{@code load} reads templates through the engine's {@code StructureManager.loadStructure}
 * and turns the chosen palette into the sender's clipboard, loot tables included.
 */
public final class Structures {

    /**
     * Tile tag for lootable blocks in the clipboard: this byte followed by the loot table key
     * as UTF-8.
     */
    public static final byte LOOT = 0x4C;

    /**
     * Supplies the io executor, logger, messages and edit sessions used below.
     */
    private final Worldcraft plugin;
    /**
     * Written by the background scan and copied by all() at the same time, so a concurrent sorted
     * set is used; duplicate keys collapse.
     */
    private final Set<String> names = new ConcurrentSkipListSet<>();

    public Structures(final Worldcraft plugin) {
        this.plugin = plugin;
    }

    /** Scan the server jar's resources and every world's datapack folders off-thread. */
    public void scan() {
        // World folders are gathered before the task is queued, so the background task only
        // handles File paths.
        final List<File> worlds = new ArrayList<>();
        for (final var w : Bukkit.getWorlds()) {
            worlds.add(w.getWorldFolder());
        }
        // The server implementation's class loader is what can see the vanilla data resources.
        final ClassLoader cl = Bukkit.getServer().getClass().getClassLoader();
        plugin.io().execute(() -> {
            try {
                // A known vanilla template locates the server jar; all its entries are listed.
                final var u = cl.getResource("data/minecraft/structure/igloo/top.nbt");
                // If the resource is absent or is not served from a jar, the jar listing is
                // skipped silently and only datapacks and generated folders are scanned.
                if (u != null
                        && u.openConnection()
                                instanceof
                                final JarURLConnection jc) {
                    try (final var jar = new JarFile(new File(jc.getJarFileURL().toURI()))) {
                        final var en = jar.entries();
                        while (en.hasMoreElements()) {
                            // Every jar entry is offered to add, which discards anything that is
                            // not a structure template.
                            add(en.nextElement().getName());
                        }
                    }
                }
                // Datapacks: every pack's data/<ns>/structure/ tree (loose dirs and zips).
                for (final File worldDir : worlds) {
                    scanWorld(worldDir.toPath());
                }
            } catch (final Exception e) {
                plugin.getLogger()
                        .log(
                                Level.WARNING,
                                "Could not list the game's structures (/wc structure list);"
                                        + " loading by name still works",
                                e);
            }
        });
    }

    private void scanWorld(final Path world) throws IOException {
        final Path packs = world.resolve("datapacks");
        if (Files.isDirectory(packs)) {
            try (final var s = Files.list(packs)) {
                for (final Path p :
                                        s.toList()) {
                    if (Files.isDirectory(p)) {
                        // Passing the pack folder as both root and start makes relative paths
                        // begin at data/, the same shape add expects from jar and zip entries.
                        walk(p, p);
                    } else if (p.toString().endsWith(".zip")) {
                        try (final var z = new ZipFile(p.toFile())) {
                            final var en = z.entries();
                            while (en.hasMoreElements()) {
                                add(en.nextElement().getName());
                            }
                        }
                    }
                }
            }
        }
        // Saved templates live under generated/<ns>/structure/<name>.nbt.
        final Path gen = world.resolve("generated");
        if (Files.isDirectory(gen)) {
            // Walk depth is capped at 8 levels below generated.
            try (final var s = Files.walk(gen, 8)) {
                for (final Path p :
                                        s.filter(f -> f.toString().endsWith(".nbt"))
                                .toList()) {
                    final Path rel = gen.relativize(p);
                    // Example: generated/minecraft/structure/house/a.nbt relativizes to
                    // minecraft/structure/house/a.nbt, which has 4 names with "structure" second,
                    // so the key is "minecraft:house/a".
                    if (rel.getNameCount() >= 3 && rel.getName(1).toString().equals("structure")) {
                        final String path =
                                rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
                        put(rel.getName(0) + ":" + path.substring(0, path.length() - 4));
                    }
                }
            }
        }
    }

    /** Walk a loose pack's file tree (data/<ns>/structure/...) for .nbt files. */
    private void walk(final Path root, final Path pack) throws IOException {
        // Walk depth is capped at 12 levels inside the pack.
        try (final var s = Files.walk(pack, 12)) {
            for (final Path p :
                                s.filter(f -> f.toString().endsWith(".nbt")).toList()) {
                add(root.relativize(p).toString().replace('\\', '/'));
            }
        }
    }

    private void add(final String entry) {
        if (!entry.startsWith("data/") || !entry.endsWith(".nbt")) {
            return;
        }
        // A limit of 4 keeps nested folders whole in parts[3]. For example,
        // "data/minecraft/structure/igloo/top.nbt" splits into data, minecraft, structure and
        // "igloo/top.nbt", giving "minecraft:igloo/top".
        final String[] parts = entry.split("/", 4);
        if (parts.length < 4 || !parts[2].equals("structure")) {
            return;
        }
        // The 4 characters removed are the ".nbt" suffix checked above.
        put(parts[1] + ":" + parts[3].substring(0, parts[3].length() - 4));
    }

    private void put(final String key) {
        // Only keys that Templates.key accepts enter the catalogue, the same test load applies to
        // user input.
        if (Templates.key(key) != null) {
            names.add(key);
        }
    }

    /** The full catalogue: disk scan plus whatever the game's own registry already holds. */
    public Set<String> all() {
        // Copying into a TreeSet gives callers a sorted snapshot rather than the live concurrent
        // set.
        final Set<String> out = new TreeSet<>(names);
        for (final var k : Bukkit.getStructureManager().getStructures().keySet()) {
            out.add(k.toString());
        }
        return out;
    }

    /** Load {@code name} into the sender's clipboard from palette {@code palette}. */
    public void load(final CommandSender s, final String name, final int palette) {
        final var msg = plugin.messages();
        // A null result means the name was rejected before any lookup is attempted.
        final String key = Templates.key(name);
        if (key == null) {
            s.sendMessage(msg.get("structure-bad-name", "name", name));
            return;
        }
        // A failed or empty load is treated as an unknown structure.
        Structure st;
        try {
            // The false flag asks the manager not to register the loaded structure in its
            // registry.
            st =
                    Bukkit.getStructureManager()
                            .loadStructure(NamespacedKey.fromString(key), false);
        } catch (final RuntimeException e) {
            // Runtime exceptions from the key parse or the load are reported the same way as a
            // missing structure.
            st = null;
        }
        if (st == null) {
            s.sendMessage(
                    msg.get(
                            "structure-unknown",
                            "name",
                            key.replace("minecraft:", ""),
                            "hint",
                            Templates.hint(name, all())));
            return;
        }
        final List<Palette> palettes = st.getPalettes();
        if (palettes.isEmpty()) {
            s.sendMessage(msg.get("structure-empty", "name", key.replace("minecraft:", "")));
            return;
        }
        // Valid indexes run from 0 to size minus 1. With 3 palettes, 0 to 2 load and anything else
        // reports the count 3.
        if (palette < 0 || palette >= palettes.size()) {
            s.sendMessage(msg.get("structure-palette", "count", String.valueOf(palettes.size())));
            return;
        }
        final BlockVector size = st.getSize();
        final int w = size.getBlockX();
        final int h = size.getBlockY();
        final int d = size.getBlockZ();
        final PaperBlocks blocks = plugin.edits().blocks();
        // Jigsaw and data-mode structure blocks are singled out for the clipboard conversion.
        final int jigsaw = blocks.id(Material.JIGSAW.createBlockData());
        final int marker = blocks.id(Bukkit.createBlockData("minecraft:structure_block[mode=data]"));
        final List<Templates.Block> list = new ArrayList<>();
        int loot = 0;
        for (final BlockState bs : palettes.get(palette).getBlocks()) {
            byte[] tile = null;
            if (bs instanceof final Lootable l && l.getLootTable() != null) {
                // Keep the loot table key with the block so the copy carries its loot.
                final byte[] k = l.getLootTable().getKey().toString().getBytes(
                        StandardCharsets.UTF_8);
                // The tag is one byte longer than the key. A 10-byte key gives an 11-byte array
                // with LOOT at index 0.
                tile = new byte[k.length + 1];
                tile[0] = LOOT;
                System.arraycopy(k, 0, tile, 1, k.length);
                // Counts blocks that carried a loot table, reported after loading.
                loot++;
            }
            // Coordinates are taken as the palette reports them, paired with this plugin's block
            // id and the optional loot tag.
            list.add(new Templates.Block(
                    bs.getX(), bs.getY(), bs.getZ(), blocks.id(bs.getBlockData()), tile));
        }
        final var clip = Templates.toClipboard(
                w, h, d, list, id -> id == marker
                        || blocks.table().material(id).equals(blocks.table().material(jigsaw)), blocks.air());
        // Non-player senders, such as the console, fall back to the first world in Bukkit's list.
        final String worldName = s instanceof final Player p
                ? p.getWorld().getName()
                : Bukkit.getWorlds().get(0).getName();
        plugin.edits().session(Edits.owner(s)).clipboard(clip, worldName);
        s.sendMessage(msg.get(
                "structure-loaded",
                "name",
                key.replace("minecraft:", ""),
                "size",
                w + "×" + h + "×" + d,
                "blocks",
                Edits.fmt(list.size()),
                "palette",
                palettes.size() > 1 ? " (palette " + palette + " of " + palettes.size() + ")" : ""));
        if (loot > 0) {
            s.sendMessage(msg.get("structure-loot", "count", String.valueOf(loot)));
        }
        // Entities are only counted for the message; the clipboard built above holds blocks only.
        if (st.getEntityCount() > 0) {
            s.sendMessage(msg.get("structure-entities", "count", String.valueOf(st.getEntityCount())));
        }
    }
}
