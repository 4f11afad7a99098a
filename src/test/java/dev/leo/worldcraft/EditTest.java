/*
 * Region edits: set, walls and faces, replace, overlay, naturalize, smooth, hollow, center, line,
 * stack, move and the shape generators, with the preview, confirm and limit checks of
 * every edit.
 */
package dev.leo.worldcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Checks the region editing commands by typing them as the player, then reading back the replies
 * and single blocks on the flat world. Most tests first set a selection through select, which
 * sends pos1 and then pos2. They then run an edit and probe blocks on and inside its edges. Next
 * to each working edit the tests give bad arguments and expect the matching error. One test
 * rewrites config.yml and reloads it to lower the confirm threshold.
 */
class EditTest extends PluginTest {

    private void select(String from, String to) {
        run("/wc pos1 " + from, "/wc pos2 " + to);
    }


    @Test
    void setWallsAndFaces() {
        has(run("/wc set stone"), "Make a selection first");
        select("0 65 0", "4 67 4");
        // 5 × 3 × 5 gives 75 blocks.
        has(run("/wc set stone"), "Done: set changed 75 blocks");
        run("/wc walls glass");
        assertEquals("minecraft:glass", block(0, 66, 0));
        // Walls change only the side shell; the inside keeps its stone.
        assertEquals("minecraft:stone", block(2, 66, 2));
        run("/wc faces oak_planks");
        // Faces also cover the top, so y 67 becomes planks while the inside stays stone.
        assertEquals("minecraft:oak_planks", block(2, 67, 2));
        assertEquals("minecraft:stone", block(2, 66, 2));
        has(run("/wc set"), "Usage: /wc set");
        has(run("/wc set stoen"), "Unknown block 'stoen' (did you mean 'stone'?)");
        has(run("/wc set stone --preveiw"), "(did you mean '--preview'?)");
        // A block pattern that starts with '!' is refused, since negation is for masks.
        has(run("/wc set !stone"), "'!' works in masks");
    }

    @Test
    void previewConfirmAndLimits() throws Exception {
        select("0 65 0", "3 65 0");
        // The preview shows glass to the player while the world keeps air, as the block line
        // reports.
        has(run("/wc set glass --preview", "block 1 65 0"), "Preview of 4 blocks", "minecraft:air (shown as minecraft:glass)");
        has(run("/wc confirm", "block 1 65 0", "/wc history"), "minecraft:glass", "#1 set glass: 4 blocks");
        // A threshold of 2 blocks makes the 4-block set below wait for /wc confirm.
        Files.writeString(folder.resolve("plugins/Worldcraft/config.yml"), "confirm:\n  above_blocks: 2\n");
        run("/wc reload");
        has(run("/wc set stone"), "This set changes 4 blocks");
        assertEquals("minecraft:glass", block(1, 65, 0));
        run("/wc confirm");
        assertEquals("minecraft:stone", block(1, 65, 0));
        // 101 × 5 × 100 is 50,500 blocks, above the 50,000 limit.
        select("0 65 0", "100 69 99");
        has(run("/wc set stone"), "That is 50,500 blocks; you may change 50,000 at once");
    }

    @Test
    void replace() {
        select("0 55 0", "4 66 4");
        run("/wc replace grass_block with dirt");
        assertEquals("minecraft:dirt", block(2, 64, 2));
        // Air at y 58 exposes the stone at 57, so only that block matches exposed and stone; 56
        // stays covered and stays stone.
        run("setblock 2 58 2 minecraft:air", "/wc replace exposed and stone with cobblestone");
        assertEquals("minecraft:cobblestone", block(2, 57, 2));
        assertEquals("minecraft:stone", block(2, 56, 2));
        has(run("/wc replace stone"), "Usage: /wc replace");
    }

    @Test
    void overlayAndNaturalize() {
        select("0 100 0", "4 102 4");
        // The selection from y 100 to 102 is all air, with no ground to cover.
        has(run("/wc overlay snow"), "The overlay would change nothing here");
        select("0 60 0", "4 66 4");
        run("/wc overlay snow");
        assertEquals("minecraft:snow[layers=1]", block(2, 65, 2));
        has(run("/wc overlay"), "Usage: /wc overlay");
        select("0 65 0", "4 68 4");
        // A stone block with its top at y 68 gets grass on top and still dirt three blocks down.
        run("/wc set stone", "/wc naturalize");
        assertEquals("minecraft:grass_block[snowy=false]", block(2, 68, 2));
        assertEquals("minecraft:dirt", block(2, 65, 2));
        run("/wc sel clear");
        has(run("/wc naturalize"), "Make a selection first");
    }

