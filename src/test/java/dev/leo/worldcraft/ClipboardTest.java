/*
 * The clipboard: copy and cut with tiles, entities and biomes, paste and its options, rotate and
 * flip, clear.
 */
package dev.leo.worldcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandinBiomes;

/**
 * Exercises the clipboard commands through run, checking each reply with has and then reading
 * blocks, containers, signs, biomes and entities back from the host world. The copy and cut test
 * fills a 2×2×1 box with a chest holding an apple, a sign reading hello, a pig and a desert biome,
 * then follows them through cut, paste and two undos. The other tests check that double-chest
 * halves keep their own items, the paste flags, how rotate and flip turn block states, and
 * clearing.
 */
class ClipboardTest extends PluginTest {


    /**
     * The pig spawned at 0.5 66 0.5 lies in chunk 0,0, as does the paste target at x 10, so cut
     * drops the count to 0 and paste brings it back to 1.
     */
    private long pigs() {
        return java.util.Arrays.stream(host.world().getChunkAt(0, 0).getEntities()).map(Entity::getType)
                .filter(t -> t.name().equals("PIG")).count();
    }

    @Test
    void copyAndCutCarryTilesEntitiesAndBiomes() {
        run("setblock 0 65 0 minecraft:chest[facing=east]", "setblock 1 65 0 minecraft:oak_sign[rotation=4]",
                "spawn pig 0.5 66 0.5", "/wc pos1 0 65 0", "/wc pos2 1 66 0", "tp 0.5 65 0.5");
        Container chest = (Container) host.world().getBlockAt(0, 65, 0).getState();
        chest.getInventory().addItem(new ItemStack(Material.APPLE));
        // update(true, false) forces the state into the world without physics, so the apple and
        // later the sign text are there before the copy.
        chest.update(true, false);
        Sign sign = (Sign) host.world().getBlockAt(1, 65, 0).getState();
        sign.getSide(Side.FRONT).line(0, Component.text("hello"));
        sign.update(true, false);
        host.world().setBiome(0, 65, 0, StandinBiomes.get("desert"));
        // Copy takes no pattern argument and rejects unknown options.
        has(run("/wc copy stone"), "Usage: /wc copy");
        has(run("/wc copy --preview"), "Unknown option '--preview'");
        // 0 65 0 to 1 66 0 is 2×2×1, 4 blocks, and the pig inside it is taken along by --entities.
        has(run("/wc copy --entities --biomes"), "Copied 2×2×1 (4 blocks)", "Also copied 1 entities", "biomes: 1 kinds");
        has(run("/wc cut --entities --biomes"), "Done: cut changed 2 blocks", "1 removed (1 pig)");
        assertEquals("minecraft:air", block(0, 65, 0));
        assertEquals(0, pigs());
        // The copy was taken standing at the box's corner, so pasting while standing at x 10 puts
        // the chest at 10 65 0 and the sign at 11 65 0.
        has(run("tp 10.5 65 0.5", "/wc paste --biomes"), "Biomes set", "1 added");
        assertEquals("minecraft:oak_sign[rotation=4,waterlogged=false]", block(11, 65, 0));
        assertEquals("APPLE", ((Container) host.world().getBlockAt(10, 65, 0).getState()).getInventory().getContents()[0].getType().name());
        Sign pasted = (Sign) host.world().getBlockAt(11, 65, 0).getState();
        assertEquals("hello", PlainTextComponentSerializer.plainText().serialize(pasted.getSide(Side.FRONT).line(0)));
        assertEquals("minecraft:desert", host.world().getBiome(10, 65, 0).getKey().toString());
        assertEquals(1, pigs());
        // The first undo reverts the paste and the second the cut, so the chest with its apple is
        // back at the origin and x 10 is air again.
        run("/wc undo", "/wc undo");
        assertEquals("APPLE", ((Container) host.world().getBlockAt(0, 65, 0).getState()).getInventory().getContents()[0].getType().name());
        assertEquals("minecraft:air", block(10, 65, 0));
    }

