/*
 * Keeps a catalogue of plugin jars held in a separate storage folder and moves them in and out of
 * the server's working-directory "plugins" folder. pluginMap, keyed by a sanitised jar name, holds
 * each plugin's settings as strings. loadPlugins fills it from the "plugins" config section, and
 * scanPlugins adds unseen jars with defaults and writes them back. copyPlugin and deletePlugin
 * move jars, config folders and dependencies, while loadPlugin and unloadPlugin enable or disable
 * them through Bukkit. installedPlugins counts visible installs against maxPlugins.
 */
package net.fenlelia.playerservers.pluginselector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.UnknownDependencyException;

public class PluginManager {

    PluginSelector pl = null;
    /**
     * Maps each key to its settings, all stored as strings: enabled, hidden, name, description,
     * icon-material, icon-durability, config-folder and depends.
     */
    Map<String, Map<String, String>> pluginMap = new HashMap<>();
    /**
     * Set by PluginSelector from max-enabled-plugins. A value of -1 leaves installs unlimited in
     * PluginCommand.
     */
    protected int maxPlugins = -1;
    /**
     * Counts installed plugins that are not hidden. loadPlugins sets its starting value, and
     * copyPlugin and deletePlugin move it by one.
     */
    protected int installedPlugins = 0;

    public PluginManager (PluginSelector plugin) {
        pl = plugin;
    }

    void scanPlugins() {
        pl.utils.log("Scanning for new plugins in " + pl.pluginsFolder.getAbsolutePath());
        boolean changed = false;
        // Nothing is scanned unless the storage folder exists, is readable and is a directory.
        // Subfolders are skipped.
        if (pl.pluginsFolder.exists() && pl.pluginsFolder.canRead()) {
            if (pl.pluginsFolder.isDirectory()) {
                for (File child : pl.pluginsFolder.listFiles()) {
                    if (!child.isDirectory()) {
                        // For example, "Essentials-2.19.jar" becomes "Essentials-2_19".
                        String name = toKey(child.getName().replaceAll("\\.jar", ""));
                        // Jars already in pluginMap keep their config values. Only new keys get
                        // these defaults, with the key doubling as display name and config folder.
                        if (child.getName().contains(".jar") && !pluginMap.containsKey(name)) {
                            pl.utils.log("Found new plugin: " + child.getName());
                            Map<String, String> tempMap = new HashMap<String, String>();
                            tempMap.put("enabled", "true");
                            tempMap.put("hidden", "false");
                            tempMap.put("name", name);
                            tempMap.put("description", "A plugin");
                            tempMap.put("icon-material", "COMMAND_BLOCK");
                            tempMap.put("icon-durability", "0");
                            tempMap.put("config-folder", name);
                            tempMap.put("depends", "");
                            pluginMap.put(name, tempMap);
                            changed = true;
                        }
                    }
                }
            }
        }
        // Only keys with no config section yet are written, so edited settings survive a rescan.
        // The config is saved once for each scan that found something.
        if (changed) {
            for (Map.Entry<String, Map<String, String>> entry : pluginMap.entrySet()) {
                if (!pl.config.isConfigurationSection("plugins." + entry.getKey())) {
                    pl.config.createSection("plugins." + entry.getKey(), entry.getValue());
                }
            }
            pl.saveConfig();
        }
    }

    /**
     * The key of a stored jar's name (without ".jar"): characters other than letters, digits, '.'
     * and '-' become '_', then dots become '_'.
     */
    private String toKey(String name) {
        return Paths.get(name.replaceAll("[^a-zA-Z0-9.-]", "_").replaceAll("\\.", "_")).normalize().toString();
    }

    /**
     * Display names are compared with colour codes stripped and case ignored, so "&aWorldEdit"
     * matches "worldedit". The first match in map order wins.
     */
    protected String displayNameToKey(String name) {
        for (String mapName : getPluginNames()) {
            if (pl.utils.stripColor(pluginMap.get(mapName).get("name")).equalsIgnoreCase(pl.utils.stripColor(name))) {
                return mapName;
            }
        }
        return null;
    }

