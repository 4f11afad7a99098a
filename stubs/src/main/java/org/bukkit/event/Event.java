// Stand-in of the Paper API: an event that listeners receive through PluginManager.callEvent.
package org.bukkit.event;

public abstract class Event {
    public Event() { }

    /** The listeners of this event's class. */
    public abstract HandlerList getHandlers();
}
