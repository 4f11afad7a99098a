/*
 * Checks both sides of StateTable. The first test parses a state string's bracketed properties and
 * writes them back. The second interns whole states into numeric ids, from which the state, the
 * bare material and the properties can be read again.
 */
package dev.leo.worldcraft.block;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class StateTableTest {

    @Test
    void stateStringsRoundTripInOrder() {
        String s = "minecraft:oak_stairs[facing=north,half=top,shape=straight]";
        Map<String, String> p = StateTable.parseProperties(s);
        // Property order follows the string, which the round trip on the next line relies on.
        assertEquals(List.of("facing", "half", "shape"), List.copyOf(p.keySet()));
        assertEquals(s, StateTable.withProperties("minecraft:oak_stairs", p));
        // Spaces around names and values are trimmed.
        assertEquals(Map.of("facing", "north", "half", "top"), StateTable.parseProperties("x[ facing = north ,half=top]"));
        assertTrue(StateTable.parseProperties("minecraft:stone").isEmpty());
        // An empty property map writes no brackets.
        assertEquals("minecraft:stone", StateTable.withProperties("minecraft:stone", Map.of()));
    }

    @Test
    void internGivesDenseIdsAndSplitsTheState() {
        StateTable t = new StateTable();
        // Ids start at 0 and grow by one per new state, and a repeat gets its old id. A different
        // property value is a new state, so water at level 1 gets id 2.
        assertEquals(0, t.intern("minecraft:stone"));
        assertEquals(1, t.intern("minecraft:water[level=0]"));
        assertEquals(0, t.intern("minecraft:stone"));
        assertEquals(2, t.intern("minecraft:water[level=1]"));
        assertEquals("minecraft:water[level=1]", t.state(2));
        assertEquals("minecraft:water", t.material(2));
        assertEquals(Map.of("level", "1"), t.properties(2));
        assertEquals("minecraft:stone", t.material(0));
        assertTrue(t.properties(0).isEmpty());
    }
}