    protected void loadPlugins() {
        Set<String> sec = pl.config.getConfigurationSection("plugins").getKeys(false);
        for (String entry : sec) {
            Set<String> keys = pl.config.getConfigurationSection("plugins." + entry).getKeys(false);
            Map<String, String> tempMap = new HashMap<>();
            for (String key : keys) {
                // Each config value becomes a string through String.valueOf, so a boolean hidden:
                // true is stored as "true".
                tempMap.put(key, String.valueOf(pl.config.getConfigurationSection("plugins." + entry).get(key)));
            }
            pluginMap.put(entry, tempMap);
            // The count reflects the server's plugins folder as it stands at load time.
            if (isPluginInstalled(entry) && !isPluginHidden(entry)) {
                installedPlugins++;
            }
        }
        pl.utils.log("Loaded " + pluginMap.size() + " plugins.");

        // The scan runs after the config load so that its containsKey check skips jars the config
        // already describes.
        if (pl.autoScan) {
            scanPlugins();
        }
    }

    protected Set<String> getPluginNames() {
        return pluginMap.keySet();
    }

    protected void copyPlugin(String pluginName) {
        // nameKey must already be in pluginMap, since its depends value is read below.
        String nameKey = toKey(pluginName);
        // The source jar is the stored jar whose name gives this key, as scanPlugins makes it. For
        // example, "Essentials-2_19_1" finds "Essentials-2.19.1.jar".
        File pluginSource = new File(pl.pluginsFolder, pluginName + ".jar");
        // If several stored jars give the same key, the last one listed wins. If none does, the
        // fallback file above is used.
        for (File child : pl.pluginsFolder.listFiles()) {
            if (child.getName().endsWith(".jar") && toKey(child.getName().replaceAll("\\.jar", "")).equals(nameKey)) {
                pluginSource = child;
            }
        }
        File target = new File("plugins");
        String depends = pluginMap.get(nameKey).get("depends");

        pl.psApi.debugLog("Attempting copy of " + pluginSource.getAbsolutePath());

        pl.psApi.debugLog("File " + pluginSource.getAbsolutePath() + " exists: " + pluginSource.exists());

        if (pluginSource.exists() && pluginSource.canRead()) {
            pl.psApi.debugLog("Plugin exists, copying " + pluginSource.getName());
            // The copy is renamed to KEY.jar, which is the name isPluginInstalled and deletePlugin
            // look for.
            pl.psApi.copyFileSoft(pluginSource, new File(target, nameKey + ".jar"));

            if (!isPluginHidden(nameKey)) {
                installedPlugins++;
            }

            // A config folder named in the settings is copied alongside the jar only when it
            // exists in the storage folder.
            if (pluginMap.containsKey(nameKey) && pluginMap.get(nameKey).get("config-folder") != null && !pluginMap.get(nameKey).get("config-folder").equalsIgnoreCase("")) {
                File pluginFolderSource = new File(pl.pluginsFolder, pluginMap.get(nameKey).get("config-folder"));

                if (pluginFolderSource.exists()) {
                    pl.psApi.debugLog("Plugin has a config folder: " + pluginFolderSource.getAbsolutePath());
                    pl.psApi.copyFileSoft(pluginFolderSource, new File(target, pluginFolderSource.getName()));
                }
            }

            if (depends.length() > 0) {
                pl.psApi.debugLog("Plugin has dependencies!");
                // Dependencies are split on a comma plus one optional whitespace character, so
                // "Vault, ProtocolLib.jar" gives "Vault" and "ProtocolLib" once ".jar" is dropped.
                for (String dep : depends.split("[,](\\s)?")) {
                    dep = dep.replaceAll("\\.jar", "");
                    if (pluginMap.containsKey(dep)) {
                        if (!isPluginInstalled(dep)) {
                            // Each missing dependency is copied and loaded before this method
                            // returns. Its own dependencies are handled the same way through the
                            // recursion.
                            copyPlugin(dep);
                            loadPlugin(dep);
                        }
                    } else {
                        pl.utils.log(Level.SEVERE, "Failed to install plugin, missing dependency: " + dep);
                    }
                }
            }

        } else {
            pl.utils.log(Level.SEVERE, "Failed to copy plugin! " + pluginSource.getAbsolutePath() + " does not exist or can't be read (no permissions)!");
        }
    }