    @Test
    void doubleChestHalvesKeepTheirOwnItems() {
        // Two halves of one double chest, each given a different item, so a paste that merged or
        // swapped their inventories would fail the checks below.
        run("setblock 0 70 0 chest[facing=north,type=left]", "setblock 1 70 0 chest[facing=north,type=right]");
        for (int x = 0; x < 2; x++) {
            Container half = (Container) host.world().getBlockAt(x, 70, 0).getState();
            half.getSnapshotInventory().addItem(new ItemStack(x == 0 ? Material.APPLE : Material.TORCH));
            half.update(true, false);
        }
        run("/wc pos1 0 70 0", "/wc pos2 1 70 0", "tp 0 70 0", "/wc copy", "tp 0 70 5", "/wc paste");
        assertEquals("APPLE", item(0, 70, 5));
        assertEquals("TORCH", item(1, 70, 5));
    }

    private String item(int x, int y, int z) {
        return ((Container) host.world().getBlockAt(x, y, z).getState()).getSnapshotInventory().getContents()[0].getType().name();
    }

    @Test
    void pasteOptions() {
        has(run("/wc paste"), "Your clipboard is empty");
        // A 3×1×1 stone strip whose middle block is air, copied while standing at its first block.
        run("/wc pos1 0 65 0", "/wc pos2 2 65 0", "/wc set stone", "setblock 1 65 0 minecraft:air", "tp 0.5 65 0.5", "/wc copy");
        has(run("/wc paste --biomes"), "The clipboard holds no biomes");
        run("tp 10.5 70 0.5", "/wc paste");
        assertEquals("minecraft:stone", block(12, 70, 0));
        // A plain paste skips the clipboard's air, so the glass stays; --air writes the air over
        // it.
        run("setblock 11 70 0 minecraft:glass", "/wc paste");
        assertEquals("minecraft:glass", block(11, 70, 0));
        run("/wc paste --air");
        assertEquals("minecraft:air", block(11, 70, 0));
        // --only-select moves the selection to where the paste would land, x 20..22, without
        // placing blocks.
        has(run("tp 20.5 70 0.5", "/wc paste --only-select", "/wc sel"), "20 70 0 to 22 70 0");
        assertEquals("minecraft:air", block(20, 70, 0));
        // The preview shows stone to the player while the world still holds air until /wc confirm.
        has(run("/wc paste --preview", "block 20 70 0"), "minecraft:air (shown as minecraft:stone)");
        run("/wc confirm");
        assertEquals("minecraft:stone", block(20, 70, 0));
        // --origin pastes back at the copied place, 0 65 0, even though the player now stands at x
        // 20.
        run("/wc set air", "/wc pos1 0 65 0", "/wc pos2 2 65 0", "/wc set air", "/wc paste --origin");
        assertEquals("minecraft:stone", block(0, 65, 0));
        assertEquals("minecraft:air", block(20, 70, 0));
    }

    @Test
    void rotateAndFlipTurnStates() {
        has(run("/wc rotate"), "Your clipboard is empty");
        run("setblock 0 65 0 minecraft:oak_stairs[facing=north]", "setblock 1 65 0 minecraft:oak_log[axis=x]",
                "/wc pos1 0 65 0", "/wc pos2 1 65 0", "tp 0.5 65 0.5", "/wc copy");
        has(run("/wc rotate 45"), "Rotate by 90, 180 or 270 degrees");
        has(run("/wc rotate x"), "Usage: /wc rotate");
        // A 90° turn makes the 2×1×1 clip 1×1×2 and turns the stairs from north to east and the
        // log from axis x to z; flip up then sets half=top.
        has(run("/wc rotate 90"), "Clipboard rotated 90 degrees, now 1×1×2");
        has(run("/wc flip up"), "Clipboard flipped up");
        run("tp 10.5 70 0.5", "/wc paste");
        assertEquals("minecraft:oak_stairs[facing=east,half=top,shape=straight,waterlogged=false]", block(10, 70, 0));
        assertEquals("minecraft:oak_log[axis=z]", block(10, 70, 1));
        // With no direction the flip follows the player's facing, reported as south here, and
        // moves the log from z 1 to z -1.
        has(run("/wc flip"), "Clipboard flipped south");
        run("/wc paste");
        assertEquals("minecraft:oak_log[axis=z]", block(10, 70, -1));
    }

    @Test
    void clearClipboard() {
        run("/wc pos1 0 65 0", "/wc pos2 0 65 0", "/wc copy");
        // After clearing, paste finds the clipboard empty.
        has(run("/wc clearclipboard", "/wc paste"), "Clipboard cleared", "Your clipboard is empty");
    }
}
