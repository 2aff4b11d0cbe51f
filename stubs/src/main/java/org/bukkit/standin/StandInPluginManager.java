// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Keeps the registered event handlers and calls them: by priority from LOWEST to MONITOR, in
 * registration order within a priority.
 */
public final class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType,
                           EventPriority priority, boolean ignoreCancelled) {
    }

    private final StandInServer server;
    private final List<Handler> handlers = new ArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /**
     * Unlike Bukkit, which throws when the plugin is not enabled, this accepts a listener from a
     * disabled plugin; its handlers are skipped by callEvent until the plugin is enabled.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, while Bukkit also registers the listener class's own
        // non-public handler methods.
        Method[] methods = listener.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            handlers.add(new Handler(plugin, listener, method, parameters[0], annotation.priority(), annotation.ignoreCancelled()));
        }
        // List.sort is stable: registration order stays within a priority.
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    void unregisterAll(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    /** Calls the handlers of the enabled plugins for this event. */
    void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.plugin.isEnabled() || !handler.eventType.isInstance(event)
                    || handler.ignoreCancelled && event instanceof Cancellable && event.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException exception) {
                server.reportError("Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin.getName(),
                        exception.getCause());
            } catch (IllegalAccessException exception) {
                server.reportError("Could not call " + handler.method, exception);
            }
        }
    }
}
