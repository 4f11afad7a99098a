/*
 * Utilities, entities and navigation around the player: liquids, fill, removing and replacing nearby,
 * fire, columns, snow, thaw and green, butcher and remove, ascend to jumpto.
 */
package dev.leo.worldcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Painting;
import org.junit.jupiter.api.Test;

class UtilityTest extends PluginTest {

    /**
     * Spawns at the centre of block column 3 3 at y 65; a null name leaves the entity without a
     * custom name, and any other text becomes its name.
     */
    private Entity spawn(Class<? extends Entity> type, String name) {
        return host.world().spawn(new Location(host.world(), 3.5, 65, 3.5), type,
                e -> e.customName(name == null ? null : Component.text(name)));
    }

    @Test
    void drainAndFixLiquids() {
        // The level-3 water and the lava both lie within radius 5 of the player; the slab holds
        // water only through its waterlogged flag.
        run("setblock 2 65 2 minecraft:water[level=3]", "setblock 3 65 2 minecraft:oak_slab[type=bottom,waterlogged=true]",
                "setblock -4 65 0 minecraft:lava[level=2]");
        // fixwater reports 1 changed block: the level-3 water becomes a source, and the
        // waterlogged slab is not counted.
        assertTrue(run("/wc fixwater 5").contains("fixwater changed 1 blocks"));
        assertEquals("minecraft:water[level=0]", block(2, 65, 2));
        run("/wc fixlava 5");
        assertEquals("minecraft:lava[level=0]", block(-4, 65, 0));
        // With --waterlogged, drain clears the water and unsets the slab's flag, and the test
        // expects the lava at -4 65 0 to remain until the plain drain after it.
        run("/wc drain 5 --waterlogged");
        assertEquals("minecraft:air", block(2, 65, 2));
        assertEquals("minecraft:oak_slab[type=bottom,waterlogged=false]", block(3, 65, 2));
        assertEquals("minecraft:lava[level=0]", block(-4, 65, 0));
        run("/wc drain 5");
        assertEquals("minecraft:air", block(-4, 65, 0));
        // A third drain finds nothing left and answers with a message instead of a count.
        assertTrue(run("/wc drain 5").contains("The drain would change nothing here"));
        assertTrue(run("/wc drain").contains("Usage: /wc drain radius"));
        // Block commands cap the radius at 64; butcher below allows up to 128.
        assertTrue(run("/wc drain 500").contains("A radius of 500 is too big: at most 64"));
        // Only drain accepts --waterlogged, so fixwater rejects it by name.
        assertTrue(run("/wc fixwater 5 --waterlogged").contains("Unknown option '--waterlogged'"));
    }

    @Test
    void fillHole() {
        // Digs a three-deep shaft at 0 0, from y 62 to 64, and stands the player in its top block.
        run("setblock 0 64 0 minecraft:air", "setblock 0 63 0 minecraft:air", "setblock 0 62 0 minecraft:air", "tp 0.5 64 0.5");
        // Radius 1 and depth 2: the asserts show the fill ends at y 63, so y 62 stays air.
        run("/wc fill stone 1 2");
        assertEquals("minecraft:stone", block(0, 63, 0));
        assertEquals("minecraft:air", block(0, 62, 0));
        assertTrue(run("/wc fill stone").contains("Usage: /wc fill"));
        assertTrue(run("/wc fill stone 5 0").contains("The depth must be at least 1"));
    }

    @Test
    void removeAndReplaceNear() {
        // The first grass is within radius 8; the second is 9 blocks out along x and must survive.
        run("setblock 2 65 2 minecraft:tall_grass[half=lower]", "setblock 9 65 0 minecraft:tall_grass[half=lower]");
        run("/wc removenear tall_grass 8");
        assertEquals("minecraft:air", block(2, 65, 2));
        assertEquals("minecraft:tall_grass[half=lower]", block(9, 65, 0));
        // The mask 'dirt and below grass_block' matches only dirt that sits under grass, so the
        // dirt at y 63 turns to stone and the grass at y 64 stays.
        run("/wc replacenear 2 dirt and below grass_block with stone");
        assertEquals("minecraft:stone", block(0, 63, 0));
        assertEquals("minecraft:grass_block[snowy=false]", block(0, 64, 0));
        // Each malformed form falls back to the usage line: no 'with' part, no arguments, or a
        // radius that is not a number.
        assertTrue(run("/wc replacenear 6 dirt").contains("Usage: /wc replacenear"));
        assertTrue(run("/wc replacenear").contains("Usage: /wc replacenear"));
        assertTrue(run("/wc replacenear x dirt with stone").contains("Usage: /wc replacenear"));
    }

