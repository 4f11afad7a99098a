/*
 * Checks the config issue list: the 'did you mean' hint, the closest-name lookup behind it, and
 * how warnings and errors are kept, counted and printed.
 */
package dev.leo.worldcraft.config;

import dev.leo.worldcraft.terrain.BrushSettings;
import dev.leo.worldcraft.tool.ToolKind;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class IssuesTest {

    @Test
    void hintNamesANearKeyOnly() {
        List<String> keys = List.of("radius", "masks", "range");
        // 'mask' is one letter short of 'masks', so the hint names it, wrapped and ready to append
        // after a message.
        assertEquals(" (did you mean 'masks'?)", Issues.hint("mask", keys));
        // Case is ignored and swapped letters still match: RADUIS finds radius.
        assertEquals(" (did you mean 'radius'?)", Issues.hint("RADUIS", keys));
        // A word far from every key, or an empty one, gets an empty string, so a caller can append
        // the hint either way.
        assertEquals("", Issues.hint("colour", keys));
        assertEquals("", Issues.hint("", keys));
    }

    @Test
    void closestTakesNoOrdinaryWordForABrush() {
        // closest gives null for plain words checked against the tool and brush-mode names, while
        // real near misses like 'sphre' and 'smoth' still match.
        for (String w : List.of("stone", "water", "glass", "oak", "hello", "yes"))
            assertNull(Issues.closest(w, ToolKind.ids(true)), w);
        for (String w : List.of("stone", "sand", "dirt", "plant"))
            assertNull(Issues.closest(w, BrushSettings.Mode.ids()), w);
        assertEquals("sphere", Issues.closest("sphre", ToolKind.ids(true)));
        assertEquals("smooth", Issues.closest("smoth", BrushSettings.Mode.ids()));
    }

    @Test
    void issuesKeepOrderAndShowPathOnlyWhenGiven() {
        Issues i = new Issues();
        i.warn("config.yml", "tools.mask", "unknown setting");
        i.error("presets.yml", "", "not valid YAML");
        // An empty path is left out of the printed line, and issues keep the order they were added
        // in.
        assertEquals("config.yml: tools.mask: unknown setting", i.all().get(0).toString());
        assertEquals("presets.yml: not valid YAML", i.all().get(1).toString());
        assertEquals(Issues.Level.ERROR, i.all().get(1).level());
        assertEquals(1, i.errors());
        assertEquals(1, i.warnings());
    }
}
