// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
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
 * Keeps the loaded plugins and the registered event handlers, and calls those handlers:
 * by priority from LOWEST to MONITOR, in registration order within a priority.
 */
public final class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType,
                           EventPriority priority, boolean ignoreCancelled, long order) {
    }

    private final StandInServer server;
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private long registrations;

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equalsIgnoreCase(name)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return isPluginEnabled(getPlugin(name));
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.contains(plugin) && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Method[] methods = listener.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic() || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            try {
                method.setAccessible(true);
            } catch (RuntimeException ignored) {
                // a public method of a public class can be called without it
            }
            handlers.add(new Handler(plugin, listener, method, parameters[0], annotation.priority(),
                    annotation.ignoreCancelled(), registrations++));
        }
        handlers.sort(Comparator.comparing(Handler::priority).thenComparingLong(Handler::order));
    }

    /** Removes every handler the plugin registered. */
    void unregisterAll(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.plugin.isEnabled() || !handler.eventType.isInstance(event)) {
                continue;
            }
            if (handler.ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException exception) {
                server.reportError("Could not pass event " + event.getEventName() + " to " + handler.plugin.getName(),
                        exception.getCause());
            } catch (IllegalAccessException exception) {
                server.reportError("Could not call " + handler.method + " for " + event.getEventName(), exception);
            }
        }
    }
}
