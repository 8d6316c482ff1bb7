/*
 * Wraps one folder in templates and reads PlayerServers.yml there once, when constructed. Each
 * getter falls back to a default for an unset key, and a folder without that file gets all
 * defaults.
 */
package net.fenlelia.playerservers.bungee.objects;

import java.io.File;

import net.fenlelia.playerservers.bungee.PlayerServers;
import net.md_5.bungee.config.Configuration;

/**
 * A server template: a folder in templates/, with its settings in PlayerServers.yml.
 */
public class Template {
    PlayerServers pl = PlayerServers.getInstance();

    private File folder;
    private Configuration settings;

    public Template(File folder) {
        this.folder = folder;
        File file = new File(folder, "PlayerServers.yml");
        settings = file.exists() ? pl.getConfigManager().loadConfig(file) : new Configuration();
    }

    public String getName() {
        return folder.getName();
    }

    public File getTemplateFolder() {
        return folder;
    }

    public String getAddress() {
        return settings.getString("server-ip", "127.0.0.1");
    }

    public int getMaxPlayers() {
        return settings.getInt("max-players", 10);
    }

    public int getXmx() {
        // The value is taken as a plain object so both numbers and strings like 1G are accepted;
        // start uses the result as megabytes.
        return pl.getUtils().memStringToInt(String.valueOf(settings.get("max-ram", (Object) "1G")));
    }

    public int getXms() {
        return pl.getUtils().memStringToInt(String.valueOf(settings.get("start-ram", (Object) "512M")));
    }

    public String getServerJar() {
        return settings.getString("server-jar", "server.jar");
    }

    public Category getCategory() {
        // Null when the category key, default when unset, is not in categories.yml.
        return pl.getTemplateManager().categories.get(settings.getString("category", "default"));
    }
}
