/*
 * Tools and shape brushes on held items, the butcher brush, the navwand and the super pickaxe.
 */
package dev.leo.worldcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

class ToolTest extends PluginTest {

    /**
     * The full state string of grass, used to show that a block stayed as it was.
     */
    private static final String GRASS = "minecraft:grass_block[snowy=false]";

    /** A second player without op, holding only worldcraft.use and the given permissions. */
    private StandinPlayer bob(String... perms) {
        // bob joins without op, so each command he runs is checked against the permissions given
        // below.
        StandinPlayer bob = host.join("bob", false);
        host.run(bob, "perm worldcraft.use");
        for (String perm : perms) host.run(bob, "perm " + perm);
        // He stands above 0 64 0 looking straight down, as the main player does in most tests.
        host.run(bob, "tp 0.5 65 0.5 0 90");
        return bob;
    }

    @Test
    void bindUpdateRemove() {
        // A close miss gets a suggestion along with the list of brushes.
        assertTrue(run("/wc brush spere stone 3").contains("Unknown brush 'spere' (did you mean 'sphere'?). Brushes: sphere, cyl,"));
        assertTrue(run("/wc tool").contains("Usage: /wc tool"));
        // Shape brushes need blocks, and the error shows a full example.
        assertTrue(run("/wc brush sphere 4").contains("sphere needs blocks: /wc brush sphere stone 4"));
        // gravity takes no blocks, so the pattern is refused and the correct form is shown.
        assertTrue(run("/wc brush gravity stone 5").contains("gravity takes no blocks ('stone'): /wc brush gravity 5"));
        assertTrue(run("/wc brush sphere stone 4").contains("Here is your brush: sphere · stone · radius 4"));
        String inv = run("inv");
        // The brush is stored on the item: inv shows a blaze rod whose data holds kind, radius and
        // pattern as key=value pairs split by semicolons.
        assertTrue(inv.startsWith("0: {id=minecraft:blaze_rod") && inv.contains("worldcraft:tool=kind=sphere;radius=4;pattern=stone"), inv);
        // radius=6 edits the held brush and keeps its pattern.
        assertTrue(run("/wc brush radius=6").contains("Changed the brush: sphere · stone · radius 6"));
        // A mask= option is refused for gravity, which takes no mask.
        assertTrue(run("/wc brush gravity 5", "/wc brush mask=stone").contains("gravity takes no mask"));
        run("break 3 64 3");
        // Breaking a block while holding a brush is stopped, so the grass stays.
        assertEquals(GRASS, block(3, 64, 3));
        assertTrue(run("/wc brush none").contains("Tool or brush removed"));
        // After removal the item no longer carries a tool.
        assertTrue(run("/wc tool off").contains("That item has no tool or brush"));
        // Any held item can carry a tool, here a stone block.
        assertTrue(run("hold stone", "/wc tool repl dirt").contains("Bound the tool to your stone: repl · dirt"));
        run("place 3 65 3");
        // Placing the stone that carries the tool is stopped, so 3 65 3 stays air.
        assertEquals("minecraft:air", block(3, 65, 3));
        // The wand keeps its own role and can't also be a tool.
        assertTrue(run("hold air", "/wc wand", "/wc tool repl stone").contains("The wand can't be a tool"));
    }

    @Test
    void shapeBrushes() {
        // A cube of radius 1 around the hit block 0 64 0 spans y 63..65, so 1 63 1 and 1 65 1 turn
        // to stone.
        run("tp 0.5 65 0.5 0 90", "/wc brush set cube 1 stone", "right");
        assertEquals("minecraft:stone", block(1, 63, 1));
        assertEquals("minecraft:stone", block(1, 65, 1));
        // --hollow keeps only the shell at radius 3, and the mask limits it to grass, so 3 64 0
        // becomes glass while the dirt below stays.
        run("/wc brush sphere glass 3 --hollow", "/wc brush mask=grass_block", "right");
        assertEquals("minecraft:glass", block(3, 64, 0));
        assertEquals("minecraft:dirt", block(3, 63, 0));
        // A cylinder of radius 2 and height 2 reaches 2 66 0 but not y 67.
        run("/wc brush cyl sand 2 2", "right");
        assertEquals("minecraft:sand", block(2, 66, 0));
        assertEquals("minecraft:air", block(2, 67, 0));
        // Aiming at the sky reports the miss in the action bar.
        assertTrue(run("tp 0.5 80 0.5 0 -90", "right").contains("[action bar] No block in sight within 200 blocks"));
    }

