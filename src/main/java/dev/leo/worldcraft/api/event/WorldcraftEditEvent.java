/*
 * Cancellable edit event. The cancel flag and the reason are kept apart: setCancelReason sets
 * both, while setCancelled changes only the flag. The same static handler-list rule as the done
 * event applies.
 */
package dev.leo.worldcraft.api.event;

import java.util.UUID;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

/**
 * Cancellable event for a Worldcraft edit: listeners may cancel the
 * operation, optionally with a reason via {@link #setCancelReason(String)}.
 */
public class WorldcraftEditEvent extends EditEventBase implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private boolean cancelled;
    /**
     * Never null: it starts empty and setCancelReason maps null to an empty string.
     */
    private String reason = "";

    public WorldcraftEditEvent(
            CommandSender actor, UUID actorId, String actorName,
            Plugin plugin, String kind, String detail, World world,
            int[] min, int[] max, long volume) {
        super(actor, actorId, actorName, plugin, kind,
                detail, world, min, max, volume);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /** Cancel the edit. */
    @Override
    public void setCancelled(boolean cancel) {
        // The reason is left alone, so clearing the cancellation after setCancelReason keeps the
        // old reason text.
        this.cancelled = cancel;
    }

    /** Reason reported if the edit is blocked. */
    public String getCancelReason() {
        return reason;
    }

    /** Sets the reason and cancels the edit. */
    public void setCancelReason(String reason) {
        this.reason = reason == null ? "" : reason;
        // Setting any reason, even null or empty, always cancels the edit.
        this.cancelled = true;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