    @Test
    void smooth() {
        select("0 60 0", "10 75 10");
        // Untouched flat ground needs no change.
        has(run("/wc smooth 3"), "The ground is already smooth");
        has(run("/wc smooth 50"), "Smooth 1 to 20 passes");
        run("/wc pos1 5 65 5", "/wc pos2 5 70 5", "/wc set stone");
        select("0 60 0", "10 75 10");
        host.type("/wc smooth 3");
        // The typed smooth is still running when this one arrives, so the reply holds the busy
        // message as well as a done message.
        has(run("/wc smooth 3"), "Still working on your last terrain", "Done: smooth");
        // The stone pillar from y 65 to 70 is cut down, and its top becomes air.
        assertEquals("minecraft:air", block(5, 70, 5));
    }

    @Test
    void hollowAndCenter() {
        select("0 60 0", "4 64 4");
        has(run("/wc hollow 0"), "The thickness must be 1 to 32");
        run("/wc hollow 1 water");
        // Thickness 1 keeps a one-block shell, here the grass top at 64, and fills the inside with
        // water.
        assertEquals("minecraft:water[level=0]", block(2, 62, 2));
        assertEquals("minecraft:grass_block[snowy=false]", block(2, 64, 2));
        run("/wc center glowstone");
        // The centre of the 5 × 5 × 5 box is (2, 62, 2), and only that block takes glowstone.
        assertEquals("minecraft:glowstone", block(2, 62, 2));
        assertEquals("minecraft:water[level=0]", block(2, 61, 2));
        has(run("/wc center"), "Usage: /wc center");
    }

    @Test
    void line() {
        select("0 70 0", "4 74 4");
        has(run("/wc line stone 20"), "The thickness must be 0 to 16");
        run("/wc line stone");
        // The line runs corner to corner through (2, 72, 2), not the block beside it.
        assertEquals("minecraft:stone", block(2, 72, 2));
        assertEquals("minecraft:air", block(2, 72, 1));
        run("/wc sel poly");
        select("0 70 0", "4 70 0");
        has(run("/wc line stone"), "/wc line can't do that on a poly selection");
    }

    @Test
    void stackAndMove() {
        select("0 65 0", "1 66 1");
        run("/wc set stone", "spawn pig 0.5 66 0.5");
        has(run("/wc stack 0"), "Stack 1 to 1000 copies");
        has(run("/wc stack 2 left"), "'left' is not a direction");
        has(run("/wc stack 1000 up"), "outside the world's height");
        // Each copy is shifted by the selection height of 2, to y 67–68, 69–70 and 71–72; --select
        // moves the selection to the last copy, and the pig is copied each time.
        has(run("/wc stack 3 up --select --entities", "/wc sel"), "Entities: 3 added", "0 71 0 to 1 72 1");
        assertEquals("minecraft:stone", block(1, 72, 1));
        assertEquals("minecraft:air", block(1, 73, 1));
        has(run("/wc move 0"), "Move 1 to 10000 blocks");
        // Moving 5 north shifts z 0..1 to -5..-4; the emptied blocks take water, and the pig
        // counts once as added and once as removed.
        has(run("/wc move 5 north water --select --entities", "/wc sel"), "1 added, 1 removed", "0 71 -5 to 1 72 -4");
        assertEquals("minecraft:stone", block(0, 72, -5));
        assertEquals("minecraft:water[level=0]", block(0, 72, 0));
        assertEquals("minecraft:air", block(0, 73, -5));
    }

    @Test
    void shapes() {
        has(run("/wc sphere stone"), "Usage: /wc sphere");
        has(run("/wc sphere stone 500"), "A radius of 500 is too big");
        has(run("/wc cone stone 5"), "Usage: /wc cone");
        has(run("/wc hcyl stone 5 --thickness 40"), "The thickness must be 1 to 32");
        // Each shape gets its own spot along x so that none overlaps another; the first sphere is
        // centred on the player.
        run("tp 0.5 70 0.5", "/wc sphere stone 2", "/wc hsphere glass 3 --raised --at 20,70,0",
                "/wc cyl stone 5 10 --at 40,70,0 --world world", "/wc pyramid sandstone 3 --at 60,70,0",
                "/wc cone stone 3 6 --at 80,70,0");
        assertEquals("minecraft:stone", block(2, 70, 0));
        assertEquals("minecraft:air", block(3, 70, 0));
        // --raised puts the bottom of the radius 3 hollow sphere at y 70, so the centre (20, 73,
        // 0) is air while the side at x 23 and the bottom are glass.
        assertEquals("minecraft:air", block(20, 73, 0));
        assertEquals("minecraft:glass", block(23, 73, 0));
        assertEquals("minecraft:glass", block(20, 70, 0));
        // The cylinder of radius 5 and height 10 fills y 70 to 79.
        assertEquals("minecraft:stone", block(45, 79, 0));
        assertEquals("minecraft:air", block(40, 80, 0));
        assertEquals("minecraft:sandstone", block(60, 72, 0));
        assertEquals("minecraft:air", block(62, 71, 0));
        // The cone's tip is at y 75, six layers up from 70, and its radius 3 base reaches x 83.
        assertEquals("minecraft:stone", block(80, 75, 0));
        assertEquals("minecraft:air", block(80, 76, 0));
        assertEquals("minecraft:stone", block(83, 70, 0));
    }
}