    @Test
    void clipboardBrush() {
        // The clipboard brush needs something copied first.
        assertTrue(run("/wc brush clipboard", "tp 0.5 65 0.5 0 90", "right").contains("Your clipboard is empty"));
        // The copied column is 3 tall, from y 65 to 67. After the click the asserts find stone at
        // 63 and at 65 and air at 66.
        run("/wc pos1 10 65 10", "/wc pos2 10 67 10", "/wc set stone", "/wc copy", "right");
        assertEquals("minecraft:stone", block(0, 63, 0));
        assertEquals("minecraft:stone", block(0, 65, 0));
        assertEquals("minecraft:air", block(0, 66, 0));
    }

    @Test
    void decoratingBrushes() {
        // The scatter point count is capped at 500.
        assertTrue(run("/wc brush scatter poppy 6 900").contains("points 900 is out of range (1..500)"));
        run("tp 0.5 65 0.5 0 90", "/wc brush splatter glass 3 1", "right");
        assertEquals("minecraft:glass", block(0, 64, 0));
        // --overlay puts the poppies on top of the surface, at y 65 above the grass.
        run("/wc brush scatter poppy 6 10 2 --overlay", "right");
        long poppies = 0;
        // Every column in the 13×13 square of radius 6 is searched, and exactly 10 poppies must
        // turn up, one for each point asked for.
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) if (block(x, 65, z).equals("minecraft:poppy")) poppies++;
        assertEquals(10, poppies);
        // The rock brush reports its work in a Done line.
        assertTrue(run("/wc brush rock cobblestone 3", "right").contains("Done: brush rock"));
        assertEquals("minecraft:cobblestone", block(0, 65, 0));
    }

    @Test
    void gravityBrush() {
        // gravity takes only one number, the radius.
        assertTrue(run("/wc brush gravity 5 6").contains("gravity takes at most 1 number (radius)"));
        // Sand at y 68 with air under it falls onto the grass at 64 and ends at 65.
        run("tp 0.5 65 0.5 0 90", "setblock 2 68 2 minecraft:sand", "/wc brush gravity 5", "right");
        assertEquals("minecraft:air", block(2, 68, 2));
        assertEquals("minecraft:sand", block(2, 65, 2));
        // When nothing is left to fall, the brush reports no change.
        assertTrue(run("right").contains("The brush gravity changes nothing here"));
    }

    @Test
    void replTool() {
        assertTrue(run("/wc tool repl").contains("repl needs blocks: /wc tool repl oak_planks"));
        // A right click replaces the block looked at with the tool's block.
        run("tp 0.5 65 0.5 0 90", "/wc tool repl oak_planks", "right");
        assertEquals("minecraft:oak_planks", block(0, 64, 0));
        run("setblock 0 64 0 minecraft:oak_stairs[facing=north]");
        // A left click copies the block looked at, with its state, into the tool.
        assertTrue(run("left").contains("Picked oak_stairs[facing=north"));
        run("setblock 0 64 0 minecraft:stone", "right");
        // The next right click places the picked stairs with the same facing, and the other
        // properties take their defaults.
        assertEquals("minecraft:oak_stairs[facing=north,half=bottom,shape=straight,waterlogged=false]", block(0, 64, 0));
    }

    @Test
    void floodFillTool() {
        // Flood fill range is capped at 32.
        assertTrue(run("/wc tool floodfill water 99").contains("range 99 is out of range (1..32)"));
        // From the stone at 0 64 0 the fill spreads only through stone within range 1, so x 1
        // turns to glass, x 2 stays stone and the grass beside is untouched.
        run("/wc pos1 0 64 0", "/wc pos2 2 64 0", "/wc set stone", "tp 0.5 65 0.5 0 90", "/wc tool floodfill glass 1", "right");
        assertEquals("minecraft:glass", block(1, 64, 0));
        assertEquals("minecraft:stone", block(2, 64, 0));
        assertEquals(GRASS, block(0, 64, 1));
    }

    @Test
    void infoTool() {
        assertTrue(run("/wc tool info stone").contains("info takes no blocks ('stone'): /wc tool info"));
        // A left click prints the position, the full block state and the biome.
        String out = run("tp 0.5 65 0.5 0 90", "/wc tool info", "left");
        assertTrue(out.contains("0 64 0: minecraft:grass_block[snowy=false], biome minecraft:plains"), out);
    }

    @Test
    void cyclerTool() {
        // A right click moves the first property, facing, one step from north to east.
        run("tp 0.5 65 0.5 0 90", "setblock 0 64 0 minecraft:oak_stairs[facing=north]", "/wc tool cycler", "right");
        assertEquals("minecraft:oak_stairs[facing=east,half=bottom,shape=straight,waterlogged=false]", block(0, 64, 0));
        // A left click selects the next property, half, and names it in the action bar.
        assertTrue(run("left").contains("[action bar] half = bottom"));
        run("right");
        // The right click now changes half from bottom to top.
        assertEquals("minecraft:oak_stairs[facing=east,half=top,shape=straight,waterlogged=false]", block(0, 64, 0));
        // Sneaking reverses the step, back to bottom.
        run("sneak true", "right");
        assertTrue(block(0, 64, 0).contains("half=bottom"));
        // A block with no properties has nothing to cycle.
        assertTrue(run("setblock 0 64 0 minecraft:stone", "right").contains("stone has nothing to cycle"));
    }

    @Test
    void deltreeTool() {
        // Two logs at y 70..71 and a leaf float in the air, apart from the ground at y 64.
        run("setblock 0 70 0 minecraft:oak_log", "setblock 0 71 0 minecraft:oak_log", "setblock 1 71 0 minecraft:oak_leaves");
        run("tp 3.5 70 0.5 90 0", "/wc tool deltree");
        // Looking down at 60 degrees hits a block outside the tree.
        assertTrue(run("look 90 60", "right").contains("That is not part of a tree"));
        // Logs from y 65 to 69 join the tree to the grass below.
        run("setblock 0 69 0 minecraft:oak_log", "setblock 0 68 0 minecraft:oak_log", "setblock 0 67 0 minecraft:oak_log",
                "setblock 0 66 0 minecraft:oak_log", "setblock 0 65 0 minecraft:oak_log");
        // A tree that touches the ground is kept.
        assertTrue(run("look 90 0", "right").contains("This tree still stands on the ground"));
        // Removing the lowest log leaves y 66..71 floating, and the click removes all of it,
        // leaves included.
        run("setblock 0 65 0 minecraft:air", "right");
        assertEquals("minecraft:air", block(0, 70, 0));
        assertEquals("minecraft:air", block(1, 71, 0));
        assertEquals("minecraft:air", block(0, 66, 0));
    }

    @Test
    void lrbuildTool() {
        // lrbuild needs one block for each click.
        assertTrue(run("/wc tool lrbuild stone").contains("lrbuild takes two blocks: /wc tool lrbuild <left click> <right click>"));
        // A right click places stone against the face looked at, at 0 65 0. The left click then
        // sets the block looked at, now that stone, to air.
        run("tp 0.5 65 0.5 0 90", "/wc tool lrbuild air stone", "right");
        assertEquals("minecraft:stone", block(0, 65, 0));
        run("left");
        assertEquals("minecraft:air", block(0, 65, 0));
    }

    @Test
    void butcherBrush() {
        // With --animals and radius 5, the cow about 4 blocks away is removed, but the pig 20
        // blocks away is not.
        assertTrue(run("tp 0.5 65 0.5 0 90", "spawn cow 3 65 3", "spawn pig 20 65 3", "/wc brush butcher 5 --animals", "right")
                .contains("Entities: 0 added, 1 removed (1 cow)"));
        StandinPlayer bob = bob();
        // Butcher needs its own permission beyond worldcraft.use.
        assertTrue(String.join("\n", host.run(bob, "/wc brush butcher 5")).contains("You don't have permission"));
        host.run(bob, "perm worldcraft.butcher true");
        // bob binds the brush while he holds the permission, and the permission is then taken
        // away.
        host.run(bob, "/wc brush butcher 5");
        host.run(bob, "perm worldcraft.butcher false");
        // The permission is checked again on each click, so the bound brush is refused.
        assertEquals("[bob] [WC] You don't have permission for that", String.join("\n", host.run(bob, "right")));
    }

    @Test
    void navwand() {
        run("/wc tool navwand");
        assertEquals("COMPASS", host.player().getInventory().getItemInMainHand().getType().name());
        // Facing south at the two-block wall at z 3, the right click moves the player through it
        // to 0 65 4.
        assertTrue(run("setblock 0 65 3 minecraft:stone", "setblock 0 66 3 minecraft:stone", "tp 0.5 65 0.5 0 0", "right")
                .contains("Moved to 0 65 4"));
        // Looking straight up, the left click finds no block.
        assertTrue(run("look 0 -90", "left").contains("No block in sight"));
        StandinPlayer bob = bob();
        // worldcraft.use alone is not enough for the navwand.
        assertTrue(String.join("\n", host.run(bob, "/wc tool navwand")).contains("You don't have permission"));
    }

    @Test
    void superPickaxe() {
        // The area radius is capped at 5.
        assertTrue(run("/wc sp area 9").contains("A radius of 9 is too big: at most 5"));
        assertTrue(run("/wc sp fast").contains("'fast' is not a super pickaxe mode: single, area <radius>, recursive <radius> or off"));
        // Area mode with radius 1 changes 9 blocks around 5 64 5 on y 64, while the dirt below at
        // 4 63 6 stays.
        assertTrue(run("/wc sp area 1", "hold diamond_pickaxe", "left 5 64 5").contains("changed 9 blocks"));
        assertEquals("minecraft:air", block(4, 64, 6));
        assertEquals("minecraft:dirt", block(4, 63, 6));
        // Single mode breaks only the clicked block, and a normal break at 9 64 9 leaves the grass
        // in place.
        run("/wc sp single", "left 8 63 8", "break 9 64 9");
        assertEquals("minecraft:air", block(8, 63, 8));
        assertEquals(GRASS, block(9, 64, 9));
        // Bedrock is excluded from the super pickaxe.
        assertTrue(run("setblock 9 64 9 minecraft:bedrock", "left 9 64 9").contains("bedrock can't be broken with the super pickaxe"));
        // /wc sp with no mode switches it off, so this click leaves the grass.
        run("/wc sp", "left 12 64 12");
        assertEquals(GRASS, block(12, 64, 12));
        StandinPlayer bob = bob("worldcraft.superpickaxe");
        // For bob, /wc sp switches the super pickaxe on, and his permission is then removed.
        host.run(bob, "/wc sp");
        host.run(bob, "perm worldcraft.superpickaxe false");
        host.run(bob, "hold iron_pickaxe");
        host.run(bob, "left 5 64 1");
        // The permission is checked on use, so the block survives.
        assertEquals(GRASS, block(5, 64, 1));
    }
}
