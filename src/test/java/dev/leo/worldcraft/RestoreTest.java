/*
 * Regenerate and restore: regen through a temporary world, the snapshot list and choice, and restore.
 * The snapshots are made here: the world saved to its region files and copied into the
 * snapshots folder, once as a folder and once as a zip.
 */
package dev.leo.worldcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Checks chunk regeneration and snapshot restores, and builds the snapshots itself from the
 * world's saved region files. configure points the snapshots folder into the temp folder and caps
 * regen and restore at one chunk each. snapshot saves the world and copies world/region, either as
 * a folder or as a zip. backups uses both to leave an older folder snapshot of glass and desert
 * and a newer zip of stone. It then clears the selection to air and plains, so each restore shows
 * which snapshot it read.
 */
class RestoreTest extends PluginTest {

    private static final String GRASS = "minecraft:grass_block[snowy=false]";


    /** Snapshots and regen on, both limited to one chunk. */
    private void configure() throws IOException {
        Files.createDirectories(folder.resolve("snaps"));
        // The path goes inside single quotes so that YAML keeps it as one string.
        Files.writeString(folder.resolve("plugins/Worldcraft/config.yml"), "snapshots:\n  folder: '"
                + folder.resolve("snaps") + "'\n  max_chunks: 1\nregen:\n  max_chunks: 1\n");
        run("/wc reload");
    }

