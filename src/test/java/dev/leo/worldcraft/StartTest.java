/*
 * The start: help and hints, tab completion, limits, styles, the wand, selection info and
 * outline, reload and validate.
 */
package dev.leo.worldcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {

    @Test
    void helpAndHints() {
        // help lists each command together with its argument names.
        assertTrue(run("/wc help").contains("/wc set pattern"));
        assertTrue(run("/wc help set").contains("Example: /wc set"));
        // An unknown command is compared with the known names, and the close one is offered.
        assertTrue(run("/wc sett").contains("(did you mean 'set'?)"));
        assertTrue(run("/wc help sett").contains("(did you mean 'set'?)"));
    }

    @Test
    void tabCompletion() {
        // Completion prints the candidates joined by spaces and ended by a newline. An unknown
        // subcommand gives only the newline.
        assertEquals("sel set setbiome selftest\n", run("tab /wc se"));
        assertEquals("\n", run("tab /wc nosuch "));
    }

    @Test
    void limitsAndStyles() {
        assertTrue(run("/wc limits").contains("50,000 blocks"));
        assertTrue(run("/wc styles").contains("basic"));
    }

    @Test
    void wandSelectsCorners() {
        run("/wc wand");
        // /wc wand puts a golden axe in the main hand.
        assertTrue(host.player().getInventory().getItemInMainHand().getType().name().equals("GOLDEN_AXE"));
        // The clicks set corners 3 60 3 and 5 62 7, so x 3..5, y 60..62 and z 3..7 make 3×3×5.
        String out = run("left 3 60 3", "right 5 62 7", "/wc sel");
        assertTrue(out.contains("3 60 3"), out);
        assertTrue(out.contains("3×3×5"), out);
    }

    @Test
    void selectionKindClearAndOutline() {
        assertTrue(run("/wc sel cubiod").contains("(did you mean 'cuboid'?)"));
        run("/wc sel poly", "/wc pos1 0 60 0", "/wc pos2 4 60 0");
        String info = run("/wc sel");
        // Two poly points at x 0 and x 4 on the single layer y 60 enclose 5 blocks.
        assertTrue(info.contains("poly selection in world: 2 points: 0 0, 4 0; y 60 to 60; 5 blocks"), info);
        assertTrue(run("/wc sel hide").contains("hidden"));
        // clear removes the points but keeps the poly kind.
        assertTrue(run("/wc sel clear", "/wc sel").contains("Your poly selection has no points yet"));
    }

    @Test
    void reloadAndValidate() throws Exception {
        assertTrue(run("/wc validate").contains("no problems"));
        // A misspelt key is a warning, not an error, and validate offers the close match.
        Files.writeString(folder.resolve("plugins/Worldcraft/config.yml"), "confirm:\n  above_blokcs: 5\n");
        assertTrue(run("/wc reload").contains("0 errors, 1 warnings"));
        assertTrue(run("/wc validate").contains("did you mean 'above_blocks'"));
        Path terrain = folder.resolve("plugins/Worldcraft/terrain.yml");
        // An unknown option on the small island size adds a second warning. The first remains
        // because config.yml still holds the typo.
        Files.writeString(terrain, Files.readString(terrain).replace("small: {radius: 10}", "small: {radius: 10, height: 5}"));
        assertTrue(run("/wc reload").contains("0 errors, 2 warnings"));
        assertTrue(run("/wc validate").contains("sizes.island.small.height: unknown option"));
    }
}
