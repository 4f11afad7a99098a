/*
 * Read-only event for a finished edit. It adds the edit id, the changed-block count and a
 * completion flag to the shared base data. It owns its own static handler list, as Bukkit requires
 * of every event class.
 */
package dev.leo.worldcraft.api.event;

import java.util.UUID;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

/**
 * Event for a finished Worldcraft edit. Read-only: {@link WorldcraftEditEvent}
 * is the cancellable one.
 *
 * <p>{@link #isCompleted()} tells whether the edit ran to the end, and
 * {@link #getChanged()} carries the number of changed blocks.</p>
 */
public class WorldcraftEditDoneEvent extends EditEventBase {

    /**
     * Bukkit looks up listeners through this class's static getHandlerList(), so this list must be
     * static and returned by both the static and the instance method.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final int id;
    private final long changed;
    private final boolean completed;

    public WorldcraftEditDoneEvent(CommandSender actor, UUID actorId, String actorName, Plugin plugin, String kind,
            String detail, World world, int[] min, int[] max, long volume, int id, long changed, boolean completed) {
        super(actor, actorId, actorName, plugin, kind, detail, world, min, max, volume);
        this.id = id;
        this.changed = changed;
        // The three values are stored as given and have no setters, so listeners cannot alter
        // them.
        this.completed = completed;
    }

    /** Id of the edit. */
    public int getId() {
        return id;
    }

    /** Number of blocks that have actually changed. */
    public long getChanged() {
        return changed;
    }

    /** true if the edit ran to the end. */
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
