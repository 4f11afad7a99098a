/*
 * Selections: points of every kind, magic selection, resizing, chunks, count and trim,
 * distribution and the global mask.
 */
package dev.leo.worldcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SelectionTest extends PluginTest {


    @Test
    void cornersFromPlayerCoordinatesLookAndFarwand() {
        // The tp sets yaw 0 and pitch 45. pos1 takes the feet block 0 65 0, and the ~ offsets on
        // pos2 add to it, giving 10 60 2 and 11×6×3 = 198 blocks.
        has(run("tp 0.5 65 0.5 0 45", "/wc pos1", "/wc pos2 ~10 ~-5 ~2"),
                "Corner 1 set at 0 65 0", "Corner 2 set at 10 60 2: 11×6×3 (198 blocks)");
        // hpos sets the corner at the block in the line of sight, not at the feet.
        has(run("/wc hpos1", "look 90 30", "/wc hpos2"), "Corner 1 set at 0 64 2", "Corner 2 set at -3 64 0");
        // Looking level finds no block within the 200-block reach.
        has(run("look 0 0", "/wc hpos1"), "No block in sight within 200 blocks");
        // pos1 takes all three coordinates or none.
        has(run("/wc pos1 10 64"), "Usage: /wc pos1");
        has(run("/wc pos1 0 64 0 --world nope"), "There is no world called 'nope'");
        // The farwand sets corner 1 on a left click and corner 2 on a right click at the block
        // looked at: 4 south, then 4 north, so 1×1×9.
        has(run("/wc tool farwand", "look 0 20", "left", "look 180 20", "right"),
                "Corner 1 set at 0 64 4", "Corner 2 set at 0 64 -4: 1×1×9 (9 blocks)");
    }

    @Test
    void everySelectorKindHasItsVolume() throws Exception {
        // Each kind gets the same clicks: pos1 at 0 60 0, then pos2 at 2 62 3 and at 4 64 0. A
        // cuboid keeps only the last pos2, so 0 60 0 to 4 64 0 is 5×5×1 = 25. Extend grows to hold
        // every point, z 0..3, so 5×5×4 = 100.
        Map<String, String> volumes = Map.ofEntries(Map.entry("cuboid", "5×5×1 (25 blocks)"),
                Map.entry("box", "5×5×1 (25 blocks)"), Map.entry("extend", "Extended at 4 64 0: extend 5×5×4 (100 blocks)"),
                Map.entry("poly", "Point 3 at 4 64 0: poly 5×5×4 (60 blocks)"),
                Map.entry("ellipsoid", "Radii 4, 4, 3 at 4 64 0: ellipsoid 9×9×7 (323 blocks)"),
                Map.entry("sphere", "Radius 6 at 4 64 0: sphere 13×13×13 (1,189 blocks)"),
                Map.entry("cyl", "Radii 4, 3 at 4 64 0: cyl 9×5×7 (255 blocks)"),
                Map.entry("convex", "convex 5×5×4 (34 blocks)"), Map.entry("hull", "convex 5×5×4 (34 blocks)"),
                Map.entry("polyhedral", "convex 5×5×4 (34 blocks)"));
        // Map.ofEntries has no fixed order, so each pass sets its own kind first and does not
        // depend on the pass before.
        volumes.forEach((kind, volume) -> {
            String[] lines = run("/wc sel " + kind, "/wc pos1 0 60 0", "/wc pos2 2 62 3", "/wc pos2 4 64 0").split("\n");
            // Only the last output line, the reply to the final click, is checked. The kind goes
            // into the failure text.
            assertTrue(lines[lines.length - 1].endsWith(volume), kind + ": " + lines[lines.length - 1]);
        });
        // The config now caps points at 3, so the fourth poly point is refused.
        Files.writeString(folder.resolve("plugins/Worldcraft/config.yml"), "selection:\n  max_points: 3\n");
        run("/wc reload");
        has(run("/wc sel poly", "/wc pos1 0 60 0", "/wc pos2 2 60 0", "/wc pos2 2 60 2", "/wc pos2 0 60 2"),
                "A poly selection has at most 3 points");
    }

    @Test
    void magicSelectionFloodsAndAdds() {
        // Two sand blocks touch at x 0 and x 1. The third, at 5 64 5, stands apart.
        run("setblock 0 64 0 minecraft:sand", "setblock 1 64 0 minecraft:sand", "setblock 5 64 5 minecraft:sand");
        // pos1 with no coordinates takes the feet block 0 65 0, which is air, and a magic
        // selection won't flood air.
        has(run("/wc sel fuzzy", "tp 0.5 65 0.5 0 90", "/wc pos1"), "That is air");
        // hpos1 looks straight down at the sand at 0 64 0 and floods to its one neighbour.
        has(run("/wc hpos1"), "Selected 2 connected sand blocks");
        // pos2 adds a flood to the current selection, while pos1 on the next line starts a new
        // one.
        has(run("/wc pos2 5 64 5", "/wc sel"), "Added 1 sand blocks: 3 selected",
                "magic selection in world: 3 connected blocks");
        // The grass surface is large, so the flood stops at the limit named in the message.
        has(run("/wc pos1 0 64 1"), "Selected 1,086 connected grass_block blocks (it reached the 16-block limit");
        has(run("/wc pos1 0 400 0"), "outside the world's height");
    }

    @Test
    void expandContractShiftOutsetInset() {
        // Changing a selection needs one to exist first.
        has(run("/wc expand 5 up"), "Make a selection first");
        run("/wc pos1 0 60 0", "/wc pos2 9 69 9");
        // A 10×10×10 box grown by 5 upward becomes 10×15×10 = 1,500 blocks.
        has(run("/wc expand 5 up"), "Selection now 10×15×10 (1,500 blocks)");
        // vert stretches the selection to the full world height, -64 to 319, which is 384 layers.
        has(run("/wc expand vert"), "Selection now 10×384×10");
        // Contract 2 north raises the low z from 0 to 2, and shift 3 east moves x 0..9 to 3..12.
        has(run("/wc contract 2 north", "/wc shift 3 east", "/wc sel"), "10×384×8", "3 -64 2 to 12 319 9");
        has(run("/wc expand 5 sideways"), "Unknown direction 'sideways'");
        // --horizontal adds 2 on each side in x and z only: 10 becomes 14 and 8 becomes 12.
        has(run("/wc outset 2 --horizontal"), "14×384×12");
        // --vertical takes 1 off the top and 1 off the bottom: 384 becomes 382.
        has(run("/wc inset 1 --vertical"), "14×382×12");
        has(run("/wc inset 50"), "That would leave nothing selected");
        // Only the long flag form is accepted here, so -h gives the usage.
        has(run("/wc outset 2 -h"), "Usage: /wc outset");
        run("/wc sel sphere", "/wc pos1 0 60 0", "/wc pos2 3 60 0");
        // A sphere has a single radius, so contracting one side is refused. Outset on the next
        // line grows the radius from 3 to 4, giving 9×9×9.
        has(run("/wc contract 2 north"), "/wc contract can't do that on a sphere selection");
        has(run("/wc outset 1"), "Selection now 9×9×9 (389 blocks)");
        run("/wc sel cyl", "/wc pos1 0 60 0", "/wc pos2 2 62 0");
        // The cylinder's height goes from 5 back to 4 when one layer is contracted from below.
        has(run("/wc expand 2 up", "/wc contract 1 down"), "5×5×1 (25 blocks)", "5×4×1 (20 blocks)");
    }

    @Test
    void chunkSelection() {
        // Standing at x 20, z 3 picks the chunk spanning x 16..31 and z 0..15 at full height:
        // 16×384×16 = 98,304.
        has(run("tp 20 65 3", "/wc chunk", "/wc sel"), "16 -64 0 to 31 319 15, 16×384×16 (98,304 blocks)");
        // --expand adds the chunk at x 0 to the current one instead of replacing it, so x runs
        // 0..31.
        has(run("tp 0 65 3", "/wc chunk --expand", "/wc sel"), "0 -64 0 to 31 319 15");
        // Chunk coordinates times 16 give the first block: -2 gives x -32..-17 and 5 gives z
        // 80..95.
        has(run("/wc chunk --chunk-coords -2 5", "/wc sel"), "-32 -64 80 to -17 319 95");
        has(run("/wc chunk --chunk-coords 3"), "Usage: /wc chunk");
        // The 98,304 blocks exceed the 50,000-block limit, so count refuses.
        has(run("/wc count stone"), "That is 98,304 blocks; you may change 50,000 at once");
    }

    @Test
    void countAndTrim() {
        has(run("/wc count stone"), "Make a selection first");
        // The box is 4×4×4 = 64 blocks, from y 62 to 65.
        run("/wc pos1 0 62 0", "/wc pos2 3 65 3");
        // Block lists are split at commas, and a space may follow the comma.
        has(run("/wc count stone, dirt"), "32 of 64 blocks match stone, dirt");
        has(run("/wc count exposed"), "16 of 64 blocks match exposed");
        has(run("/wc count"), "Usage: /wc count");
        has(run("/wc count stoen"), "Unknown block 'stoen' (did you mean 'stone'?)");
        // When no block matches, trim leaves the selection as it was.
        has(run("/wc trim gold_block"), "No block matches gold_block: selection unchanged");
        // With no block named, trim drops the air layer at y 65, leaving 4×3×4 = 48.
        has(run("/wc trim", "/wc sel"), "0 62 0 to 3 64 3, 4×3×4 (48 blocks)");
        // Corners above the world's height end in the height message.
        has(run("/wc pos1 0 400 0", "/wc pos2 1 401 1", "/wc count stone"), "outside the world's height");
    }

    @Test
    void distribution() {
        run("/wc pos1 0 62 0", "/wc pos2 3 65 3");
        // Each share is its count over 64 blocks: 32 is 50.0% and 16 is 25.0%.
        has(run("/wc distr"), "64 blocks:", " dirt: 32 (50.0%)", " grass_block: 16 (25.0%)", " air: 16 (25.0%)");
        // --states keeps the block properties in each name.
        has(run("/wc distr --states"), "grass_block[snowy=false]: 16");
        // --clipboard counts the clipboard instead of the selection.
        has(run("/wc distr --clipboard"), "Your clipboard is empty");
        has(run("/wc distr stone"), "Usage: /wc distr");
    }

    @Test
    void globalMaskLimitsEdits() {
        // A mask that looks at neighbouring blocks can't be a global mask.
        has(run("/wc gmask exposed"), "'exposed' looks at the blocks around: a global mask can't");
        has(run("/wc gmask dirt", "/wc gmask"), "Global mask set: dirt", "Global mask: dirt");
        // With the mask on dirt, set gold_block changes only dirt, so y 62 turns gold while the
        // grass at y 64 stays.
        run("/wc pos1 0 62 0", "/wc pos2 3 65 3", "/wc set gold_block");
        assertEquals("minecraft:gold_block minecraft:grass_block[snowy=false]", block(0, 62, 0) + " " + block(0, 64, 0));
        has(run("/wc gmask off", "/wc gmask"), "Global mask off", "You have no global mask");
    }
}