    @Test
    void extinguish() {
        // Both fire kinds count as fire for extinguish.
        run("setblock 3 65 3 minecraft:fire", "setblock 4 65 3 minecraft:soul_fire", "/wc extinguish 15");
        assertEquals("minecraft:air", block(3, 65, 3));
        assertEquals("minecraft:air", block(4, 65, 3));
        assertTrue(run("/wc extinguish 999").contains("at most 64"));
    }

    @Test
    void removeAboveAndBelow() {
        // removeabove 2 10 takes radius 2 and height 10: the stone at 1 70 1 is inside and goes,
        // while the one at y 75 lies past the height and stays. removebelow 1 2 clears y 63 but
        // not y 62.
        run("setblock 1 70 1 minecraft:stone", "setblock 0 75 0 minecraft:stone", "/wc removeabove 2 10", "/wc removebelow 1 2");
        assertEquals("minecraft:air", block(1, 70, 1));
        assertEquals("minecraft:stone", block(0, 75, 0));
        assertEquals("minecraft:air", block(0, 63, 0));
        assertFalse(block(0, 62, 0).equals("minecraft:air"));
        // A height of 0 is refused, just as a depth of 0 was for fill.
        assertTrue(run("/wc removeabove 1 0").contains("The height must be at least 1"));
    }

    @Test
    void snowThawAndGreen() {
        // Snow freezes the surface water at y 64 to ice, puts no layer on the bottom slab at 3 65
        // 3, and leaves 4 65 0, which lies past radius 3.
        run("setblock 2 64 2 minecraft:water", "setblock 3 65 3 minecraft:oak_slab[type=bottom]", "/wc snow 3");
        assertEquals("minecraft:snow[layers=1]", block(0, 65, 0));
        assertEquals("minecraft:ice", block(2, 64, 2));
        assertEquals("minecraft:air", block(3, 66, 3));
        assertEquals("minecraft:air", block(4, 65, 0));
        // Thaw undoes both: the snow layer goes and the ice turns back into a water source at
        // level 0.
        run("/wc thaw 3");
        assertEquals("minecraft:air", block(0, 65, 0));
        assertEquals("minecraft:water[level=0]", block(2, 64, 2));
        // green turns the dirt placed at y 64 into grass_block.
        run("setblock 1 64 1 minecraft:dirt", "/wc green 2");
        assertEquals("minecraft:grass_block[snowy=false]", block(1, 64, 1));
        assertTrue(run("/wc snow 99").contains("at most 64"));
    }

    @Test
    void butcher() {
        // One unnamed monster, one named monster and one animal, all at 3 65 3.
        Entity monster = spawn(Enemy.class, null), named = spawn(Enemy.class, "Rex"), cow = spawn(Animals.class, null);
        // Plain butcher takes only the unnamed monster, and the reply counts removals by kind.
        assertTrue(run("/wc butcher 20").contains("0 added, 1 removed (1 creeper)"));
        assertFalse(monster.isValid());
        assertTrue(named.isValid() && cow.isValid());
        // --animals and --named widen the set, so the cow and the named monster go too.
        run("/wc butcher 20 --animals --named");
        assertFalse(named.isValid() || cow.isValid());
        // undo restores only the last butcher's two entities.
        assertTrue(run("/wc undo").contains("2 entities back"));
        // butcher takes at most one number.
        assertTrue(run("/wc butcher 5 6").contains("Usage: /wc butcher"));
        assertTrue(run("/wc butcher --dragons").contains("Unknown option '--dragons'"));
        assertTrue(run("/wc butcher 9999").contains("at most 128"));
    }