    /** Saves the world and copies its region files into the snapshots folder under the name. */
    private void snapshot(String name) throws IOException {
        // Saving first makes the region files hold the blocks set so far.
        host.save();
        List<Path> files;
        try (var list = Files.list(folder.resolve("world/region"))) {
            files = list.toList();
        }
        Path snaps = folder.resolve("snaps");
        // A name without .zip becomes a folder with the world/region layout.
        if (!name.endsWith(".zip")) {
            Files.createDirectories(snaps.resolve(name + "/world/region"));
            for (Path f : files) Files.copy(f, snaps.resolve(name + "/world/region/" + f.getFileName()));
            return;
        }
        try (OutputStream out = Files.newOutputStream(snaps.resolve(name)); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path f : files) {
                // Written with backslashes, as an archive made on Windows.
                zip.putNextEntry(new ZipEntry("world\\region\\" + f.getFileName()));
                Files.copy(f, zip);
            }
        }
    }

    /** A glass and desert snapshot of 2026-01-01, a stone one of 2026-02-01, then air in the selection. */
    private void backups() throws IOException {
        configure();
        run("/wc pos1 0 60 0", "/wc pos2 9 70 9", "/wc set glass", "/wc setbiome desert");
        snapshot("2026-01-01");
        run("/wc set stone");
        snapshot("2026-02-01.zip");
        // Air and plains differ from both snapshots.
        run("/wc set air", "/wc setbiome plains");
    }

    @Test
    void regen() throws IOException {
        configure();
        run("/wc pos1 0 60 0", "/wc pos2 9 70 9", "/wc set stone");
        assertTrue(run("/wc regen").contains("Regenerating 1 chunks of world with seed 1"));
        assertEquals(GRASS, block(5, 64, 5));
        assertEquals("minecraft:air", block(5, 66, 5));
        // The temporary world folder exists after regen and is gone after the wait.
        assertTrue(Files.exists(folder.resolve("worldcraft_regen_1")));
        run("wait 1300");
        assertFalse(Files.exists(folder.resolve("worldcraft_regen_1")));
        run("/wc set stone", "/wc regen random desert --preview");
        assertEquals("minecraft:stone", block(5, 66, 5));
        run("/wc confirm");
        assertEquals("minecraft:air", block(5, 66, 5));
        assertEquals("desert", biome(5, 64, 5));
        assertTrue(run("/wc regen a b c").contains("Usage: /wc regen"));
        assertTrue(run("/wc regen 42 plainz").contains("Unknown biome 'plainz' (did you mean 'plains'?)"));
        // x and z from 0 to 20 span chunks 0 (0–15) and 1 (16–31) on each axis, so 2 × 2 is 4,
        // above the cap of 1.
        assertTrue(run("/wc pos2 20 70 20", "/wc regen").contains("That is 4 chunks; regen takes at most 1"));
    }

    @Test
    void snapshotList() throws IOException {
        assertTrue(run("/wc snap list").contains("Snapshots are off: set snapshots.folder"));
        configure();
        assertTrue(run("/wc snap").contains("No snapshots of world in"));
        backups();
        String out = run("/wc snapshot list");
        // Listed newest first, with the zip keeping its extension in the name.
        assertTrue(out.contains("2 snapshots of world, page 1 of 1:\n 1. 2026-02-01.zip (2026-02-01 00:00)\n"
                + " 2. 2026-01-01 (2026-01-01 00:00)"), out);
        assertTrue(run("/wc snap list two").contains("'two' is not a page number"));
    }

    @Test
    void snapshotChoice() throws IOException {
        backups();
        assertTrue(run("/wc snap use latest").contains("Snapshot 2026-02-01.zip (2026-02-01 00:00) chosen"));
        // before and after choose by the time taken from the snapshot name.
        assertTrue(run("/wc snap before 2026-01-15").contains("Snapshot 2026-01-01 (2026-01-01 00:00) chosen"));
        assertTrue(run("/wc snap list").contains("2026-01-01 (2026-01-01 00:00), chosen"));
        assertTrue(run("/wc snap after 2026-01-15 12:00").contains("Snapshot 2026-02-01.zip"));
        // sel takes the list position, and 2 is the older snapshot.
        assertTrue(run("/wc snap sel 2").contains("Snapshot 2026-01-01 "));
        assertTrue(run("/wc snap sel 99").contains("There is no snapshot 99: pick 1 to 2"));
        assertTrue(run("/wc snap before yesterday").contains("'yesterday' is not a date"));
        assertTrue(run("/wc snap foo").contains("Unknown 'foo'"));
        assertTrue(run("/wc snap use").contains("Usage: /wc snapshot"));
    }

    @Test
    void restore() throws IOException {
        backups();
        assertTrue(run("/wc restore").contains("Using the newest snapshot: 2026-02-01.zip"));
        assertEquals("minecraft:stone", block(5, 66, 5));
        // --biomes brings back desert too, while the preview leaves stone until the confirm.
        run("/wc restore 2026-01-01 --biomes --preview");
        assertEquals("minecraft:stone", block(5, 66, 5));
        run("/wc confirm");
        assertEquals("minecraft:glass", block(5, 66, 5));
        assertEquals("desert", biome(5, 66, 5));
        Path region = folder.resolve("snaps/2026-01-01/world/region/r.0.0.mca");
        byte[] file = Files.readAllBytes(region);
        // The first byte of the GZip header of chunk 0 0, whose sector the table's first entry gives.
        file[((file[0] & 0xFF) << 16 | (file[1] & 0xFF) << 8 | file[2] & 0xFF) * 4096 + 5] = 0;
        Files.write(region, file);
        String out = run("/wc restore 2026-01-01");
        // The broken chunk is counted in the reply.
        assertTrue(out.contains("1 broken (the chunk is not valid GZip)"), out);
        run("/wc snap use 2026-01-01");
        // Moving the chosen folder away leaves the choice naming a snapshot that no longer exists.
        Files.move(folder.resolve("snaps/2026-01-01"), folder.resolve("gone"));
        assertTrue(run("/wc restore").contains("Snapshot 2026-01-01 of world is gone: choose another"));
        assertTrue(run("/wc restore a b").contains("Usage: /wc restore"));
        assertTrue(run("/wc pos2 20 70 20", "/wc restore").contains("That is 4 chunks; restore takes at most 1"));
    }
}
