// Stand-in for Bukkit's org.bukkit.configuration.file.FileConfiguration (as a YamlConfiguration):
// a YAML file read and written with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {

	public FileConfiguration() {
		super(new LinkedHashMap<String, Object>());
	}

	public static FileConfiguration load(File file) {
		FileConfiguration config = new FileConfiguration();
		if (file.exists()) {
			try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				Object o = new Yaml().load(r);
				if (o instanceof Map) {
					config.map.putAll(withStringKeys((Map<?, ?>) o));
				}
			} catch (IOException | RuntimeException e) {
				Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file + ": " + e);
			}
		}
		return config;
	}

	private static Map<String, Object> withStringKeys(Map<?, ?> m) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (Map.Entry<?, ?> e : m.entrySet()) {
			out.put(String.valueOf(e.getKey()), e.getValue() instanceof Map ? withStringKeys((Map<?, ?>) e.getValue()) : e.getValue());
		}
		return out;
	}

	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			// An empty map is written as "{}", where Bukkit writes an empty file.
			new Yaml(options).dump(map, w);
		}
	}
}