    @Test
    void removeEntities() {
        // An item and a painting stand side by side; each type name picks one and leaves the
        // other.
        Entity item = spawn(Item.class, null), painting = spawn(Painting.class, null);
        run("/wc remove items 30");
        assertFalse(item.isValid());
        assertTrue(painting.isValid());
        // The singular 'painting' works as well as the plural 'items'.
        run("/wc remove painting 30");
        assertFalse(painting.isValid());
        // A near miss gets a suggestion; 'player' is refused as a type to remove.
        assertTrue(run("/wc remove zombe").contains("Unknown entity type 'zombe' (did you mean 'zombie'?)"));
        assertTrue(run("/wc remove player").contains("Unknown entity type 'player'"));
        assertTrue(run("/wc remove").contains("Usage: /wc remove"));
    }

    @Test
    void ascendDescendUnstuck() {
        // The player starts at y 65 under a stone at y 70; ascend 2 asks for two levels but only
        // one exists, so it lands on the stone at y 71.
        run("setblock 0 70 0 minecraft:stone");
        assertTrue(run("/wc ascend 2").contains("Moved to 0 71 0"));
        assertEquals(71, host.player().getLocation().getBlockY());
        assertTrue(run("/wc ascend").contains("No free spot above you"));
        // descend returns to the first free spot below, y 65, and a second descend finds nothing
        // further.
        assertTrue(run("/wc descend").contains("Moved to 0 65 0"));
        assertTrue(run("/wc descend").contains("No free spot below you"));
        assertTrue(run("/wc ascend x").contains("Usage: /wc ascend"));
        // Stone now fills the player's feet and head blocks at y 65 and 66, so unstuck lifts the
        // player to the first free spot, y 67.
        run("setblock 0 65 0 minecraft:stone", "setblock 0 66 0 minecraft:stone");
        assertTrue(run("/wc unstuck").contains("Moved to 0 67 0"));
    }

    @Test
    void ceilAndUp() {
        // ceil puts glass at y 67 and the player on it at y 68, which leaves the blocks at 68 and
        // 69 free under the ceiling at y 70.
        run("setblock 0 70 0 minecraft:stone", "/wc ceil");
        assertEquals("minecraft:glass", block(0, 67, 0));
        assertEquals(68, host.player().getLocation().getBlockY());
        run("/wc undo");
        assertEquals("minecraft:air", block(0, 67, 0));
        // up 10 and up 0 are both refused while the stone at y 70 sits above.
        assertTrue(run("/wc up 10").contains("There is no room up there"));
        assertTrue(run("/wc up 0").contains("There is no room up there"));
        assertTrue(run("/wc up").contains("Usage: /wc up"));
        // From y 71, above the stone and with flying on, up 5 reaches y 76, and the block under
        // the player at y 75 stays air.
        assertTrue(run("tp 0.5 71 0.5", "fly true", "/wc up 5").contains("Moved to 0 76 0"));
        assertEquals("minecraft:air", block(0, 75, 0));
        // Open sky above y 76 gives no ceiling.
        assertTrue(run("/wc ceil").contains("There is no ceiling above you"));
    }

    @Test
    void thruAndJumpto() {
        // A wall two blocks high at x 3, in the player's path when facing yaw -90.
        run("setblock 3 65 0 minecraft:stone", "setblock 3 66 0 minecraft:stone");
        // Yaw -90 faces +x, so thru crosses the wall to x 4; yaw 90 faces -x, where nothing
        // stands.
        assertTrue(run("tp 0.5 65 0.5 -90 0", "/wc thru").contains("Moved to 4 65 0"));
        assertTrue(run("tp 0.5 65 0.5 90 0", "/wc thru").contains("No wall to pass through ahead"));
        // jumpto lands on top of the sighted two-high wall, at y 67.
        assertTrue(run("tp 0.5 65 0.5 -90 0", "/wc jumpto").contains("Moved to 3 67 0"));
        // A pitch of -60 looks upward into open sky.
        assertTrue(run("look -90 -60", "/wc jumpto").contains("No block in sight within 200 blocks"));
    }
}
