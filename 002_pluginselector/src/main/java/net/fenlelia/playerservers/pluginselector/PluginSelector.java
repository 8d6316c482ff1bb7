/*
 * Bukkit plugin entry point for the add-on. On enable it requires the PlayerServers plugin at
 * major version 2 and takes its API. It then loads the config, adds any missing keys, reads the
 * settings, builds the plugin catalogue and the selector GUI, and registers the /plugin command.
 * The order matters: PluginManager.loadPlugins reads config, pluginsFolder and autoScan, which
 * loadConfig must set first. loadValues may also disable the add-on when the store folder is
 * invalid.
 */
package net.fenlelia.playerservers.pluginselector;

import java.io.File;
import java.util.logging.Level;

import net.fenlelia.playerservers.bukkit.PlayerServers;
import net.fenlelia.playerservers.bukkit.PlayerServersAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginSelector extends JavaPlugin {
    protected FileConfiguration config = null;
    protected Utils utils = new Utils(this);
    protected SelectorGUI gui = null;
    protected PluginManager manager = new PluginManager(this);
    protected PlayerServersAPI psApi;

    protected String prefix;
    protected Material guiIcon;
    protected short guiIconDura;
    protected String guiIconName;
    protected String guiIconLore;
    protected File pluginsFolder;
    protected boolean autoScan;
    protected boolean reloadAfter = false;

    public void onEnable() {
        if (Bukkit.getPluginManager().getPlugin("PlayerServers") == null) {
            utils.log(Level.SEVERE, "PlayerServers plugin not found! Disabling this add-on.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Check if correct version of PlayerServers is installed
        if (!getServer().getPluginManager().getPlugin("PlayerServers").getDescription().getVersion().startsWith("2")) {
            invalidVersion();
        }

        psApi = PlayerServers.getApi();
        // A second check on the first element of the version array that the API reports.
        if (psApi.getPluginVersion()[0] < 2) {
            invalidVersion();
        }

        prefix = psApi.getPluginPrefix();

        loadConfig();
        // loadValues disables the add-on when the plugins folder is invalid
        if (!isEnabled()) return;
        manager.loadPlugins();
        gui = new SelectorGUI(this);


        gui.setTitle("&5&lSelect Plugins »");

        // Register commands
        getCommand("plugin").setExecutor(new PluginCommand(this));
    }

    public void invalidVersion() {
        utils.log(Level.SEVERE, "PlayerServers plugin v2.0+ required to use this version of " + getDescription().getName() + " Disabling this AddOn.");
        // Throwing ends onEnable at the failing check, before the API is fetched or the config is
        // loaded.
        throw new RuntimeException("PlayerServers plugin v2.0+ is required to use this version of " + getDescription().getName() + "!");
    }

    public void loadConfig() {
        saveDefaultConfig();
        config = this.getConfig();
        updateConfig();

        loadValues();
    }

    // Use dis when updating config
    public void updateConfig() {
        // Each missing key gets a default and is saved at once, so older config files gain new
        // options without losing existing edits. A max-enabled-plugins value of -1 is below 1,
        // which PluginCommand treats as no limit.
        if (config.get("reload-after-changes") == null) {
            config.set("reload-after-changes", false);
            saveConfig();
        }

        if (config.get("max-enabled-plugins") == null) {
            config.set("max-enabled-plugins", -1);
            saveConfig();
        }

        if (config.get("max-plugins-msg") == null) {
            config.set("max-plugins-msg", "&c&lMaximum plugins reached!");
            saveConfig();
        }

        if (config.get("plugin-list-msg") == null) {
            config.set("plugin-list-msg", "&b&lAvailable plugins: &e&o(Enter them exactly as listed)");
            saveConfig();
        }
    }

    // Load important values for this add-on
    public void loadValues() {
        File thisPlugins = new File("plugins");

        // Verify that the plugin folder exists and a valid path was given
        if (config.getString("plugins-folder") != null && !config.getString("plugins-folder").equalsIgnoreCase("/path/to/plugins/folder/") && config.getString("plugins-folder").startsWith("/") && (pluginsFolder = new File(config.getString("plugins-folder"))).exists() && pluginsFolder != null && !pluginsFolder.getAbsolutePath().equalsIgnoreCase(thisPlugins.getAbsolutePath())) {
            String path = config.getString("plugins-folder");
            // Example: "/srv/store/" becomes "/srv/store".
            if (path.endsWith("/") || path.endsWith("\\")) {
                // Remove slash from end of path
                path = path.substring(0, path.length() - 1);
                utils.log("Automatically Removed slash from end of plugins-folder path.");
            }
            pluginsFolder = new File(path);
            utils.log("plugins-folder = " + pluginsFolder.getAbsolutePath());
        }
        else {
            utils.log(Level.SEVERE, "Plugins folder not found or invalid! Check that it is configured correctly. Disabling PluginSelector!");
            utils.log(Level.SEVERE, "plugins-folder path MUST be an ABSOLUTE PATH (/home/user/pluginsfolder), and NOT a server plugins folder, but it's own separate plugin storage folder. CAN be a template's plugin folder.");
            if (pluginsFolder != null && pluginsFolder.getAbsolutePath().equalsIgnoreCase(thisPlugins.getAbsolutePath())) {
                utils.log(Level.SEVERE, "YOUR PROBLEM: plugins-folder cannot be the current server's plugin directory");
            }
            // This hint accepts either a leading slash or a drive prefix such as "C:\", so a drive
            // path gets no hint here even though the test above requires "/".
            if (config.getString("plugins-folder") == null || !config.getString("plugins-folder").matches("(([A-Za-z0-9]:\\\\|/)(.+))")) {
                utils.log(Level.SEVERE, "YOUR PROBLEM: plugins-folder path MUST be an absolute path, starting with a slash: /home/user/plugins");
            }
            // The lines below still run after disabling, so icon and scan values are always set.
            Bukkit.getPluginManager().disablePlugin(this);
        }

        // Verify that the icon configs are valid and load them
        if ((guiIcon = Material.matchMaterial(config.getString("selector-gui-icon"))) == null) {
            guiIcon = Material.COMMAND;
        }
        utils.log("selector-gui-icon: " + guiIcon.name());

        if ((guiIconName = config.getString("selector-gui-icon-name")) == null) {
            guiIconName = "&e&o&lClick to select plugins.";
        }
        utils.log("selector-gui-icon-name: " + guiIconName);

        if ((guiIconLore = config.getString("selector-gui-icon-lore")) == null) {
            guiIconLore = "&e&oHere you can enable/disable||&e&oplugins you want.";
        }
        utils.log("selector-gui-icon-lore: " + guiIconLore);

        // A missing or negative durability ends up as 0.
        if ((guiIconDura = (short) config.getInt("selector-gui-icon-durability")) < 0) {
            guiIconDura = 0;
        }
        utils.log("selector-gui-icon-durability: " + guiIconDura);

        if (config.get("auto-scan-plugins") == null) {
            autoScan = false;
        }
        else {
            autoScan = config.getBoolean("auto-scan-plugins");
        }
        utils.log("auto-scan-plugins: " + autoScan);

        reloadAfter = config.getBoolean("reload-after-changes");
        // The limit is stored straight on the manager, where PluginCommand reads it together with
        // installedPlugins.
        manager.maxPlugins = config.getInt("max-enabled-plugins");
        utils.log("max-enabled-plugins: " + manager.maxPlugins);

    }
}
