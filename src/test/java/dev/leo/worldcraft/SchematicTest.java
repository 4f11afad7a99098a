/*
 * Schematic files and structure templates: list, load, save, delete, import, structure
 * list and load.
 */
package dev.leo.worldcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Pig;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Nbt;

class SchematicTest extends PluginTest {

    /** A 3×2×1 stone wall with a chest of torches, a sign and a pig, copied from 0 -60 0 and saved as "towers/gate". */
    private void saveGate() {
        // The pig stands at 1.5 -59 0.5, inside the box that the copy takes, so copy --entities
        // picks it up and the saved file reports 1 entity.
        host.world().spawn(new Location(host.world(), 1.5, -59, 0.5), Pig.class, null);
        // Corners 0 -60 0 and 2 -59 0 span x 0..2, y -60..-59 and z 0, which is 3×2×1 = 6 blocks.
        // The chest and sign are set after the stone fill, so they overwrite two of its cells.
        run("tp 0 -60 0", "/wc pos1 0 -60 0", "/wc pos2 2 -59 0", "/wc set stone", "setblock 0 -60 0 chest[facing=north]",
                "setblock 1 -60 0 oak_sign[rotation=4]");
        Container chest = (Container) host.world().getBlockAt(0, -60, 0).getState();
        ItemStack torches = new ItemStack(Material.TORCH);
        torches.setAmount(5);
        chest.getInventory().setContents(new ItemStack[] {torches});
        // A BlockState is a snapshot, so the new inventory only reaches the world block once
        // update writes it back. Without that step the chest would be saved empty.
        chest.update(true, false);
        Sign sign = (Sign) host.world().getBlockAt(1, -60, 0).getState();
        sign.getSide(Side.FRONT).line(0, Component.text("Gate"));
        // The sign text is written back the same way before the copy reads the world.
        sign.update(true, false);
        // Copy and save run in one call, and the message checks the 3×2×1 size and the 6-block
        // count traced above.
        assertTrue(run("/wc copy --entities", "/wc schem save towers/gate").contains("Saved towers/gate: 3×2×1, 6 blocks"));
    }

    @Test
    void saveAndLoadBack() throws Exception {
        // Save is refused while nothing has been copied yet.
        assertTrue(run("/wc schem save gate").contains("Your clipboard is empty"));
        saveGate();
        // Saving to a name that already exists is refused unless --overwrite is given, as on the
        // next line.
        assertTrue(run("/wc schem save towers/gate").contains("towers/gate already exists: add --overwrite"));
        assertTrue(run("/wc schem save towers/gate --overwrite").contains("Saved towers/gate"));
        // The selection still covers the gate, so this clears it in the world. The asserts after
        // the paste then show that the blocks came from the file.
        run("/wc set air");
        // Load replaces the clipboard with the file and reports its version along with the
        // block-entity and entity counts.
        String out = run("/wc schem load towers/gate");
        assertTrue(out.contains("Loaded towers/gate (version 3): 3×2×1, 6 blocks"), out);
        assertTrue(out.contains(" 2 containers, signs") && out.contains(" 1 entities"), out);
        run("/wc paste");
        // The paste adds the saved pig beside the one spawned in saveGate, which survived the air
        // fill.
        assertEquals(3, host.world().getChunkAt(0, 0).getEntities().length); // the player and two pigs
        // block() gives the full state string, so properties never set here, such as type and
        // waterlogged, appear with their defaults.
        assertEquals("minecraft:chest[facing=north,type=single,waterlogged=false]", block(0, -60, 0));
        assertEquals("minecraft:stone", block(2, -59, 0));
        Container chest = (Container) host.world().getBlockAt(0, -60, 0).getState();
        // The stack of 5 torches and the sign text show that block-entity data survives a save and
        // a load.
        assertEquals(5, chest.getInventory().getContents()[0].getAmount());
        assertEquals(Component.text("Gate"), ((Sign) host.world().getBlockAt(1, -60, 0).getState()).getSide(Side.FRONT).line(0));
        // The rotated clipboard is saved over the file and then loaded back, so the rotation must
        // be in the file itself.
        run("/wc rotate 180", "/wc schem save towers/gate --overwrite", "/wc schem load towers/gate", "/wc paste");
        // Sign rotation has sixteen steps, so a half turn takes 4 to 4 + 8 = 12. The sign at x 1
        // lands at x -1.
        assertEquals("minecraft:oak_sign[rotation=12,waterlogged=false]", block(-1, -60, 0));
        // Only the facing is under test, flipped from north to south, so the other chest
        // properties are not compared.
        assertTrue(block(0, -60, 0).startsWith("minecraft:chest[facing=south"), block(0, -60, 0));
        // A copy with a mixed-case name and an upper-case extension must still load by the bare
        // name Upper.
        Files.copy(folder.resolve("plugins/Worldcraft/schematics/towers/gate.schem"), folder.resolve("plugins/Worldcraft/schematics/Upper.SCHEM"));
        out = run("/wc schem load Upper");
        assertTrue(out.contains("Loaded Upper (version 3)"), out);
        // A text file posing as a schematic gives an error that starts with its name. The reason
        // after the colon is not checked.
        Files.writeString(folder.resolve("plugins/Worldcraft/schematics/bad.schem"), "no schematic");
        assertTrue(run("/wc schem load bad").contains("bad is not a valid schematic: "));
        // A name that climbs out of the schematics folder with .. is rejected as a name.
        assertTrue(run("/wc schem load ../x").contains("'../x' is not a valid name"));
        // The near miss tower/gate is compared with the saved names, and the suggestion points to
        // towers/gate.
        assertTrue(run("/wc schem load tower/gate").contains("No schematic 'tower/gate' (did you mean 'towers/gate'?)"));
        // load takes one name, so two words fall back to the usage text.
        assertTrue(run("/wc schem load a b").contains("Usage: /wc schem"));
    }

