/*
 * Keeps the catalogue of selectable plugins: pluginMap maps each jar's base name (the key) to a
 * map of string settings such as name, hidden, config-folder and depends. loadPlugins fills the
 * catalogue from the config's "plugins" section and can run scanPlugins to add jars found in the
 * store folder, writing new entries back to the config. copyPlugin and deletePlugin move jars
 * between the store and this server's relative "plugins" folder, following dependencies. They also
 * keep installedPlugins, the count of non-hidden installed plugins that PluginCommand checks
 * against maxPlugins. The config and pluginsFolder must be loaded before any of this runs.
 */
package net.fenlelia.playerservers.pluginselector;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class PluginManager {
    PluginSelector pl;
    /**
     * Keyed by jar name without ".jar". Every value is stored as a string, so flags are compared
     * as text.
     */
    Map<String, Map<String, String>> pluginMap = new HashMap<>();
    protected int maxPlugins = -1;
    protected int installedPlugins = 0;

    public PluginManager(PluginSelector plugin) {
        pl = plugin;
    }

    void scanPlugins() {
        pl.utils.log("Scanning for new plugins in " + pl.pluginsFolder.getAbsolutePath());
        boolean changed = false;
        if (pl.pluginsFolder.exists() && pl.pluginsFolder.canRead() && pl.pluginsFolder.isDirectory()) {
            for (File child : pl.pluginsFolder.listFiles()) {
                if (!child.isDirectory()) {
                    // Example: "Foo.jar" gives key "Foo". Only files that contain ".jar" and whose
                    // key is not yet known get an entry, so rescans never overwrite loaded
                    // settings.
                    if (child.getName().contains(".jar") && !pluginMap.containsKey(child.getName().replaceAll("\\.jar", ""))) {
                        pl.utils.log("Found new plugin: " + child.getName());
                        Map<String, String> tempMap = new HashMap<>();
                        String name = child.getName().replaceAll("\\.jar", "");
                        tempMap.put("enabled", "true");
                        tempMap.put("hidden", "false");
                        tempMap.put("name", name);
                        tempMap.put("description", "A plugin");
                        tempMap.put("icon-material", "COMMAND");
                        tempMap.put("icon-durability", "0");
                        tempMap.put("config-folder", name);
                        tempMap.put("depends", "");

                        // Scanned entries use the key as display name and config folder, and have
                        // no dependencies.
                        pluginMap.put(name, tempMap);
                        changed = true;
                    }
                }
            }
        }
        // Load the map into the config
        if (changed) {
            // Only keys without a config section are written, so settings already edited in the
            // config are kept. The config is saved only when the scan found something new.
            for (Map.Entry<String, Map<String, String>> entry : pluginMap.entrySet()) {
                // Create a config section if id doesn't exist
                if (!pl.config.isConfigurationSection("plugins." + entry.getKey())) {
                    pl.config.createSection("plugins." + entry.getKey(), entry.getValue());
                }
            }
            pl.saveConfig();
        }
    }

    // Convert a plugin displayName (Or plain name) into a keyName
    protected String displayNameToKey(String name) {
        // Compares only against each entry's "name" value, with colour codes stripped from both
        // sides and case ignored. A key matches only when it equals that display name, as it does
        // for scanned defaults. The first match wins.
        for (String mapName : getPluginNames()) {
            if (pl.utils.stripColor(pluginMap.get(mapName).get("name")).equalsIgnoreCase(pl.utils.stripColor(name))) {
                return mapName;
            }
        }
        return null;
    }

    protected void loadPlugins() {
        Set<String> sec = pl.config.getConfigurationSection("plugins").getKeys(false);
        // Build a hashmap of plugins to use for fancy stuff later
        for (String entry : sec) {
            Set<String> keys = pl.config.getConfigurationSection("plugins." + entry).getKeys(false);
            Map<String, String> tempMap = new HashMap<>();
            for (String key : keys) {
                // String.valueOf turns config booleans and numbers into text such as "true" or
                // "0", which isPluginHidden and the other readers compare against.
                tempMap.put(key, String.valueOf(pl.config.getConfigurationSection("plugins." + entry).get(key)));
            }
            // Put submap into main map
            pluginMap.put(entry, tempMap);
            // Count installed plugins
            if (isPluginInstalled(entry) && !isPluginHidden(entry))
                installedPlugins++;
        }

        pl.utils.log("Loaded " + pluginMap.size() + " plugins.");

        if (pl.autoScan) {
            // Scanning after loading means jars already listed in the config keep their configured
            // settings.
            scanPlugins();
        }
    }
    
    // Get the keys of all known plugins
    protected Set<String> getPluginNames() {
        return pluginMap.keySet();
    }
    
    protected void copyPlugin(String nameKey) {
        // The store file must be named exactly KEY.jar, matching how scanPlugins derives keys.
        File pluginSource = new File(pl.pluginsFolder, nameKey + ".jar");
        File target = new File("plugins");
        String depends = pluginMap.get(nameKey).get("depends");

        pl.psApi.debugLog("Attempting copy of " + pluginSource.getAbsolutePath());

        pl.psApi.debugLog("File " + pluginSource.getAbsolutePath() + " exists: " + pluginSource.exists());
        if (pluginSource.exists() && pluginSource.canRead()) {
            pl.psApi.debugLog("Plugin exists, copying " + pluginSource.getName());
            pl.psApi.copyFileSoft(pluginSource, new File(target, nameKey + ".jar"));

            if (!isPluginHidden(nameKey)) {
                // The count rises before dependencies are handled. Dependencies go through this
                // method again without the maxPlugins check made in PluginCommand.
                installedPlugins++;
            }

            // Does it have a config folder we need to copy?
            // Does pluginMap have that?
            if (pluginMap.containsKey(nameKey) && pluginMap.get(nameKey).get("config-folder") != null && !pluginMap.get(nameKey).get("config-folder").equalsIgnoreCase("")) {
                File pluginFolderSource = new File(pl.pluginsFolder, pluginMap.get(nameKey).get("config-folder"));

                if (pluginFolderSource.exists()) {
                    pl.psApi.debugLog("Plugin has a config folder: " + pluginFolderSource.getAbsolutePath());
                    pl.psApi.copyFileSoft(pluginFolderSource, new File(target, pluginFolderSource.getName()));
                }
            }

            if (depends.length() > 0) {
                pl.psApi.debugLog("Plugin has dependencies!");
                // The depends value is split on a comma plus at most one whitespace character.
                // Example: "A, B.jar" gives "A" and "B", with ".jar" removed. Dependencies already
                // installed are skipped.
                for (String dep : depends.split("[,](\\s)?")) {
                    dep = dep.replaceAll("\\.jar", "");
                    if (pluginMap.containsKey(dep)) {
                        if (!isPluginInstalled(dep)) {
                            copyPlugin(dep);
                        }
                    }
                    else {
                        // The requested plugin's jar has already been copied at this point and
                        // stays installed.
                        pl.utils.log(Level.SEVERE, "Failed to install plugin, missing dependency: " + dep);
                    }
                }
            }
        }
        else {
            pl.utils.log(Level.SEVERE, "Failed to copy plugin! " + pluginSource.getAbsolutePath() + " does not exist or can't be read (no permissions)!");
        }
    }

    protected void deletePlugin(String nameKey) {
        // Only the jar is removed. A config folder copied with it stays in place.
        File target = new File("plugins" + File.separator + nameKey + ".jar");
        if (target.exists()) {
            target.delete();

            if (!isPluginHidden(nameKey)) {
                installedPlugins--;
            }

            // Iterate through list of plugins to see if this was one of their dependencies
            for (String needy : pluginMap.keySet()) {
                // Any plugin whose depends list names this key is deleted too, recursively.
                // Example: if A depends on B, removing B also removes A. A plugin whose jar is
                // absent is left unchanged by the existence check.
                if (Arrays.asList(pluginMap.get(needy).get("depends").replaceAll("\\.jar", "").split("[,](\\s)?")).contains(nameKey)) {
                    // deletePlugin already updates the installed count
                    deletePlugin(needy);
                }
            }
        }
    }

    protected boolean isPluginHidden(String nameKey) {
        // Any value other than "true", ignoring case, counts as visible.
        return pluginMap.get(nameKey).get("hidden").equalsIgnoreCase("true");
    }

    /**
     * Installed means this server's plugins folder holds KEY.jar, the name copyPlugin gives it.
     */
    protected boolean isPluginInstalled(String nameKey) {
        // Check local plugins folder
        File plugins = new File("plugins");
        // The filename must match exactly, case included, so "foo.jar" does not count as installed
        // for key "Foo".
        for (String plugin : plugins.list()) {
            if (plugin.equals(nameKey + ".jar")) {
                return true;
            }
        }

        return false;
    }
}
