// Stand-in (stubs/) for the Paper API, which no registry here serves: only what RBXTituls calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final List<Handler> handlers = new ArrayList<>();
    private JavaPlugin plugin;

    private record Handler(Listener listener, Method method) {
    }

    public void enablePlugin(JavaPlugin plugin) {
        this.plugin = plugin;
        plugin.setEnabled(true);
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
        handlers.clear();
    }

    // PlaceholderAPI's stand-in is always there.
    public boolean isPluginEnabled(String name) {
        return name.equals("PlaceholderAPI") || plugin != null && plugin.isEnabled() && plugin.getName().equals(name);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            // The plugin argument is ignored, whereas Paper throws when that plugin is not
            // enabled.
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) handlers.add(new Handler(listener, method));
        }
    }

    // Calls each @EventHandler method whose parameter takes this event.
    public void callEvent(Object event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                // Paper logs a handler's exception and goes on to the next handler; here it stops
                // the dispatch.
                throw new IllegalStateException(exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