    protected void deletePlugin(String pluginName) {
        // Keys made by toKey hold no dots, so this yields the same KEY that copyPlugin used.
        String nameKey = Paths.get(pluginName.replaceAll("[^a-zA-Z0-9.-]", "_")).normalize().toString();
        File target = new File("plugins" + File.separator + nameKey + ".jar");
        // The plugin's registered name is read from plugin.yml inside the installed jar, because
        // the server knows plugins by that name and not by file name.
        try (JarFile jar = new JarFile(target)) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) {
                pl.utils.log(Level.SEVERE, new InvalidDescriptionException(new FileNotFoundException("Jar does not contain plugin.yml")).getMessage());
                return;
            }

            try (InputStream is = jar.getInputStream(entry)) {
                unloadPlugin(new PluginDescriptionFile(is).getName());
            }
        } catch (Throwable t) {
            pl.utils.log(Level.SEVERE, new InvalidDescriptionException(t).getMessage());
            return;
        }

        if (target.exists()) {
            target.delete();
            if (!isPluginHidden(nameKey)) {
                installedPlugins--;
            }
            // Plugins whose depends list holds this key are deleted as well, recursively.
            for (String needy : pluginMap.keySet()) {
                // A dependent's depends string gets the same ".jar" removal and comma split as in
                // copyPlugin before the key is searched for.
                if (Arrays.asList(pluginMap.get(needy).get("depends").replaceAll("\\.jar", "").split("[,](\\s)?")).contains(nameKey)) {
                    deletePlugin(needy);
                }
            }
        }
    }


    public void loadPlugin(String pluginName) {
        // The PlayerServers plugin itself is never loaded or unloaded here.
        if("PlayerServers".equals(pluginName)) {
            return;
        }
        File target = new File("plugins" + File.separator + pluginName + ".jar");
        try {
            // Loads the jar through the PluginManager, which registers it so that unloadPlugin finds
            // it by name, and enables the returned plugin. Load errors are printed and not rethrown.
            Bukkit.getPluginManager().enablePlugin(Bukkit.getPluginManager().loadPlugin(target));
        } catch (UnknownDependencyException e) {
            e.printStackTrace();
        } catch (InvalidPluginException e) {
            e.printStackTrace();
        } catch (InvalidDescriptionException e) {
            e.printStackTrace();
        }
    }

    public void unloadPlugin(String pluginName) {
        if("PlayerServers".equals(pluginName)) {
            return;
        }
        // The plugin is looked up by its plugin.yml name, which is what deletePlugin passes.
        pl.getPluginLoader().disablePlugin(Bukkit.getPluginManager().getPlugin(pluginName));
    }

    protected boolean isPluginHidden(String pluginName) {
        String nameKey = Paths.get(pluginName.replaceAll("[^a-zA-Z0-9.-]", "_")).normalize().toString();
        // The key must be in pluginMap and have a hidden value. The comparison ignores case.
        return pluginMap.get(nameKey).get("hidden").equalsIgnoreCase("true");
    }

    protected boolean isPluginInstalled(String pluginName) {
        String nameKey = Paths.get(pluginName.replaceAll("[^a-zA-Z0-9.-]", "_")).normalize().toString();
        // "plugins" is resolved against the server's working directory, the same folder copyPlugin
        // writes to.
        File plugins = new File("plugins");
        for (String plugin : plugins.list()) {
            // Installed means KEY.jar is there, the name copyPlugin gives the copy.
            if (plugin.equals(nameKey + ".jar")) {
                return true;
            }
        }
        return false;
    }

}
