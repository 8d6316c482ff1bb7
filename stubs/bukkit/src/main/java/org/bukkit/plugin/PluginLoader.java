// Stand-in for Bukkit's org.bukkit.plugin.PluginLoader: loads a plugin jar by its plugin.yml;
// as in Bukkit, the PluginManager's loadPlugin registers it, this one does not. Each jar has its
// own class loader, which also finds the classes of the other plugin jars.
package org.bukkit.plugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginLoader {
	private final Server server;
	private final List<JarLoader> loaders = new ArrayList<>();

	public PluginLoader(Server server) {
		this.server = server;
	}

	public JavaPlugin loadPlugin(File file) throws InvalidPluginException, UnknownDependencyException {
		PluginDescriptionFile description;
		try (JarFile jar = new JarFile(file)) {
			JarEntry entry = jar.getJarEntry("plugin.yml");
			if (entry == null) {
				throw new InvalidPluginException(new FileNotFoundException("Jar does not contain plugin.yml"));
			}
			try (InputStream in = jar.getInputStream(entry)) {
				description = new PluginDescriptionFile(in);
			}
		} catch (IOException | InvalidDescriptionException e) {
			throw new InvalidPluginException(e);
		}
		try {
			JarLoader loader = new JarLoader(file.toURI().toURL());
			loaders.add(loader);
			JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
					.getDeclaredConstructor().newInstance();
			plugin.init(server, this, description, file);
			return plugin;
		} catch (ReflectiveOperationException | ClassCastException | IOException e) {
			throw new InvalidPluginException(e);
		}
	}

	// How the stand-in server registers the plugin it holds itself (file null); loaded jars are
	// registered by the PluginManager
	public void register(JavaPlugin plugin, PluginDescriptionFile description, File file) {
		plugin.init(server, this, description, file);
		Bukkit.getPluginManager().addPlugin(plugin);
	}

	public void disablePlugin(JavaPlugin plugin) {
		Bukkit.getPluginManager().disablePlugin(plugin);
	}

	public void closeLoaders() throws IOException {
		for (JarLoader loader : loaders) {
			loader.close();
		}
		loaders.clear();
	}

	// Looks in its own jar first, then in the other plugin jars, then in the server's classes
	private class JarLoader extends URLClassLoader {
		JarLoader(URL jar) {
			super(new URL[] {jar}, PluginLoader.class.getClassLoader());
		}

		/**
		 * The own jar comes before the server's classes, so a jar's copy of a server class wins;
		 * Bukkit asks the server's classes first.
		 */
		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = own(name);
				for (int i = 0; c == null && i < loaders.size(); i++) {
					c = loaders.get(i) == this ? null : loaders.get(i).own(name);
				}
				return c != null ? c : super.loadClass(name, resolve);
			}
		}

		Class<?> own(String name) {
			Class<?> c = findLoadedClass(name);
			try {
				return c != null ? c : findClass(name);
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
	}
}
