// Stand-in of the Paper API: one @EventHandler method of a registered listener.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public record Handler(Listener listener, Plugin plugin, Method method, EventPriority priority, boolean ignoreCancelled) {

    /** Passes the event on unless it is of another class or cancelled while the handler ignores cancelled events. */
    void call(Event event) {
        if (!method.getParameterTypes()[0].isInstance(event)) return;
        if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) return;
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                    + plugin.getName(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
