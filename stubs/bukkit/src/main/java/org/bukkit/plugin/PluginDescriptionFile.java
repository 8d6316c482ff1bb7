// Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: a plugin.yml (name, version,
// main, commands with their aliases).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
	private final String name;
	private final String version;
	private final String main;
	private final Map<String, List<String>> commands = new LinkedHashMap<>();

	public PluginDescriptionFile(String name, String version, String main) {
		this.name = name;
		this.version = version;
		this.main = main;
	}

	public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
		Object yml;
		try {
			yml = new Yaml().load(stream);
		} catch (RuntimeException e) {
			throw new InvalidDescriptionException(e);
		}
		Map<?, ?> map = yml instanceof Map ? (Map<?, ?>) yml : new LinkedHashMap<>();
		if (map.get("name") == null || map.get("main") == null) {
			throw new InvalidDescriptionException("name or main is not defined");
		}
		// Bukkit rejects names with characters other than letters, digits, spaces, '_', '.' and
		// '-'; this stub keeps any name.
		name = String.valueOf(map.get("name"));
		// A missing version becomes the text "null" here; Bukkit rejects such a plugin.yml.
		version = String.valueOf(map.get("version"));
		main = String.valueOf(map.get("main"));
		if (map.get("commands") instanceof Map) {
			for (Map.Entry<?, ?> cmd : ((Map<?, ?>) map.get("commands")).entrySet()) {
				List<String> aliases = new ArrayList<>();
				Object a = cmd.getValue() instanceof Map ? ((Map<?, ?>) cmd.getValue()).get("aliases") : null;
				if (a instanceof List) {
					for (Object alias : (List<?>) a) {
						aliases.add(String.valueOf(alias));
					}
				} else if (a != null) {
					aliases.add(String.valueOf(a));
				}
				commands.put(String.valueOf(cmd.getKey()), aliases);
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getMain() {
		return main;
	}

	// Command name -> aliases
	public Map<String, List<String>> getCommands() {
		return commands;
	}
}