    @Test
    void listImportAndDelete() throws Exception {
        // With no file saved yet, the list prints a hint instead of an empty page.
        assertTrue(run("/wc schem list").contains("No schematics yet"));
        saveGate();
        // own is the plugin's schematic folder. other is a second folder that becomes visible only
        // through extra_folders.
        Path own = folder.resolve("plugins/Worldcraft/schematics"), other = folder.resolve("plugins/Other/schematics");
        Files.createDirectories(other);
        // Ten copies, castle0 to castle9, plus towers/gate make 11 files, enough for a second
        // page.
        for (int i = 0; i < 10; i++) Files.copy(own.resolve("towers/gate.schem"), other.resolve("castle" + i + ".schem"));
        // config.yml is replaced with only this key, and the reload on the next line applies it.
        Files.writeString(folder.resolve("plugins/Worldcraft/config.yml"), "schematics:\n  extra_folders: [plugins/Other/schematics]\n");
        run("/wc reload");
        String out = run("/wc schem list");
        // Files from an extra folder carry that folder's label in brackets, here [Other], and each
        // line shows the size in KB.
        assertTrue(out.contains("11 schematics, page 1 of 2:") && out.contains(" [Other] castle0 (1 KB, ") && out.contains("More: /wc schem list 2"), out);
        out = run("/wc schem list 2");
        assertTrue(out.contains("page 2 of 2:") && out.contains(" towers/gate (1 KB, "), out);
        // Only castle1 matches, because the copies run from castle0 to castle9. Page 9 does not
        // exist, and the output shows page 1 of 1.
        assertTrue(run("/wc schem list 9 castle1").contains("1 schematics, page 1 of 1:"));
        assertTrue(run("/wc schem list house").contains("No schematic matches 'house'"));
        // A mistyped subcommand gets a suggestion instead of the usage.
        assertTrue(run("/wc schem lst").contains("Unknown 'lst' (did you mean 'list'?)"));
        // Files found in an extra folder are read-only, so delete refuses them.
        assertTrue(run("/wc schem delete castle1").contains("castle1 is in the read-only folder Other"));
        // import takes no argument, so any extra word gives the usage.
        assertTrue(run("/wc schem import castle").contains("Usage: /wc schem"));
        // All 10 files of the extra folder are copied. The message also counts files skipped
        // because they were already present or larger than the 10240 KB cap.
        assertTrue(run("/wc schem import").contains("Imported 10 schematics; 0 already here, 0 larger than 10240 KB"));
        // Import copies rather than moves, so castle9 exists in both folders afterwards.
        assertTrue(Files.exists(own.resolve("castle9.schem")) && Files.exists(other.resolve("castle9.schem")));
        // On a second run every name is already in the own folder, so nothing is copied.
        assertTrue(run("/wc schem import").contains("Imported 0 schematics; 10 already here"));
        // Delete moves the file into a .trash folder instead of removing it at once.
        assertTrue(run("/wc schem delete towers/gate").contains("towers/gate moved to the trash; it is deleted after 7 days"));
        try (var trash = Files.list(own.resolve(".trash"))) {
            // The trashed name flattens the subfolder path, with the slash turned into an
            // underscore, and a suffix follows the dash.
            assertTrue(trash.toList().get(0).getFileName().toString().startsWith("towers_gate-"));
        }
        // Once trashed, the name no longer resolves.
        assertTrue(run("/wc schem delete towers/gate").contains("No schematic 'towers/gate'"));
    }

