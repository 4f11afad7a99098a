/*
 * Biomes and nature: biomelist, biomeinfo, setbiome, forest and forestgen with the forest brush and
 * the tree tool, flora and pumpkins, on the flat world whose grass lies at y 64.
 */
package dev.leo.worldcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Checks the biome and plant commands on the flat world, where grass lies at y 64, by running them
 * as the player. Plants and trees are judged by how many blocks of a kind appear in a box, counted
 * by count. Biomes are read back at single points. Each test also tries wrong arguments, or places
 * where nothing can grow, and expects the matching reply.
 */
class NatureTest extends PluginTest {

    /** How many blocks of the material lie in the box. */
    private int count(String material, int x1, int y1, int z1, int x2, int y2, int z2) {
        int n = 0;
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++)
                    if (block(x, y, z).startsWith("minecraft:" + material + "[") || block(x, y, z).equals("minecraft:" + material)) n++;
        return n;
    }


    @Test
    void biomeList() {
        String out = run("/wc biomelist 2 forest");
        assertTrue(out.contains("2 biomes, page 1 of 1") && out.contains(" dark_forest\n forest\n"), out);
        // The number does not fit an int, and the parse error text is passed back.
        assertTrue(run("/wc biomelist 99999999999").contains("For input string: \"99999999999\""));
    }

    @Test
    void biomeInfo() {
        assertTrue(run("/wc biomeinfo -p").contains("Biome at 0 65 0: plains"));
        // Looking straight down from y 65 targets the grass at 64.
        assertTrue(run("look 0 90", "/wc biomeinfo --target").contains("Biome at 0 64 0: plains"));
        String out = run("/wc pos1 0 60 0", "/wc pos2 9 62 9", "/wc biomeinfo");
        // 10 × 3 × 10 is 300 blocks, all plains.
        assertTrue(out.contains("1 biomes in 300 blocks") && out.contains("plains: 100.0%"), out);
        assertTrue(run("/wc biomeinfo plains").contains("Usage: /wc biomeinfo"));
    }

    @Test
    void setBiome() {
        run("/wc pos1 0 60 0", "/wc pos2 9 62 9");
        // Biomes sit in 4 × 4 × 4 cells: x and z from 0 to 9 touch cells 0–3, 4–7 and 8–11, and y
        // 60 to 62 touches one cell, so 3 × 3 × 1 is 9.
        assertTrue(run("/wc setbiome desert").contains("Setting 9 biome cells to desert"));
        assertEquals("desert", biome(9, 62, 9));
        // x 12 starts the next cell, outside the change.
        assertEquals("plains", biome(12, 62, 9));
        run("/wc setbiome forest --here");
        assertEquals("forest", biome(0, 65, 0));
        // Two undos revert both biome edits.
        run("/wc undo", "/wc undo");
        assertEquals("plains", biome(9, 62, 9));
        assertTrue(run("/wc setbiome plainz").contains("Unknown biome 'plainz' (did you mean 'plains'?). See /wc biomelist"));
        assertTrue(run("/wc setbiome").contains("Usage: /wc setbiome"));
    }

    @Test
    void forestToolsAndMistakes() {
        assertTrue(run("/wc pos1 0 60 0", "/wc pos2 20 75 20", "/wc forest birch 10").contains("trees grew"));
        assertTrue(count("birch_log", 0, 65, 0, 20, 65, 20) > 5);
        assertTrue(count("birch_leaves", 0, 66, 0, 20, 75, 20) > 50);
        run("tp 60 65 60", "/wc forestgen 6 20 spruce");
        assertTrue(count("spruce_log", 54, 65, 54, 66, 65, 66) > 5);
        run("hold blaze_rod", "/wc tool tree cherry", "tp 100 65 100 0 90", "right");
        assertEquals("minecraft:cherry_log[axis=y]", block(100, 65, 100));
        // Two stone blocks stand above the target, and the player faces them from z 123.5.
        run("setblock 120 66 120 stone", "setblock 120 67 120 stone", "tp 120.5 65 123.5 180 0");
        assertTrue(run("right").contains("No room for a tree here"));
        run("hold golden_shovel", "/wc brush forest oak 5 20", "tp 140 65 140 0 90", "right");
        assertTrue(count("oak_log", 135, 65, 135, 145, 65, 145) > 3);
        assertTrue(run("/wc forest oak 150").contains("The density is a % from 0 to 100 ('150')"));
        assertTrue(run("/wc forest mytree").contains("Unknown tree 'mytree'. Trees: oak, big_oak"));
        // The reply quotes the cap of 32 set by nature.max_size.
        assertTrue(run("/wc forestgen 100").contains("The size 100 is out of range (1..32, nature.max_size)"));
        assertTrue(run("/wc pos1 0 100 0", "/wc pos2 5 105 5", "/wc forest").contains("No ground here a tree can grow on"));
    }

    @Test
    void flora() {
        run("/wc pos1 0 64 0", "/wc pos2 9 64 4", "/wc set sand", "/wc pos2 9 66 9", "/wc flora 100");
        // Flora 100 puts a dead bush or a cactus on every sand block, and 10 × 5 is 50.
        assertEquals(50, count("dead_bush", 0, 65, 0, 9, 65, 4) + count("cactus", 0, 65, 0, 9, 65, 4));
        assertTrue(count("short_grass", 0, 65, 5, 9, 65, 9) > 20);
        assertTrue(run("/wc flora oak").contains("Usage: /wc flora"));
        assertTrue(run("/wc pos1 0 100 0", "/wc pos2 5 105 5", "/wc flora").contains("Nothing can grow here"));
    }

    @Test
    void pumpkins() {
        run("/wc pumpkins 3 100");
        assertTrue(count("pumpkin", -3, 65, -3, 3, 65, 3) > 0);
        assertTrue(count("oak_leaves", -3, 65, -3, 3, 65, 3) > 0);
        // From y 200 the command finds no grass.
        assertTrue(run("tp 0 200 0", "/wc pumpkins 3").contains("No grass here for pumpkins"));
    }
}
