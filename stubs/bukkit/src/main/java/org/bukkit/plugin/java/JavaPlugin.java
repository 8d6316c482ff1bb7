// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: a plugin with its description, data
// folder (plugins/NAME), config.yml and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;

public abstract class JavaPlugin {
	private Server server;
	private PluginLoader loader;
	private PluginDescriptionFile description;
	private File file;
	private File dataFolder;
	private FileConfiguration config;
	private boolean enabled;
	private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

	// Set by the PluginLoader once the plugin is created
	public final void init(Server server, PluginLoader loader, PluginDescriptionFile description, File file) {
		this.server = server;
		this.loader = loader;
		this.description = description;
		this.file = file;
		// Fixed to plugins under the working folder, where Bukkit puts it in the folder that holds
		// the jar.
		dataFolder = new File("plugins", description.getName());
		for (Map.Entry<String, List<String>> cmd : description.getCommands().entrySet()) {
			commands.put(cmd.getKey(), new PluginCommand(cmd.getKey(), cmd.getValue()));
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (enabled) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public Server getServer() {
		return server;
	}

	public PluginLoader getPluginLoader() {
		return loader;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	// By name or alias
	public PluginCommand getCommand(String name) {
		for (PluginCommand cmd : commands.values()) {
			if (cmd.matches(name)) {
				return cmd;
			}
		}
		return null;
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			// No defaults are set from the jar's config.yml, unlike Bukkit's reloadConfig.
			config = FileConfiguration.load(new File(dataFolder, "config.yml"));
		}
		return config;
	}

	public void saveConfig() {
		try {
			getConfig().save(new File(dataFolder, "config.yml"));
		} catch (IOException e) {
			Bukkit.getLogger().log(Level.SEVERE, "Could not save config.yml of " + description.getName() + ": " + e);
		}
	}

	// Writes the jar's config.yml into the data folder unless one is there
	public void saveDefaultConfig() {
		File target = new File(dataFolder, "config.yml");
		if (target.exists() || file == null) {
			return;
		}
		try (JarFile jar = new JarFile(file)) {
			JarEntry entry = jar.getJarEntry("config.yml");
			// A jar without config.yml is skipped silently, where Bukkit throws
			// IllegalArgumentException.
			if (entry != null) {
				dataFolder.mkdirs();
				try (InputStream in = jar.getInputStream(entry)) {
					Files.copy(in, target.toPath());
				}
			}
		} catch (IOException e) {
			Bukkit.getLogger().log(Level.SEVERE, "Could not save config.yml of " + description.getName() + ": " + e);
		}
	}
}
