/*
 * Keeps one player's YAML storage in players, named by the UUID, and links it to their player
 * server. getServer returns the loaded server or builds one from the stored settings, filling
 * unset values from the template. save copies the loaded server's current settings back before
 * writing, so storage follows changes made to the server. Only setPermissions and save write the
 * file; the other setters change memory only.
 */
package net.fenlelia.playerservers.bungee.objects;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

import net.fenlelia.playerservers.bungee.PlayerServers;
import net.fenlelia.playerservers.libraries.gson.Gson;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

/**
 * A player's storage: players/UUID.yml in the plugin folder.
 */
public class StoredPlayer {
    /**
     * Read in a field initializer, so the plugin instance must already be set when a StoredPlayer
     * is built.
     */
    PlayerServers pl = PlayerServers.getInstance();

    private UUID uuid;
    private File file;
    private Configuration config;

    public StoredPlayer(UUID uuid) {
        this.uuid = uuid;
        this.file = new File(new File(pl.getDataFolder(), "players"), uuid.toString() + ".yml");
        load();
    }

    /**
     * (Re-)reads the storage file; an empty storage when there is none yet.
     */
    public void load() {
        // A missing file gives an empty Configuration, so getName is empty until a name is set and
        // saved.
        config = file.exists() ? pl.getConfigManager().loadConfig(file) : new Configuration();
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return config.getString("name");
    }

    public Configuration getConfig() {
        return config;
    }

    public boolean hasServer() {
        // Checks for a server folder on disk, which can be true even when no server is loaded.
        return new File(pl.getServerManager().getServersFolder(), uuid.toString()).isDirectory();
    }

    private PlayerServer getLoadedServer() {
        for (PlayerServer ps : pl.getServerManager().getServerListCopy()) {
            if (ps.getKey().equals(uuid.toString())) {
                return ps;
            }
        }
        return null;
    }

    /**
     * Gets the loaded server of this player, else builds it from the storage (which adds it to the
     * loaded servers).
     */
    public PlayerServer getServer() {
        PlayerServer ps = getLoadedServer();
        if (ps != null) {
            return ps;
        }
        String template = config.getString("template");
        // With no stored template, the first loaded template is used; TemplateManager loads them
        // in folder-name order.
        if (template.isEmpty() && !pl.getTemplateManager().loadedTemplates.isEmpty()) {
            template = pl.getTemplateManager().loadedTemplates.iterator().next().getName();
        }
        Template t = pl.getTemplateManager().getTemplate(template);
        HashMap<String, String> map = new HashMap<>();
        map.put("key", uuid.toString());
        // With no stored server name, the player's stored name is used.
        map.put("name", config.getString("server-name").isEmpty() ? getName() : config.getString("server-name"));
        map.put("motd", config.getString("server-motd"));
        // Unset values (0) come from the template
        map.put("max-players", "" + config.getInt("max-players", t != null ? t.getMaxPlayers() : 0));
        map.put("xmx", "" + config.getInt("max-ram", t != null ? t.getXmx() : 0));
        map.put("xms", "" + config.getInt("start-ram", t != null ? t.getXms() : 0));
        map.put("port", "0");
        map.put("template", template);
        map.put("online", "false");
        // The PlayerServer constructor adds it to the loaded servers, so the next call finds it
        // through getLoadedServer.
        return new PlayerServer(new Gson().toJson(map));
    }

    /**
     * Checks the stored permissions, then the connected player's.
     */
    public boolean hasPermission(String perm) {
        // Stored permissions are checked first, so they hold even when the player is offline.
        if (config.getStringList("permissions").contains(perm)) {
            return true;
        }
        ProxiedPlayer pp = pl.getProxy().getPlayer(uuid);
        return pp != null && pp.hasPermission(perm);
    }

    /**
     * Sets the stored permissions and saves.
     */
    public void setPermissions(Collection<String> perms) {
        config.set("permissions", new ArrayList<>(perms));
        save();
    }

    public void setExpireDate(String date) {
        // This and the other setters only change memory; save must follow for the change to reach
        // the file.
        config.set("expire-date", date);
    }

    public void setExpireDate(Calendar date) {
        // Written in the pattern year-month-day then 24-hour time with seconds.
        setExpireDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime()));
    }

    public void setCustomSetting(String key, String value) {
        config.set("custom-settings." + key, value);
    }

    /**
     * Saves the storage, with the settings of the player's server when it is loaded.
     */
    public void save() {
        PlayerServer ps = getLoadedServer();
        if (ps != null) {
            config.set("server-name", ps.getName());
            config.set("server-motd", ps.getMotd());
            config.set("max-players", ps.getMaxPlayers());
            config.set("max-ram", ps.getXmx());
            config.set("start-ram", ps.getXms());
            // The template is written only when it resolves, so an unloaded template keeps the
            // name already stored.
            if (ps.getTemplate() != null) {
                config.set("template", ps.getTemplate().getName());
            }
        }
        // Creates the players folder if it is missing, for a player saved for the first time.
        file.getParentFile().mkdirs();
        pl.getConfigManager().saveConfig(config, file);
    }

    /**
     * Removes this player from the loaded players.
     */
    public void unload() {
        // Nothing is saved here; unsaved changes are lost once the entry is dropped.
        pl.getPlayerManager().playerMap.remove(uuid.toString());
    }
}
