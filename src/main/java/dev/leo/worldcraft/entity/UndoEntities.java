/*
 * Builds the entity half of undo and redo from a journal entry that may still be loading. Each
 * factory gives its stage a supplier that returns null until the future completes normally, which
 * makes the stage wait. After that the supplier builds the list from the loaded entry, and the
 * direction flag picks which recorded list to use. Kill targets ids as they are now, while Spawn
 * carries the recorded ids so a sink remap can link the two.
 */
package dev.leo.worldcraft.entity;

import dev.leo.worldcraft.history.Journal;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Journal entries as entity stages. Both stages wait until the entry has loaded and
 * never finish if loading failed.
 */
public final class UndoEntities {

    private UndoEntities() {}

    /**
     * Removes the entities the direction says must go: on undo those the entry added
     * ({@code entitiesIn}), on redo those it removed ({@code entitiesOut}). Each is
     * looked up by the uuid it currently has and must still be of the recorded type.
     */
    public static EntityStage.Kill kill(EntityWorld world, CompletableFuture<Journal.Data> data, boolean redo) {
        return new EntityStage.Kill(world, () -> {
            Journal.Data d = loaded(data);
            if (d == null) return null;
            List<Journal.EntityChange> list = redo ? d.entitiesOut : d.entitiesIn;
            // Each recorded id is looked up through d.current, so the target is the entity's
            // present id; the type to match comes from the recorded copy.
            return list.stream()
                       .map(c -> new EntityStage.Target(d.current(c.id()), c.copy().type()))
                       .toList();
        });
    }

    /**
     * Places the entities the direction says must come back: on undo those the entry
     * removed ({@code entitiesOut}), on redo those it added ({@code entitiesIn}). Each
     * carries its recorded id so the sink can map it to the new one.
     */
    public static EntityStage.Spawn spawn(EntityWorld world, CompletableFuture<Journal.Data> data, boolean redo, EntitySink sink) {
        return new EntityStage.Spawn(world, () -> {
            Journal.Data d = loaded(data);
            if (d == null) return null;
            List<Journal.EntityChange> list = redo ? d.entitiesIn : d.entitiesOut;
            // Each recorded copy is spawned as stored, with its recorded id passed as original so
            // Spawn reports a remap.
            return list.stream()
                       .map(c -> new EntityStage.Item(c.id(), c.copy()))
                       .toList();
        }, sink);
    }

    private static Journal.Data loaded(CompletableFuture<Journal.Data> data) {
        // Checking isDone first keeps join() from blocking. A failed future yields null on every
        // call, so the stage keeps returning false.
        return data.isDone() && !data.isCompletedExceptionally() ? data.join() : null;
    }
}
