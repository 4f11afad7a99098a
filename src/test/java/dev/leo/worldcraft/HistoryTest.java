/*
 * Undo and redo, history, clear history, confirm, cancel and jobs, and the history that
 * a restart reads back.
 */
package dev.leo.worldcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Checks undo, redo and the per-player history, typing commands as the op player and as Bob, who
 * joins with only worldcraft.use. Most edits fill a 3 × 3 × 3 box at y -60 to -58, which is 27
 * blocks, so the counts in the replies are fixed. host.type leaves an edit running, as the busy
 * replies show. That running edit is then refused, cancelled or listed as a job.
 */
class HistoryTest extends PluginTest {

    /**
     * The reply Bob gets when a command needs more than worldcraft.use.
     */
    private static final String REFUSED = "[Bob] [WC] You don't have permission for that";

    @Test
    void undoAndRedo() {
        assertTrue(run("/wc undo").contains("Nothing to undo for Tester"));
        run("/wc pos1 0 -60 0", "/wc pos2 2 -58 2", "/wc set glass");
        host.type("/wc set dirt");
        // The dirt edit typed just before is still running, so undo is refused.
        assertTrue(run("/wc undo").contains("Wait for your running edits to finish"));
        // A count of 2 undoes both the dirt edit and the glass edit; the reply names the older
        // one, and the block returns to stone.
        assertTrue(run("/wc undo 2").contains("Undone #1 set glass of Tester: 27 blocks"));
        assertEquals("minecraft:stone", block(2, -58, 2));
        run("/wc redo");
        assertEquals("minecraft:glass", block(2, -58, 2));
        assertTrue(run("/wc undo 0").contains("Usage: /wc undo"));
        assertTrue(run("/wc undo --player Nobody").contains("No stored edits for Nobody"));
        run("join Bob", "as Bob perm worldcraft.use", "as Bob /wc pos1 5 -60 5", "as Bob /wc pos2 5 -60 5", "as Bob /wc set glass");
        // Undoing another player's edits needs more than worldcraft.use, while the op may undo
        // Bob's.
        assertTrue(run("as Bob /wc undo --player Tester").contains(REFUSED));
        assertTrue(run("/wc undo --player Bob").contains("Undone #1 set glass of Bob: 1 blocks"));
        assertEquals("minecraft:stone", block(5, -60, 5));
    }

    @Test
    void history() {
        assertTrue(run("/wc history").contains("Tester has no stored edits"));
        run("/wc pos1 0 -60 0", "/wc pos2 2 -58 2", "/wc set glass", "/wc set dirt", "/wc undo");
        String out = run("/wc history");
        // Listed newest first: the dirt edit marked undone, then the glass edit.
        assertTrue(out.contains("Edits of Tester (2), newest first:\n #2 set dirt: 27 blocks in world, "), out);
        assertTrue(out.contains("(undone)\n #1 set glass: 27 blocks in world, "), out);
        assertTrue(run("/wc history Nobody").contains("No stored edits for Nobody"));
        assertTrue(run("join Bob", "as Bob perm worldcraft.use", "as Bob /wc history Tester").contains(REFUSED));
    }

    @Test
    void historySurvivesRestartAndIsPruned() throws Exception {
        run("/wc pos1 0 -60 0", "/wc pos2 2 -58 2", "/wc set glass", "/wc set dirt");
        // With one edit kept per player, only the dirt edit is left after the restart.
        Files.writeString(folder.resolve("plugins/Worldcraft/config.yml"), "history:\n  max_per_player: 1\n");
        host.restart();
        assertTrue(run("/wc undo").contains("Undone #2 set dirt of Tester: 27 blocks"));
        assertEquals("minecraft:glass", block(0, -60, 0));
        assertTrue(run("/wc undo").contains("Nothing to undo for Tester"));
    }

    @Test
    void clearHistoryAsksFirst() {
        assertTrue(run("/wc clearhistory").contains("You have no stored edits to clear"));
        run("/wc pos1 0 -60 0", "/wc pos2 2 -58 2", "/wc set glass");
        // The history stays in place until the confirm.
        assertTrue(run("/wc clearhistory").contains("This deletes your 1 stored edits: /wc confirm within 120 seconds"));
        assertTrue(run("/wc history").contains("#1 set glass"));
        assertTrue(run("/wc confirm").contains("Deleted 1 stored edits"));
        assertTrue(run("/wc history").contains("Tester has no stored edits"));
    }

    @Test
    void confirmPreview() {
        assertTrue(run("/wc confirm").contains("Nothing waits for /wc confirm"));
        run("/wc pos1 0 -60 0", "/wc pos2 2 -58 2");
        assertTrue(run("/wc set glass --preview", "block 0 -60 0").contains("minecraft:stone (shown as minecraft:glass)"));
        assertTrue(run("/wc confirm").contains("changed 27 blocks"));
        assertEquals("minecraft:glass\n", run("block 0 -60 0"));
    }

    @Test
    void cancelPendingThenRunning() {
        assertTrue(run("/wc cancel").contains("Nothing to cancel"));
        // 100 × 5 × 100 is 50,000 blocks, exactly the limit, and large enough to still be running
        // when it is cancelled.
        run("/wc pos1 -50 -63 -50", "/wc pos2 49 -59 49", "/wc set glass --preview");
        assertTrue(run("/wc cancel").contains("[WC] Cancelled\n"));
        assertTrue(run("/wc confirm").contains("Nothing waits for /wc confirm"));
        host.type("/wc set glass");
        // The stopped edit stays in the history marked cancelled, and undo can still revert what
        // it changed.
        assertTrue(run("/wc cancel").contains("Cancelled 1 running edits"));
        assertTrue(run("/wc history").contains("(cancelled)"));
        assertTrue(run("/wc undo").contains("Undone #1 set glass"));
    }

    @Test
    void jobsListAndCancelById() {
        run("/wc pos1 -50 -63 -50", "/wc pos2 49 -59 49", "join Bob", "as Bob perm worldcraft.use");
        assertTrue(run("as Bob /wc jobs cancel 1").contains(REFUSED));
        assertTrue(run("/wc jobs cancel abc").contains("Usage: /wc jobs [cancel id]"));
        assertTrue(run("/wc jobs cancel 9").contains("There is no job #9"));
        host.type("/wc set glass");
        // Job #1 shows 0% and waiting.
        assertTrue(run("/wc jobs").contains(" #1 set by Tester: 0% (waiting)"));
        host.type("/wc set dirt");
        // The leading '#' is accepted, and cancelling job 2 leaves job 1's glass in place.
        assertTrue(run("/wc jobs cancel #2").contains("Job #2 cancelled"));
        assertEquals("minecraft:glass", block(0, -60, 0));
    }
}
