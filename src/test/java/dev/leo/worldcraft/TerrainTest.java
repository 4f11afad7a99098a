/*
 * Terrain: mountains, islands, reroll, and the terrain brush item and its clicks.
 */
package dev.leo.worldcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TerrainTest extends PluginTest {

    @Test
    void mountain() {
        // A bare word must be a size or a style, and the error lists the sizes.
        assertTrue(run("/wc mountain gigantic").contains("'gigantic' is not a size or a style. Sizes: small, medium, large, huge"));
        // Options are written name=value, and radius must be in 4..160.
        assertTrue(run("/wc mountain radius=2").contains("radius 2 is out of range (4..160)"));
        // NaN gets the same range message as any other out-of-range radius.
        assertTrue(run("/wc mountain radius=NaN").contains("radius NaN is out of range (4..160)"));
        assertTrue(run("/wc mountain radius=6 world=nowhere").contains("no world called 'nowhere'"));
        // A fixed seed and centre make the result repeatable, and --now places it without asking
        // to confirm.
        run("/wc mountain radius=8 height=10 seed=1 at=0,64,0 --now");
        assertEquals("minecraft:stone", block(0, 68, 0));
        // At x 0 z 0 the mountain has stone inside, grass on top at 74 and air above it.
        assertEquals("minecraft:grass_block[snowy=false]", block(0, 74, 0));
        assertEquals("minecraft:air", block(0, 76, 0));
    }

    @Test
    void island() {
        assertTrue(run("/wc island depth=5").contains("depth 5 is out of range (0.20..2)"));
        assertTrue(run("/wc island foo=1").contains("Unknown option 'foo='"));
        // Without --now the command waits for /wc confirm, so nothing is placed yet.
        assertTrue(run("/wc floating_island radius=5 at=0,100,0").contains("confirm within"));
        assertEquals("minecraft:air", block(0, 100, 0));
        run("/wc confirm");
        // After the confirm, the island top at y 100 is grass over dirt.
        assertEquals("minecraft:grass_block[snowy=false]", block(0, 100, 0));
        assertEquals("minecraft:dirt", block(0, 99, 0));
    }

    @Test
    void reroll() {
        // reroll needs an earlier generation to repeat.
        String none = run("/wc reroll");
        assertTrue(none.contains("Nothing to reroll"), none);
        String first = run("/wc mountain small at=40,64,40");
        String again = run("/wc reroll");
        assertTrue(again.contains("Here is the mountain"), again);
        // The regex takes the seed=N part from the first message. The reroll message must not
        // contain it, which shows a new seed was drawn.
        assertTrue(!again.contains(first.replaceAll("(?s).*(seed=\\d+ ).*", "$1")), first + again);
        // The confirm places the rerolled mountain, which still covers 40 70 40 with stone.
        run("/wc confirm");
        assertEquals("minecraft:stone", block(40, 70, 40));
    }

    @Test
    void brushItem() {
        // Terrain brush radius is limited to 1..16.
        assertTrue(run("/wc brush raise 99").contains("radius 99 is out of range (1..16)"));
        assertTrue(run("/wc brush lower 5 stone").contains("Only the paint mode takes blocks: /wc brush paint stone"));
        assertTrue(run("/wc brush size=3").contains("Unknown option 'size='"));
        // The third argument is the strength, where 1 means 100%.
        assertTrue(run("/wc brush raise 4 1").contains("Here is your terrain brush: raise · radius 4 · strength 100%"));
        assertEquals("GOLDEN_SHOVEL", host.player().getInventory().getItemInMainHand().getType().name());
        // Changing one option keeps the mode and the radius.
        assertTrue(run("/wc brush strength=30%").contains("Brush changed: raise · radius 4 · strength 30%"));
        // paint takes a block list, and the strength of 30% carries over.
        assertTrue(run("/wc brush paint 3 sand").contains("paint · radius 3 · strength 30% · sand"));
    }

    @Test
    void brushClicks() {
        run("/wc brush raise 4 1", "tp 0.5 65 0.5 0 90", "right");
        // A right click raises the ground at the block looked at, so grass now stands at 0 66 0,
        // above the old surface at 64.
        assertEquals("minecraft:grass_block[snowy=false]", block(0, 66, 0));
        // A left click switches the mode, shown in the action bar, and edits nothing.
        assertTrue(run("left").contains("[action bar] Brush: lower"));
        run("break 3 64 3");
        // Breaking a block with the brush in hand leaves it in place.
        assertEquals("minecraft:grass_block[snowy=false]", block(3, 64, 3));
        // Looking up from y 70 finds no block, and the click prints nothing at all.
        assertEquals("", run("tp 0.5 70 0.5 0 -90", "right"));
    }
}
