/*
 * The self test and the public API as another plug-in uses it: the service lookup, selections,
 * set, replace, paste, undo and the edit events.
 */
package dev.leo.worldcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.leo.worldcraft.api.EditResult;
import dev.leo.worldcraft.api.WorldcraftApi;
import dev.leo.worldcraft.api.event.WorldcraftEditDoneEvent;
import dev.leo.worldcraft.api.event.WorldcraftEditEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BlockVector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * Drives the plug-in's public API the way a second plug-in would, next to the self-test command.
 * Setup builds that caller plug-in and registers a listener under it that vetoes every replace
 * edit and records each finished edit in done as kind and changed count. The tests can then check
 * both the refusal path and the done events. Edits return futures that are completed by scheduled
 * work, so result and failure call host.settle before they join.
 */
class ApiTest extends PluginTest {

    private JavaPlugin caller;
    private WorldcraftApi api;
    private World world;
    private final List<String> done = new ArrayList<>();

    /** A second plug-in that looks the API up and listens to the edit events. */
    @BeforeEach
    void caller() {
        // LOADING holds the caller's server, metadata and data folder only around the construction
        // of the anonymous JavaPlugin, and the finally removes it even when the constructor
        // throws.
        Host.LOADING.set(new Host.Loading(host.server(),
                new Host.Meta("Caller", "1", "", Map.of(), Map.of()), folder.resolve("caller").toFile()));
        try {
            caller = new JavaPlugin() { };
        } finally {
            Host.LOADING.remove();
        }
        host.server().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onEdit(WorldcraftEditEvent e) {
                // Cancelling with a reason makes any replace end as REFUSED with this text in its
                // reason, as setReplaceVetoAndUndo checks.
                if (e.getKind().equals("replace")) {
                    e.setCancelled(true);
                    e.setCancelReason("no replacing here");
                }
            }

            @EventHandler
            public void onDone(WorldcraftEditDoneEvent e) {
                // Entries read like "set 27" after the 3×3×3 set below.
                done.add(e.getKind() + " " + e.getChanged());
            }
        }, caller);
        api = WorldcraftApi.get();
        world = host.world();
    }

    /**
     * The host is settled first so the scheduled work has run before join reads the result.
     */
    private EditResult result(CompletableFuture<EditResult> f) {
        host.settle();
        return f.join();
    }

    /**
     * An API failure arrives as a CompletionException wrapping the API's own exception, and its
     * message is what the tests compare.
     */
    private String failure(CompletableFuture<EditResult> f) {
        host.settle();
        return assertThrows(CompletionException.class, f::join).getCause().getMessage();
    }

    @Test
    void selfTestPasses() {
        // Without a prior save the self test stops and asks for save-all flush; after "save" it
        // runs and reports both backups and the API.
        assertTrue(run("/wc selftest").contains("run save-all flush first"));
        String out = run("save", "/wc selftest");
        assertTrue(out.contains("Backups work") && out.contains("API 1 works"), out);
        assertTrue(run("/wc history Selftest").contains("set selftest: 216 blocks"));
    }

    @Test
    void versionsAndSelections() {
        assertEquals(1, api.apiVersion());
        assertEquals("1.0.0", api.pluginVersion());
        assertTrue(api.selection(host.player()).isEmpty());
        api.select(host.player(), world, new BlockVector(0, 60, 0), new BlockVector(2, 61, 3));
        // 0..2 by 60..61 by 0..3, inclusive, is 3×2×4 = 24 blocks.
        assertEquals(24, api.selection(host.player()).orElseThrow().volume());
        assertTrue(run("/wc sel").contains("0 60 0 to 2 61 3"));
        api.clearSelection(host.player());
        assertTrue(api.selection(host.player()).isEmpty());
        // Reading the selection from another thread fails, and the message names the main thread.
        CompletableFuture<Boolean> async = CompletableFuture.supplyAsync(() -> api.selection(host.player()).isEmpty());
        assertTrue(assertThrows(CompletionException.class, async::join).getCause().getMessage().contains("main thread"));
    }

    @Test
    void setReplaceVetoAndUndo() {
        BlockVector a = new BlockVector(0, 80, 0);
        BlockVector b = new BlockVector(2, 82, 2);
        EditResult set = result(api.edit(caller).in(world, a, b).set("glass"));
        assertEquals(EditResult.Status.DONE, set.status());
        // 0..2 on each axis, inclusive, gives 3×3×3 = 27 changed blocks.
        assertEquals(27, set.changed());
        assertEquals("minecraft:glass", block(1, 81, 1));
        assertEquals(List.of("set 27"), done);
        EditResult vetoed = result(api.edit(caller).in(world, a, b).replace("glass", "stone"));
        assertEquals(EditResult.Status.REFUSED, vetoed.status());
        assertTrue(vetoed.reason().contains("no replacing here"));
        assertEquals("minecraft:glass", block(1, 81, 1));
        // With no in(...) there is nowhere to edit, so the future fails instead of completing as
        // REFUSED.
        assertTrue(failure(api.edit(caller).set("glass")).startsWith("Say where first"));
        assertEquals("The pattern is empty", failure(api.edit(caller).in(world, a, b).set("")));
        assertEquals("undo needs a count of at least 1", failure(api.edit(caller).undo(0)));
        // The refused replace changed nothing, so this undo reverts the set; a second undo then
        // has nothing left and is REFUSED.
        EditResult undo = result(api.edit(caller).undo(1));
        assertEquals(27, undo.changed());
        assertEquals("minecraft:air", block(1, 81, 1));
        assertEquals(EditResult.Status.REFUSED, result(api.edit(caller).undo(1)).status());
    }

    @Test
    void pasteSchematicSkipsAir() {
        // The saved schematic hut is a 2×1×1 strip: stone at x 0, air at x 1.
        run("/wc pos1 0 90 0", "/wc pos2 1 90 0", "/wc set stone", "setblock 1 90 0 minecraft:air",
                "tp 0 90 0", "/wc copy", "/wc schem save hut");
        run("setblock 11 90 10 minecraft:dirt");
        BlockVector at = new BlockVector(10, 90, 10);
        // With the last argument true the air of the schematic leaves the dirt at 11 90 10; the
        // paste with false writes the air over it.
        assertEquals(EditResult.Status.DONE, result(api.edit(caller).paste("hut", world, at, 0, true)).status());
        assertEquals("minecraft:stone", block(10, 90, 10));
        assertEquals("minecraft:dirt", block(11, 90, 10));
        result(api.edit(caller).paste("hut", world, at, 0, false));
        assertEquals("minecraft:air", block(11, 90, 10));
        // A rotation of 45 fails, and a schematic name that was never saved fails with some
        // message.
        assertEquals("The rotation must be a multiple of 90", failure(api.edit(caller).paste("hut", world, at, 45, true)));
        assertFalse(failure(api.edit(caller).paste("nosuch", world, at, 0, true)).isEmpty());
    }
}
