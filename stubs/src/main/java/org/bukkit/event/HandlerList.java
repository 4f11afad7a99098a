// Stand-in of the Paper API: the listeners registered for one event class, in priority order.
package org.bukkit.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

import standin.Handler;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() { ALL.add(this); }

    /**
     * Adds without checking for a duplicate, which Paper's register rejects with
     * IllegalStateException.
     */
    public void register(Handler handler) {
        handlers.add(handler);
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public List<Handler> getRegisteredListeners() { return handlers; }

    public static void unregisterAll(Listener listener) {
        for (HandlerList l : ALL) l.handlers.removeIf(h -> h.listener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList l : ALL) l.handlers.removeIf(h -> h.plugin() == plugin);
    }
}