    @Test
    void structureListAndLoad() throws Exception {
        // Structures in a data pack sit under data/<namespace>/structure. This file is namespace
        // minecraft with path test/hut.
        Path file = folder.resolve("world/datapacks/test/data/minecraft/structure/test/hut.nbt");
        Files.createDirectories(file.getParent());
        // The two palettes differ only in their first entry, stone or dirt, so the block pasted at
        // x 0 shows which palette was used.
        Map<String, Object> stone = Map.of("Name", "minecraft:stone"), dirt = Map.of("Name", "minecraft:dirt");
        Map<String, Object> chest = Map.of("Name", "minecraft:chest", "Properties", Map.of("facing", "east"));
        Map<String, Object> jigsaw = Map.of("Name", "minecraft:jigsaw", "Properties", Map.of("orientation", "up_east"));
        // Blocks name palette entries by index: x 0 uses entry 0, x 1 the chest with a LootTable
        // tag, and x 2 the jigsaw.
        Files.write(file, Nbt.write(Map.of("size", List.of(3, 1, 1), "entities", List.of(Map.of("id", "minecraft:pig")),
                "palettes", List.of(List.of(stone, chest, jigsaw), List.of(dirt, chest, jigsaw)),
                "blocks", List.of(Map.of("pos", List.of(0, 0, 0), "state", 0), Map.of("pos", List.of(2, 0, 0), "state", 2),
                        Map.of("pos", List.of(1, 0, 0), "state", 1, "nbt", Map.of("LootTable", "minecraft:chests/test"))))));
        // The same bytes go into a zipped pack as data/wc/structure/zipped.nbt, which is later
        // loaded as wc:zipped.
        try (var zip = new ZipOutputStream(Files.newOutputStream(folder.resolve("world/datapacks/pack.zip")))) {
            zip.putNextEntry(new ZipEntry("data/wc/structure/zipped.nbt"));
            zip.write(Files.readAllBytes(file));
        }
        // The server is restarted so that it starts with the two new packs in place.
        host.stop();
        host = Host.start(folder);
        // A structure in namespace minecraft is listed without the prefix, as test/hut.
        assertTrue(run("/wc structure list hut").contains("1 structures, page 1 of 1:\n test/hut"));
        // igloo/top is not written by this test, so it comes from the game's own structures.
        assertTrue(run("/wc structure list igloo").contains("1 structures, page 1 of 1:\n igloo/top"));
        assertTrue(run("/wc structure load igloo/tpo").contains("(did you mean 'igloo/top'?)"));
        assertTrue(run("/wc structure load wc:zipped").contains("Loaded wc:zipped: 3×1×1"));
        assertTrue(run("/wc structure lst").contains("Unknown 'lst' (did you mean 'list'?)"));
        assertTrue(run("/wc structure").contains("Usage: /wc structure"));
        assertTrue(run("/wc structure load test/hat").contains("No structure 'test/hat' (did you mean 'test/hut'?)"));
        assertTrue(run("/wc structure load test/hut --palette x").contains("'--palette x' needs a whole number"));
        // Palette numbers start at 0, so with 2 palettes only 0 and 1 are valid and 2 is refused.
        assertTrue(run("/wc structure load test/hut --palette 2").contains("This structure has 2 palettes"));
        // Palette 1 is the second list, the one with dirt, shown as palette 1 of 2.
        String out = run("/wc structure load test/hut --palette 1");
        // The chest keeps its loot table reference instead of items, and the pig is not put into
        // the clipboard.
        assertTrue(out.contains("Loaded test/hut: 3×1×1, 3 blocks (palette 1 of 2)") && out.contains("1 containers keep their loot")
                && out.contains("1 entities were left out"), out);
        // The player stands at 0 -60 0, so the three cells paste at x 0, 1 and 2 on y -60.
        run("tp 0 -60 0", "/wc paste");
        assertEquals("minecraft:dirt", block(0, -60, 0));
        assertTrue(block(1, -60, 0).startsWith("minecraft:chest[facing=east"));
        // The jigsaw cell is not expected back: x 2 still reads stone after the paste.
        assertEquals("minecraft:stone", block(2, -60, 0));
        // The LootTable tag from the file reaches the placed chest as its loot table key.
        assertEquals("minecraft:chests/test", ((org.bukkit.loot.Lootable) host.world().getBlockAt(1, -60, 0).getState()).getLootTable().getKey().toString());
    }
}
