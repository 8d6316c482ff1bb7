// Stand-in for Bukkit's org.bukkit.plugin.PluginManager: the plugins by name, enabling and
// disabling them, and the @EventHandler methods of their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private final PluginLoader loader;
	private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
	private final List<Handler> handlers = new ArrayList<>();

	private static class Handler {
		final JavaPlugin plugin;
		final Object listener;
		final Method method;

		Handler(JavaPlugin plugin, Object listener, Method method) {
			this.plugin = plugin;
			this.listener = listener;
			this.method = method;
		}
	}

	public PluginManager(PluginLoader loader) {
		this.loader = loader;
	}

	// Loads a plugin jar through the server's PluginLoader and registers it
	public JavaPlugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException, UnknownDependencyException {
		JavaPlugin plugin = loader.loadPlugin(file);
		addPlugin(plugin);
		return plugin;
	}

	public JavaPlugin getPlugin(String name) {
		return plugins.get(name);
	}

	/**
	 * Gives a copied collection, where Bukkit's getPlugins gives a Plugin array.
	 */
	public Collection<JavaPlugin> getPlugins() {
		return new ArrayList<>(plugins.values());
	}

	// A plugin of the same name is replaced
	void addPlugin(JavaPlugin plugin) {
		plugins.put(plugin.getDescription().getName(), plugin);
	}

	public void enablePlugin(JavaPlugin plugin) {
		if (plugin.isEnabled()) {
			return;
		}
		String name = plugin.getDescription().getName();
		Bukkit.getLogger().info("[" + name + "] Enabling " + name + " v" + plugin.getDescription().getVersion());
		try {
			plugin.setEnabled(true);
		} catch (Throwable t) {
			Bukkit.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name + ": " + t);
			disablePlugin(plugin);
		}
	}

	public void disablePlugin(JavaPlugin plugin) {
		if (plugin == null || !plugin.isEnabled()) {
			return;
		}
		String name = plugin.getDescription().getName();
		Bukkit.getLogger().info("[" + name + "] Disabling " + name + " v" + plugin.getDescription().getVersion());
		try {
			plugin.setEnabled(false);
		} catch (Throwable t) {
			Bukkit.getLogger().log(Level.SEVERE, "Error occurred while disabling " + name + ": " + t);
		}
		for (Iterator<Handler> it = handlers.iterator(); it.hasNext();) {
			if (it.next().plugin == plugin) {
				it.remove();
			}
		}
		Bukkit.getScheduler().cancelTasks(plugin);
	}

	// Disables every plugin, the last loaded first, and forgets them all
	public void clearPlugins() {
		List<JavaPlugin> all = new ArrayList<>(plugins.values());
		for (int i = all.size() - 1; i >= 0; i--) {
			disablePlugin(all.get(i));
		}
		plugins.clear();
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		// Only public methods are scanned and a disabled plugin is accepted, where Bukkit also
		// takes the listener class's own non-public handlers and throws
		// IllegalPluginAccessException for a disabled plugin.
		for (Method m : listener.getClass().getMethods()) {
			if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) {
				m.setAccessible(true);
				handlers.add(new Handler(plugin, listener, m));
			}
		}
	}

	// Each handler gets the events of exactly its parameter's class
	public void callEvent(Event event) {
		// Handlers run in registration order, ignoring the annotation's priority and
		// ignoreCancelled, which Bukkit uses to order handlers and to skip cancelled events.
		for (Handler h : new ArrayList<>(handlers)) {
			if (h.method.getParameterTypes()[0] == event.getClass()) {
				try {
					h.method.invoke(h.listener, event);
				} catch (InvocationTargetException e) {
					Bukkit.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
							+ h.plugin.getDescription().getName() + ": " + e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
