/*
 * Bootstraps the add-on on the PlayerServers API. onEnable checks that PlayerServers is present
 * and at least version 1, loads and upgrades the config, and reads its values into fields. It then
 * fills the plugin catalogue, registers the selector GUI under "plugin-selector" and binds /plugin
 * to PluginCommand. The order matters: loadValues sets pluginsFolder and maxPlugins before
 * manager.loadPlugins uses them, and the GUI is registered before PluginCommand looks it up. The
 * other classes read these fields through their pl reference.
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
    /**
     * The manager is built along with the instance and only stores it; its real work waits until
     * onEnable has set config and pluginsFolder.
     */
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

    @Override
    public void onEnable() {
        if (Bukkit.getPluginManager().getPlugin("PlayerServers") == null) {
            utils.log(Level.SEVERE, "PlayerServers plugin not found! Disabling this add-on.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        psApi = PlayerServers.getApi();
        // invalidVersion throws, so a major version below 1 ends onEnable here.
        if (psApi.getPluginVersion()[0] < 1) invalidVersion();
        this.prefix = psApi.getPluginPrefix();

        // Load Config
        loadConfig();
        // loadValues disables the add-on when the plugins folder is missing
        if (!isEnabled()) return;
        // Load plugins
        manager.loadPlugins();

        // Register SelectorGUI
        gui = new SelectorGUI(this);
        gui.setTitle("&5&lSelect Plugins \u00bb");
        psApi.putCustomGUI("plugin-selector", gui);

        getCommand("plugin").setExecutor(new PluginCommand(this));
    }

    public void invalidVersion() {
        utils.log(Level.SEVERE, "PlayerServers plugin v1.0+ required to use this version of " +
                getDescription().getName() + " Disabling this AddOn.");
        throw new RuntimeException("PlayerServers plugin v1.0+ is required to use this version of " + getDescription().getName() + "!");
    }

    public void loadConfig() {
        // saveDefaultConfig writes the bundled config only when none exists. updateConfig then
        // adds keys that older files lack, before loadValues reads them.
        saveDefaultConfig();
        config = getConfig();
        updateConfig();
        loadValues();
    }

    public void updateConfig() {
        // Each missing key is given its default and saved at once, so later reads always find it
        // present.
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

    public void loadValues() {
        String path = config.getString("plugins-folder");
        // One trailing separator is removed, so "/srv/store/" becomes "/srv/store".
        if (path.endsWith("/") || path.endsWith("\\")) {
            path = path.substring(0, path.length() - 1);
            utils.log("Automatically Removed slash from end of plugins-folder path.");
        }
        pluginsFolder = new File(path);

        if (!pluginsFolder.exists() || path.equalsIgnoreCase("/path/to/plugins/folder/")) {
            utils.log(Level.SEVERE, "Plugins folder not found or invalid! Check that it is configured correctly. Disabling PluginSelector!");
            utils.log(Level.SEVERE, "plugins-folder path MUST be an ABSOLUTE PATH (/home/user/pluginsfolder), and NOT a server plugins folder, but it's own separate plugin storage folder. CAN be a template's plugin folder.");
            // Disabling here makes isEnabled false, which onEnable checks before it goes on.
            getPluginLoader().disablePlugin(this);
            return;
        }

        utils.log("plugins-folder = " + pluginsFolder.getAbsolutePath());

        // An unmatched material name falls back to LEGACY_COMMAND.
        if ((guiIcon = Material.matchMaterial(config.getString("selector-gui-icon"))) == null) {
            guiIcon = Material.LEGACY_COMMAND;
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

        // The value is cast to short before the check, and any negative result is clamped to 0.
        if ((guiIconDura = (short)config.getInt("selector-gui-icon-durability")) < 0) {
            guiIconDura = 0;
        }
        utils.log("selector-gui-icon-durability: " + guiIconDura);

        // auto-scan-plugins defaults to false when the key is absent.
        if (config.get("auto-scan-plugins") == null) {
            autoScan = false;
        } else {
            autoScan = config.getBoolean("auto-scan-plugins");
        }
        utils.log("auto-scan-plugins: " + autoScan);

        reloadAfter = config.getBoolean("reload-after-changes");

        // The default of -1 written by updateConfig leaves installs unlimited.
        manager.maxPlugins = config.getInt("max-enabled-plugins");
        utils.log("max-enabled-plugins: " + manager.maxPlugins);
    }
}
