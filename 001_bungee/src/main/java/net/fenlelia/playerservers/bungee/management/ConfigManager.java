/*
 * Loads the plugin's YAML files (config, messages, guis, categories, online) from the data folder,
 * brings them up to the current layout, and copies their values into public fields, lookup maps
 * and server-manager settings. reload() runs the steps in a fixed order: it schedules the
 * asynchronous migration of legacy players.yml and servers.yml data into per-player storage, then
 * loads files, settings, messages and GUI data, and finally has the player manager reload player
 * items. loadSettings, loadMessages and loadGUIs read the Configuration objects that loadFiles
 * assigns, so loadFiles must run before them. toHashMap turns nested sections into plain string
 * maps for messages, GUI icons and the migration, and makeBackup copies a file to a numbered .bak
 * before rewrites that remove data.
 */
package net.fenlelia.playerservers.bungee.management;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Pattern;

import net.fenlelia.playerservers.bungee.PlayerServers;
import net.fenlelia.playerservers.bungee.objects.StoredPlayer;
import net.fenlelia.playerservers.bungee.objects.Template;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.yaml.snakeyaml.Yaml;

public class ConfigManager {
    /**
     * Every load, save, log and manager call in this class goes through this plugin reference,
     * including the data folder that all relative file names are resolved against.
     */
    PlayerServers pl; //plugin class

    //configs
    private ConfigurationProvider cfg = ConfigurationProvider.getProvider(YamlConfiguration.class);
    /**
     * Assigned by loadFiles from config.yml and null until then; loadConfig hands back null when
     * reading fails, and updateSettings may edit and re-save it before loadSettings reads it.
     */
    public Configuration config;
    public Configuration messages;
    public Configuration online;
    /**
     * Read by loadGUIs and updateGUIs and written back by saveGUIs, which together keep guiTitles
     * and guiIcons in line with guis.yml.
     */
    public Configuration guis;
    public Configuration categories;

    //gui
    public HashMap<String, HashMap<String, HashMap<String, String>>> guiIcons = new HashMap<String, HashMap<String, HashMap<String, String>>>();
    /**
     * Keys are GUI names with the "-title" suffix removed, so "categories-title" in guis.yml is
     * stored under "categories"; loadGUIs only adds or overwrites entries here and never clears
     * the map, so titles removed from the file stay in memory until restart.
     */
    public HashMap<String, String> guiTitles = new HashMap<String, String>();

    // Blocked commands
    public List<Pattern> blockedCmds = new ArrayList<>();

    // Always op
    public List<String> alwaysOP;

    // Messages
    public HashMap<String, String> msgMap = new HashMap<>();

    //settings/info
    public boolean debug = true;
    /**
     * Starts as true but loadSettings overwrites it from "use-titles" on each reload.
     */
    public boolean useTitles = true;
    public boolean onlineMode = true;
    /**
     * Chat prefix set by loadSettings from "prefix", falling back to the built-in default text
     * when the key is absent.
     */
    public String prefix;
    /**
     * loadSettings replaces this with "ps-custom-command" minus one leading slash, so it never
     * starts with a single "/" taken from the file.
     */
    public String psCommand = "playerserver";
    /**
     * loadSettings always reduces the configured text to exactly one of "screen", "tmux", "remote"
     * or "default".
     */
    public String wrapper = "default";
    /**
     * Name of the hub server; loadSettings resolves the value "default" to the proxy's own default
     * server.
     */
    public String fallbackSrv;

    /**
     * Initialize ConfigManager instance.
     * @param pl - plugin class
     */
    public ConfigManager(PlayerServers pl) {
        // Only the plugin is stored here; every Configuration field stays null until reload (or
        // loadFiles) runs, so the other load methods must not be called first.
        this.pl = pl;
    }

    /////////////////
    /// RELOADING ///
    /////////////////

    /**
     * Reloads config, messages, guis, categories, and player storage files of the plugin.
     */
    public void reload() {
        // This only schedules the migration task and returns at once; the task waits for startup
        // to finish, so the loading steps below run first and a completed migration then triggers
        // a second reload through the plugin.
        migrateOldConfig();
        // The config, messages and guis objects loaded here are dereferenced by the three steps
        // after it, so this call must stay ahead of them.
        loadFiles();
        loadSettings();
        loadMessages();
        loadGUIs();
        // Runs last, after settings such as the servers folder have been applied by loadSettings.
        pl.getPlayerManager().loadAllPlayerItems();
    }

    /**
     * Makes a backup of a file before migration takes place or whenever it needs to.
     * @param file to be backed up
     * @return true if the backup was made, false if the backup folder couldn't be created.
     */
    public boolean makeBackup(File file) {
        // All backups go to a "migrationBackup" folder inside the data folder, created on first
        // use; the false return only reflects this folder step.
        File backupFolder = new File(pl.getDataFolder(), "migrationBackup");
        if (!backupFolder.exists()) {
            if (!backupFolder.mkdir()) {
                pl.getUtils().log(Level.SEVERE, "Failed to create backup directory!");
                return false;
            }
        }
        // Names are tried in order until a free one is found: with players.yml.bak and
        // players.yml.bak1 already present, the loop tries bak1 (taken), then bak2, and copies to
        // players.yml.bak2, so older backups are never overwritten.
        File newBackup = new File(backupFolder, file.getName() + ".bak");
        int bakNum = 1;
        while (newBackup.exists()) {
            newBackup = new File(backupFolder, file.getName() + ".bak" + bakNum);
            bakNum++;
        }
        pl.getUtils().copyFile(file, newBackup);
        pl.getUtils().log("Backed up "+file.getName()+" to -> "+newBackup.getAbsolutePath());
        return true;
    }

    /**
     * Searches for an old players.yml or servers.yml file in the PlayerServers plugin data folder.
     * If an older file is found, the contents will be parsed through, converting the data to the new
     * player storage format and added to the plugin. A backup of the file will be made, and the old
     * file is deleted once its entries have been processed.
     */
    public void migrateOldConfig() {
        //migrate old data to new format/file storage if exists
        pl.getProxy().getScheduler().runAsync(pl, new Runnable() {
            // The whole migration runs on a scheduler thread, so the sleeps below block only this
            // task, not the proxy.
            public void run() {
                // Set once either legacy file has been migrated, so the plugin reloads at the end
                // and picks up the new per-player data.
                boolean reloadAtEnd = false;
                //wait for startup before using bungeecord API and disabling the plugin
                while (!pl.isFinishedStartup()) {
                    try { Thread.sleep(100); } catch (InterruptedException ignored) { }
                }

                /// PLAYERS.YML CONVERSION ///

                pl.setFinishedStartup(false);
                // The startup flag was just set back to false, so the plugin reports itself as not
                // started for the whole migration and is marked started again only after both
                // legacy files are handled.
                File playersYml = new File(pl.getDataFolder(), "players.yml");
                if (playersYml.exists()) {
                    pl.getUtils().log(Level.WARNING, "Migrating players.yml data to new per-player storage format! This may take a while.");
                    long startTime = System.currentTimeMillis();
                    // Returning here ends the whole task, skipping servers.yml and the final reset
                    // of the startup flag, so nothing is migrated without a backup.
                    if (!makeBackup(playersYml)) {
                        pl.getUtils().log(Level.SEVERE, "Failed to backup players.yml! Stopping migration. NO commands will work until migration is complete!");
                        return;
                    }
                    //unregister the listeners to make sure people can't do anything
                    pl.unregisterListeners();
                    // Listeners and commands stay unregistered until players.yml has been fully
                    // processed and deleted, so players cannot change data while it is being
                    // rewritten.
                    pl.unregisterCommands();
                    //load config
                    Configuration playersFile = loadConfig(playersYml);
                    //read players data, save to storage manager
                    if (playersFile.get("players") != null) {
                        // The "players" section maps a player name (key) to a UUID string (value);
                        // toHashMap gives every value back as a string.
                        for (Map.Entry<String, String> set : ((HashMap<String, String>) toHashMap(playersFile.get("players"))).entrySet()) {
                            //making sure no nulls
                            if (set.getKey() == null || set.getValue() == null) {
                                pl.getUtils().log(Level.SEVERE, "A players.yml entry had a null key or value: " + set.getKey() + " - " + set.getValue());
                                continue;
                            }
                            //make sure name isn't stored(converted plugin from older version OR bungee was offline the first time a player joined
                            if (!pl.getPlayerManager().isPlayerSaved(set.getValue())) {
                                // Only players whose UUID is not yet in storage are created, so
                                // rerunning over already-migrated entries adds no duplicates.
                                pl.getUtils().log(Level.WARNING, "Added player " + set.getKey() + " : " + set.getValue());
                                pl.getPlayerManager().putNewPlayer(set.getKey(), set.getValue());
                            }
                            //cache this to make sure name lookups work
                            if (!pl.getProxy().getConfig().isOnlineMode()) {
                                // In offline mode the name-to-UUID pairs are cached for every
                                // entry, saved or not, so the permissions and servers passes below
                                // can turn a UUID back into a name without any online lookup.
                                pl.getPlayerManager().offlineNameMap.put(set.getKey(), set.getValue());
                            }
                        }
                    }
                    //read permissions data, save to loaded/newly created StoredPlayers
                    List<String> failedPlayers = new ArrayList<String>();
                    // The "permissions" section maps a UUID string to a map of permission node to
                    // "true"/"false"; toHashMap rereads it through YAML so dotted node names stay
                    // whole keys, and a missing section becomes an empty map so the loop is
                    // skipped.
                    HashMap<String, HashMap<String, String>> permData = (HashMap<String, HashMap<String, String>>) toHashMap(playersFile.get("permissions"));
                    int loops = 0;
                    for (Map.Entry<String, HashMap<String, String>> set : permData.entrySet()) {
                        // Whenever the count of fully processed entries is a nonzero multiple of
                        // 100, the loaded player map is emptied and the task pauses 15 seconds;
                        // entries skipped by continue do not raise the count.
                        if (loops > 0 && loops % 100 == 0) {
                            pl.getUtils().log("Finished batch of 100 players, sleeping for 15 seconds before continuing and unloading all players.");
                            pl.getPlayerManager().playerMap.clear();
                            try { Thread.sleep(15000); } catch (InterruptedException ignored) { }
                        }
                        StoredPlayer thePlayer = null;
                        // Keys that are not valid UUIDs are logged and skipped before any storage
                        // access.
                        if (!pl.getUtils().validUUID(set.getKey())) {
                            pl.getUtils().log(Level.SEVERE, "INVALID UUID FOUND in players.yml permissions map! Skipping this entry: "+set.getKey()+" -> "+set.getValue().toString());
                            continue;
                        }
                        //load StoredPlayer (or try to)
                        if (pl.getPlayerManager().isPlayerSaved(set.getKey())) {
                            // A player already in storage is loaded and only gets its permissions
                            // replaced below.
                            pl.getUtils().log("Loading EXISTING StoredPlayer on players.yml permissions migration: "+set.getKey());
                            thePlayer = pl.getPlayerManager().loadPlayer(set.getKey());
                        } else {
                            pl.getUtils().log("Adding NEW StoredPlayer to storage on players.yml permissions migration: "+set.getKey());
                            //player's data wasn't saved in players.yml (maybe they joined while bungee was in offline mode?)
                            UUID presUUID;
                            // UUID.fromString throws IllegalArgumentException on malformed text;
                            // it is printed and the entry carries on with no StoredPlayer from
                            // this block.
                            try {
                                presUUID = UUID.fromString(set.getKey());
                                String playerName = null;
                                // Offline mode resolves the name by a reverse search of
                                // offlineNameMap for the UUID string, which was filled from
                                // players.yml just above.
                                if (!pl.getProxy().getConfig().isOnlineMode()) {
                                    for (Map.Entry<String, String> nameEntry : pl.getPlayerManager().offlineNameMap.entrySet()) {
                                        if (nameEntry.getValue().equals(presUUID.toString())) {
                                            playerName = nameEntry.getKey();
                                            break;
                                        }
                                    }
                                } else {
                                    // Online mode asks the player manager for the name; a null or
                                    // empty answer is retried once after 5 seconds.
                                    playerName = pl.getPlayerManager().fetchName(presUUID);
                                    //retry the name lookup once if it failed
                                    if (playerName == null || playerName.isEmpty()) {
                                        pl.getUtils().log(Level.SEVERE, presUUID.toString() + "'s name was null! Waiting 5 seconds and trying again.");
                                        Thread.sleep(5000);
                                        playerName = pl.getPlayerManager().fetchName(presUUID);
                                    }
                                }
                                // Three outcomes: a name was found and the player is stored with
                                // it; online mode with no name puts the UUID on the failed list;
                                // offline mode with no name creates a StoredPlayer holding only
                                // the UUID.
                                if (playerName != null && !playerName.isEmpty()) {
                                    thePlayer = pl.getPlayerManager().putNewPlayer(playerName, presUUID.toString());
                                } else {
                                    if (pl.getProxy().getConfig().isOnlineMode()) {
                                        pl.getUtils().log(Level.SEVERE, presUUID.toString() + "'s name was null! Failed second try, adding to failed list.");
                                        failedPlayers.add(set.getKey());
                                    } else {
                                        pl.getUtils().log(Level.WARNING, presUUID.toString() + "'s name was NOT stored in players.yml and BungeeCord is in offline mode, storing their info with NO name!");
                                        thePlayer = new StoredPlayer(presUUID);
                                    }
                                }

                                // Each newly created player adds half a second to the migration
                                // time.
                                Thread.sleep(500);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (InterruptedException ignored) { }
                        }
                        //make a list of all permissions that were true
                        Collection<String> perms = new ArrayList<String>();
                        // Only nodes whose value is "true" in any letter case are kept: {a.b:
                        // "true", c: "false", d: "TRUE"} gives [a.b, d].
                        for (Map.Entry<String, String> subSet : set.getValue().entrySet()) {
                            if ("true".equalsIgnoreCase(subSet.getValue())) {
                                perms.add(subSet.getKey());
                            }
                        }
                        // Entries that got no StoredPlayer above, including online-mode failures,
                        // fall back to loading the player by UUID before the permissions are set.
                        if (thePlayer == null) {
                            //load the player
                            thePlayer = pl.getPlayerManager().loadPlayer(set.getKey());
                        }
                        //save permissions
                        thePlayer.setPermissions(perms);
                        //done
                        loops++;
                    }
                    // Failed UUIDs are only listed in the log; they are not kept anywhere else
                    // once players.yml is deleted.
                    if (failedPlayers.size() > 0) {
                        pl.getUtils().log(Level.WARNING, "Some players.yml permissions entries failed migration:");
                        for (String str : failedPlayers) {
                            pl.getUtils().log(Level.WARNING, "|- "+str);
                        }
                        pl.getUtils().log(Level.WARNING, "|===");
                    }
                    // The legacy file is deleted only after every entry was handled, so a later
                    // start does not migrate it again; the backup made above still holds its
                    // contents.
                    pl.getUtils().deleteRecursively(playersYml);
                    reloadAtEnd = true;
                    pl.registerListeners();
                    // Commands come back only after listeners, matching the reverse of the order
                    // used when unregistering.
                    pl.registerCommands();
                    pl.getUtils().log(Level.WARNING, "Finished migrating players.yml in " + pl.getTime().niceTime(System.currentTimeMillis()-startTime));
                }

                /// SERVERS.YML CONVERSION ///

                File serversYml = new File(pl.getDataFolder(), "servers.yml");
                // servers.yml is handled after players.yml, so the players just created there and
                // the offline name cache are available to this pass.
                if (serversYml.exists()) {
                    pl.getUtils().log(Level.WARNING, "Migrating servers.yml data to new per-player storage format! This may take a while.");
                    long startTime = System.currentTimeMillis();
                    // As with players.yml, returning here ends the task without migrating and
                    // without resetting the startup flag.
                    if (!makeBackup(serversYml)) {
                        pl.getUtils().log(Level.SEVERE, "Failed to backup servers.yml! Stopping migration.");
                        return;
                    }
                    try { Thread.sleep(500); } catch (InterruptedException ignored) { }
                    pl.unregisterListeners();
                    pl.unregisterCommands();
                    //load config
                    Configuration serversData = loadConfig(serversYml);
                    int loopCount = 0;

                    // The "servers" section maps an owner UUID string to that owner's settings;
                    // toHashMap makes each settings block a map of setting name to string.
                    HashMap<String, Object> serverData = (HashMap<String, Object>) toHashMap(serversData.get("servers"));
                    // These keys are converted into specific StoredPlayer or server fields below;
                    // every other key in an entry is kept as a custom setting.
                    ArrayList<String> neededSettings = new ArrayList<>(Arrays.asList("port", "expire-date", "player-name", "server-name", "memory", "server-ip", "motd", "max-players", "white-list"));
                    List<String> failedPlayers = new ArrayList<>();
                    for (Map.Entry<String, Object> pServer : serverData.entrySet()) {
                        // Same batching as the permissions pass: at each nonzero multiple of 100
                        // migrated servers the player map is emptied and the task pauses 15
                        // seconds.
                        if (loopCount > 0 && loopCount % 100 == 0) {
                            pl.getUtils().log("Finished batch of 100 servers, sleeping for 15 seconds before continuing and unloading all players.");
                            pl.getPlayerManager().playerMap.clear();
                            try { Thread.sleep(15000); } catch (InterruptedException ignored) { }
                        }
                        pl.getUtils().debug("=================================================");
                        // Each entry is expected to be a settings map, which toHashMap produces
                        // for nested sections.
                        HashMap<String, String> serverSets = (HashMap<String, String>)pServer.getValue();
                        StoredPlayer thePlayer = null;
                        // Invalid UUIDs are logged with their settings and skipped, so they count
                        // neither as migrated nor as failed.
                        if (!pl.getUtils().validUUID(pServer.getKey())) {
                            pl.getUtils().log(Level.SEVERE, "INVALID UUID FOUND in servers.yml! Skipping this entry: "+pServer.getKey()+" -> "+serverSets.toString());
                            continue;
                        }
                        //load StoredPlayer (or try to)
                        if (pl.getPlayerManager().isPlayerSaved(pServer.getKey())) {
                            // An owner already in storage keeps their record and only receives the
                            // server settings below.
                            pl.getUtils().log("Loading EXISTING StoredPlayer on server convert.");
                            thePlayer = pl.getPlayerManager().loadPlayer(pServer.getKey());
                        } else {
                            pl.getUtils().log("Adding NEW StoredPlayer to storage: "+pServer.getKey());
                            //player's data wasn't saved in players.yml (maybe they joined while bungee was in offline mode?)
                            UUID presUUID;
                            try {
                                presUUID = UUID.fromString(pServer.getKey());
                                String playerName = null;
                                // Name resolution is the same as in the permissions pass: reverse
                                // search of the offline cache, or an online lookup with one retry
                                // after 5 seconds.
                                if (!pl.getProxy().getConfig().isOnlineMode()) {
                                    for (Map.Entry<String, String> set : pl.getPlayerManager().offlineNameMap.entrySet()) {
                                        if (set.getValue().equals(presUUID.toString())) {
                                            playerName = set.getKey();
                                            break;
                                        }
                                    }
                                } else {
                                    playerName = pl.getPlayerManager().fetchName(presUUID);
                                    //retry the name lookup once if it failed
                                    if (playerName == null || playerName.isEmpty()) {
                                        pl.getUtils().log(Level.SEVERE, presUUID.toString() + "'s name was null! Waiting 5 seconds and trying again.");
                                        Thread.sleep(5000);
                                        playerName = pl.getPlayerManager().fetchName(presUUID);
                                    }
                                }
                                // A found name stores the player; online mode without a name marks
                                // the UUID as failed; offline mode without a name stores only the
                                // UUID.
                                if (playerName != null && !playerName.isEmpty()) {
                                    thePlayer = pl.getPlayerManager().putNewPlayer(playerName, presUUID.toString());
                                } else {
                                    if (pl.getProxy().getConfig().isOnlineMode()) {
                                        pl.getUtils().log(Level.SEVERE, presUUID.toString() + "'s name was null! Failed second try, adding to failed list.");
                                        failedPlayers.add(pServer.getKey());
                                    } else {
                                        pl.getUtils().log(Level.WARNING, presUUID.toString() + "'s name was NOT stored in players.yml and BungeeCord is in offline mode, storing their info with NO name!");
                                        thePlayer = new StoredPlayer(presUUID);
                                    }
                                }
                                // Each newly created owner adds half a second to the migration
                                // time.
                                Thread.sleep(500);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (InterruptedException ignored) { }
                        }

                        // Without a StoredPlayer nothing can receive the settings, so the entry is
                        // skipped; this covers the online-mode failures above.
                        if (thePlayer == null) {
                            pl.getUtils().debug("Stored was null, unable to migrate servers.yml settings for "+pServer.getKey()+"!");
                            continue;
                        }

                        pl.getUtils().log("Migrating "+thePlayer.getUniqueId().toString()+"'s server.yml settings.");
                        pl.getUtils().debug(thePlayer.getUniqueId().toString()+"'s servers.yml entry: "+serverSets.toString());
                        // The templates collection must hold at least one entry, since
                        // iterator().next() throws NoSuchElementException on an empty one; this
                        // template only supplies fallback max-players and memory values.
                        Template firstTemplate = pl.getTemplateManager().loadedTemplates.iterator().next();
                        //check for missing settings
                        for (String setting : neededSettings) {
                            // Missing keys are only logged; each setting below has its own
                            // fallback.
                            if (!serverSets.containsKey(setting)) {
                                pl.getUtils().log(Level.WARNING, thePlayer.getUniqueId().toString()+"'s servers.yml entry is missing a setting: "+setting);
                            }
                        }
                        //set expiry date
                        if (serverSets.containsKey("expire-date") && !serverSets.get("expire-date").isEmpty()) {
                            // The stored expire-date string is handed to the player as it stands.
                            thePlayer.setExpireDate(serverSets.get("expire-date"));
                        } else {
                            // A missing or empty expire-date is replaced by the current time.
                            thePlayer.setExpireDate(Calendar.getInstance()); //expire now
                            pl.getUtils().log(Level.WARNING, thePlayer.getUniqueId().toString() + " did not have an \"expire-date\" stored in their servers.yml entry! Set it to now.");
                        }
                        //server name
                        String serverName = null;
                        // An empty server-name counts as missing and is replaced by the owner's
                        // name, which is null for players stored without a name in offline mode.
                        if (serverSets.containsKey("server-name") && !serverSets.get("server-name").isEmpty()) {
                            serverName = serverSets.get("server-name");
                        } else {
                            serverName = thePlayer.getName();
                            pl.getUtils().log(Level.WARNING, thePlayer.getUniqueId().toString() + " did not have an \"server-name\" stored in their servers.yml entry! Used their player name.");
                        }
                        //motd
                        String serverMotd = null;
                        // A present motd is kept even when empty; otherwise the existing server's
                        // motd property is used, and owners without a server get "A
                        // PlayerServer!".
                        if (serverSets.containsKey("motd")) {
                            serverMotd = serverSets.get("motd");
                        } else {
                            if (thePlayer.hasServer()) {
                                serverMotd = thePlayer.getServer().getPropertyValue("motd");
                            } else {
                                serverMotd = "A PlayerServer!";
                            }
                        }
                        //max players
                        int serverMaxPlayers = 0;
                        // Order of sources: a numeric max-players from servers.yml, then a numeric
                        // max-players property of the owner's existing server; e.g. "abc" in
                        // servers.yml with a server property "20" gives 20.
                        if (serverSets.get("max-players") != null && pl.getUtils().validNumber(serverSets.get("max-players"))) {
                            serverMaxPlayers = Integer.parseInt(serverSets.get("max-players"));
                        } else {
                            if (thePlayer.hasServer() && pl.getUtils().validNumber(thePlayer.getServer().getPropertyValue("max-players"))) {
                                serverMaxPlayers = Integer.parseInt(thePlayer.getServer().getPropertyValue("max-players"));
                            }
                        }
                        // Zero means neither source gave a number, so the owner's server template
                        // is used, or the first loaded template when the owner has no server.
                        if (serverMaxPlayers == 0) {
                            if (thePlayer.hasServer()) {
                                serverMaxPlayers = thePlayer.getServer().getTemplate().getMaxPlayers();
                            } else {
                                serverMaxPlayers = firstTemplate.getMaxPlayers();
                            }
                            pl.getUtils().log(Level.WARNING, "Unable to get "+thePlayer.getUniqueId().toString()+"'s existing max-players setting, using template's value: "+serverMaxPlayers);
                        }
                        //memory settings
                        int maxRam = 1;
                        int startRam = 1;
                        // Memory is stored as "max/start", split on the slash; "2G/1G" gives
                        // maxRam = memStringToInt("2G") and startRam = memStringToInt("1G"), and a
                        // value without a slash falls back to template Xmx/Xms.
                        if (serverSets.get("memory") != null && serverSets.get("memory").split("\\/").length > 1) {
                            maxRam = pl.getUtils().memStringToInt(serverSets.get("memory").split("\\/")[0]);
                            startRam = pl.getUtils().memStringToInt(serverSets.get("memory").split("\\/")[1]);
                        } else {
                            if (thePlayer.hasServer()) {
                                maxRam = thePlayer.getServer().getTemplate().getXmx();
                                startRam = thePlayer.getServer().getTemplate().getXms();
                            } else {
                                maxRam = firstTemplate.getXmx();
                                startRam = firstTemplate.getXms();
                                // Only the no-server fallback is logged; taking values from the
                                // owner's own template is silent.
                                pl.getUtils().log(Level.WARNING, "Unable to get player's memory settings! Using first template settings: -Xmx"+maxRam+"M | -Xms"+startRam+"M");
                            }
                        }

                        //save server settings
                        if (!thePlayer.hasServer()) {
                            // Without a server object the values are written straight into the
                            // player's config under server-name, server-motd, max-players, max-ram
                            // and start-ram.
                            pl.getUtils().debug(thePlayer.getUniqueId().toString()+" did not have a server to set their servers.yml (or alternate) settings for! Manually setting values in config.");
                            thePlayer.getConfig().set("server-name", serverName);
                            thePlayer.getConfig().set("server-motd", serverMotd);
                            thePlayer.getConfig().set("max-players", serverMaxPlayers);
                            thePlayer.getConfig().set("max-ram", maxRam);
                            thePlayer.getConfig().set("start-ram", startRam);
                        } else {
                            // With a server the same five values go through the server's setters
                            // instead of the player config.
                            pl.getUtils().debug(thePlayer.getUniqueId().toString()+" server settings being set to servers.yml (or alternate) values...");
                            thePlayer.getServer().setName(serverName);
                            thePlayer.getServer().setMotd(serverMotd);
                            thePlayer.getServer().setMaxPlayers(serverMaxPlayers);
                            thePlayer.getServer().setXmx(maxRam);
                            thePlayer.getServer().setXms(startRam);
                        }

                        //save arbitrary custom settings
                        for (Map.Entry<String, String> set : serverSets.entrySet()) {
                            // Every key outside neededSettings becomes a custom setting, e.g. an
                            // entry "difficulty: hard" is stored as custom setting difficulty =
                            // "hard".
                            if (!neededSettings.contains(set.getKey())) {
                                thePlayer.setCustomSetting(set.getKey(), set.getValue());
                            }
                        }
                        //make sure symlink exists
                        if (thePlayer.hasServer()) {
                            // A real PlayerServers.yml inside the server folder is swapped for a
                            // link to the template's copy, but only when it is not already a link
                            // and the template and its folder exist.
                            File srvYml = new File(thePlayer.getServer().getServerFolder(), "PlayerServers.yml");
                            if (srvYml.exists() && !Files.isSymbolicLink(srvYml.toPath()) && thePlayer.getServer().getTemplate() != null && thePlayer.getServer().getTemplate().getTemplateFolder().exists()) {
                                pl.getUtils().debug("Attempting to update/symlink "+thePlayer.getServer().getKey()+"'s PlayerServers.yml to their template PlayerServers.yml");
                                // The existing file is deleted first so the link can take its
                                // path.
                                pl.getUtils().deleteRecursively(srvYml);
                                pl.getUtils().linkFile(new File(thePlayer.getServer().getTemplate().getTemplateFolder(), "PlayerServers.yml"), srvYml);
                            }
                        }
                        //unload the player
                        thePlayer.save();
                        // Saved just before unloading so the migrated owner does not stay in
                        // memory; loopCount counts only entries that reached this point and is
                        // reported in the final log.
                        thePlayer.unload();
                        loopCount++;
                    }
                    pl.getUtils().debug("=================================================");
                    // Only UUIDs whose name lookup failed in online mode end up on this list.
                    if (failedPlayers.size() > 0) {
                        pl.getUtils().log(Level.WARNING, "Some servers failed migration:");
                        for (String str : failedPlayers) {
                            pl.getUtils().log(Level.WARNING, "|- "+str);
                        }
                        pl.getUtils().log(Level.WARNING, "|===");
                    }
                    // Deleted only after every entry was handled; the backup keeps the original
                    // contents.
                    pl.getUtils().deleteRecursively(serversYml);
                    reloadAtEnd = true;
                    // Running-server tracking is cleared before listeners and commands are
                    // registered again.
                    pl.getServerManager().clearRunningServers();
                    pl.registerListeners();
                    pl.registerCommands();
                    pl.getUtils().log(Level.WARNING, "Finished migrating " + loopCount + " servers from servers.yml in " + pl.getTime().niceTime(System.currentTimeMillis()-startTime));
                }
                // Reached whether or not either legacy file existed, so a normal start only waits
                // on the polling loop above.
                pl.setFinishedStartup(true);
                // A reload follows only when something was migrated, one second after the startup
                // flag is restored.
                if (reloadAtEnd) {
                    try { Thread.sleep(1000); } catch (InterruptedException ignored) { }
                    pl.reload();
                }
            }
        });
    }

    ////////////////
    /// CONFIGs  ///
    ////////////////

    /**
     * Turns a nested section into nested HashMaps with String values, as the lines that read sections
     * declare them (the config API gives every nested map back as a Configuration, whose get() splits
     * keys such as permission nodes at their dots, so the section is read back through YAML). Anything
     * that is not a section or map gives an empty map.
     * @param section - a Configuration section
     * @return its keys and values
     */
    @SuppressWarnings("rawtypes")
    private HashMap toHashMap(Object section) {
        // Example: a section holding the node "essentials.home: true" is written out as YAML text
        // and parsed back by SnakeYAML into a plain map with the single key "essentials.home",
        // instead of being split at the dot.
        if (section instanceof Configuration) {
            StringWriter yaml = new StringWriter();
            cfg.save((Configuration) section, yaml);
            section = new Yaml().load(yaml.toString());
        }
        HashMap<String, Object> map = new HashMap<>();
        if (section instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) section).entrySet()) {
                Object value = entry.getValue();
                // Keys and leaf values pass through String.valueOf, so an Integer 20 becomes "20"
                // and a Boolean true becomes "true"; nested maps recurse and null values stay
                // null.
                map.put(String.valueOf(entry.getKey()), value instanceof Map ? toHashMap(value) : value == null ? null : String.valueOf(value));
            }
        }
        return map;
    }

    /**
     * Saves a Configuration instance to the plugin's directory.
     * @param config - Configuration instance
     * @param fileName - to convert to File object
     */
    public void saveConfig(Configuration config, String fileName) {
        // A bare file name is resolved inside the plugin data folder and then saved by the File
        // overload.
        saveConfig(config, new File(pl.getDataFolder(), fileName));
    }

    /**
     * Saves a Configuration instance to the desired file.
     * @param config - Configuration instance
     * @param file - destination File
     */
    public void saveConfig(Configuration config, File file) {
        try {
            // An IOException is logged and printed, not rethrown, so callers continue as though
            // the save succeeded.
            cfg.save(config, file);
        } catch (IOException e) {
            pl.getUtils().log(Level.SEVERE, "Failed to save the file "+file.getPath()+", please send this stack trace to the developer.");
            e.printStackTrace();
        }
    }

    /**
     * Loads a Configuration object from a File object.
     * @param file - to read
     * @return Configuration for the file provided
     */
    public Configuration loadConfig(File file) {
        try {
            // On an IOException this logs the error and returns null instead of throwing.
            return cfg.load(file);
        } catch (IOException e) {
            pl.getUtils().log(Level.SEVERE, "Failed to load file: '"+file.getAbsolutePath()+"'! Check if file is missing, if not: Please send this stack trace to the developer.");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the following in order: config, messages, guis, categories, and online files of the plugin.
     */
    protected void loadFiles() {
        //plugin directory
        if (!pl.getDataFolder().exists()) {
            // If the data folder cannot be created, no file is loaded and every Configuration
            // field keeps its previous value, which is null on the first run.
            if (!pl.getDataFolder().mkdir()) {
                pl.getUtils().log(Level.SEVERE, "Failed to create plugin folder!");
                return;
            }
        }
        //load config
        String[] files = {"config.yml", "messages.yml", "guis.yml", "categories.yml", "online.yml"};
        for (String fileName : files) {
            File file = new File(pl.getDataFolder(), fileName);
            // Each file goes through copyResource before it is read, one file at a time in the
            // array's order.
            pl.getUtils().copyResource(file);
            // The file name picks which field receives the loaded Configuration.
            switch (file.getName()) {
                case "config.yml":
                    config = loadConfig(file);
                    break;
                case "messages.yml":
                    messages = loadConfig(file);
                    break;
                case "guis.yml":
                    guis = loadConfig(file);
                    break;
                case "categories.yml":
                    categories = loadConfig(file);
                    break;
                case "online.yml":
                    online = loadConfig(file);
                    break;
                default:
                    pl.getUtils().log(Level.WARNING, "Unknown config file!");
                    break;
            }
        }
    }

    ///////////////
    /// SETTINGS //
    ///////////////

    /**
     * Updates the plugin's config file to add any aditional settings, or remove old ones. Saves changes.
     * Then reloads all plugin settings into memory from the config file.
     */
    protected void loadSettings() {
        //update settings for the new version (if needed)
        updateSettings();
        //is plugin in debug mode?
        debug = config.getBoolean("debug", false);
        //what's the custom playerserver command?
        psCommand = config.getString("ps-custom-command", "playerserver");
        // Only one leading slash is removed: "/ps" becomes "ps", while "//ps" becomes "/ps".
        if (psCommand.startsWith("/")) {
            psCommand = psCommand.substring(1);
        }

        // Load blocked commands, in place of the ones loaded before
        blockedCmds.clear();
        // The list is rebuilt on every reload; each pattern gets the "(?i)" flag unless that text
        // appears anywhere in it, so "^/plugins.*" becomes "(?i)^/plugins.*", and an invalid regex
        // makes Pattern.compile throw PatternSyntaxException.
        for (String cmdRegex : config.getStringList("blocked-commands")) {
            if (!cmdRegex.contains("(?i)")) {
                cmdRegex = "(?i)"+cmdRegex; //makes them case-insensitive
            }
            Pattern pat = Pattern.compile(cmdRegex);
            pl.getUtils().debug("Added blocked command regex: " + pat.toString());
            blockedCmds.add(pat);
        }

        //is expiry being used?
        pl.getServerManager().useExpiry = config.getBoolean("use-expire-dates", true);
        // Expiry stays on when "use-expire-dates" is absent, since its default here is true.
        pl.getUtils().debug("use-expire-dates: " + pl.getServerManager().useExpiry);

        //chat prefix
        prefix = config.getString("prefix", "&b&oPlayrSrv &7&o»&f");
        // The default is used only when "prefix" is absent from config.yml.
        pl.getUtils().debug("prefix: " + prefix);

        //hub server fallback server
        if ("default".equalsIgnoreCase(config.getString("hub-server"))) {
            // "default" in any letter case means the proxy's own default_server setting; the
            // fallback argument, the first server in the proxy's server map, is evaluated even
            // when default_server is set. Any other value is used verbatim.
            fallbackSrv = ProxyServer.getInstance().getConfigurationAdapter().getString("default_server", ProxyServer.getInstance().getServers().values().iterator().next().getName());
        } else {
            fallbackSrv = config.getString("hub-server");
        }
        pl.getUtils().debug("hub-server: " + fallbackSrv);

        //servers folder
        try {
            // "default" maps to a "servers" folder inside the data folder; any other value is
            // taken as a path of its own.
            if ("default".equalsIgnoreCase(config.getString("servers-folder"))) {
                pl.getServerManager().setServersFolder(new File(pl.getDataFolder(), "servers"));
            } else {
                pl.getServerManager().setServersFolder(new File(config.getString("servers-folder")));
            }
            pl.getUtils().debug("servers-folder: " + pl.getServerManager().getServersFolder().getAbsolutePath());
        } catch (Exception e) { // the NotDirectoryException of setServersFolder (@SneakyThrows, no throws clause)
            e.printStackTrace();
        }

        //max total servers
        pl.getUtils().debug("config max servers = "+config.get("global-max-servers")+" | class ="+config.get("global-max-servers").getClass());
        // The value is read as an int.
        pl.getServerManager().globalMaxServers = config.getInt("global-max-servers");
        pl.getUtils().debug("global-max-servers = "+ pl.getServerManager().globalMaxServers);

        //max total RAM usable (in MB)
        if (config.get("global-max-RAM") instanceof Integer) {
            // A YAML integer is taken as megabytes directly; any other value is read as text and
            // converted by memStringToInt, so both 8192 and a unit string are accepted.
            pl.getServerManager().globalMaxRam = config.getInt("global-max-RAM");
        } else {
            String mem = config.getString("global-max-RAM");
            pl.getServerManager().globalMaxRam = pl.getUtils().memStringToInt(mem);
        }
        pl.getUtils().debug("global-max-RAM = "+pl.getServerManager().globalMaxRam);

        //op these everytime
        alwaysOP = config.getStringList("always-op");

        //reset expire dates on server create?
        pl.getServerManager().resetExpiry = config.getBoolean("reset-expiry-on-create");
        // Stored on the server manager, which applies it when a server is created.
        pl.getUtils().debug("reset-expiry-on-create = "+pl.getServerManager().resetExpiry);

        //re-load titles?
        useTitles = config.getBoolean("use-titles");
        // Read with no explicit default, replacing the field's initial true.
        pl.getUtils().debug("use-titles = "+useTitles);

        //auto purging
        pl.getServerManager().autoPurge = config.getBoolean("purge-servers");
        pl.getUtils().debug("purge-servers = "+pl.getServerManager().autoPurge);
        // Both purge durations are text in config.yml converted to milliseconds by stringToMillis.
        pl.getServerManager().autoPurgeTime = pl.getTime().stringToMillis(config.getString("purge-after"));
        pl.getUtils().debug("purge-after in milliseconds = "+pl.getServerManager().autoPurgeTime);
        pl.getServerManager().autoPurgeInterval = pl.getTime().stringToMillis(config.getString("purge-check-interval"));
        // The 5-second floor applies only when purging is enabled: an interval that parses to 2000
        // ms is raised to 5000.
        if (pl.getServerManager().autoPurge && pl.getServerManager().autoPurgeInterval < 5000) {
            pl.getUtils().log(Level.WARNING, "purge-check-interval was less than 5 seconds! Set to 5 seconds.");
            pl.getServerManager().autoPurgeInterval = 5000;
        }
        pl.getUtils().debug("purge-check-interval in milliseconds = "+pl.getServerManager().autoPurgeInterval);

        // srvString
        pl.srvString = "-1106068283";

        //what wrapper to use?
        wrapper = config.getString("wrapper");
        // Matching is whole-string and case-insensitive: "screen", "scrn" and "SCREEN" give
        // screen; "tmux" and "tmx" give tmux; "remote" and "rmt" give remote; anything else
        // becomes default.
        if (wrapper.matches("(?i)(scr(e*)n)")) {
            wrapper = "screen";
        } else if (wrapper.matches("(?i)(tm(u)?x)")) {
            wrapper = "tmux";
        } else if (wrapper.matches("(?i)(r(e)?m(o)?t(e)?)")) {
            wrapper = "remote";
        } else {
            wrapper = "default";
        }
        pl.getUtils().debug("wrapper = "+wrapper);

        // The control port and address are only logged here; this method stores neither.
        pl.getUtils().debug("wrapper-control-port = "+config.getInt("wrapper-control-port"));
        pl.getUtils().debug("wrapper-control-address = "+config.getString("wrapper-control-address"));

        //Startup queue enabled?
        pl.getServerManager().useQueue = config.getBoolean("use-startup-queue");
        pl.getUtils().debug("use-startup-queue = "+pl.getServerManager().useQueue);

        //port range
        pl.getServerManager().portMin = config.getInt("port-min", 26000);
        // The defaults 26000 and 27000 match the values updateSettings writes when the keys are
        // missing.
        pl.getServerManager().portMax = config.getInt("port-max", 27000);
        pl.getUtils().debug("Port min/max range = "+pl.getServerManager().portMin+" - "+pl.getServerManager().portMax);
    }

    /**
     * Adds any newly required setting to the config file as well as removes old settings
     * from prior plugin versions. Then saves changes.
     */
    protected void updateSettings() {
        //adds/removes settings in the config file to match most recent plugin version
        boolean save = false;
        // Only removing next-port, startup-join-delay or online-join-delay sets this; removing
        // downloads-port saves without a backup.
        boolean backup = false;
        // A key is missing when get returns null; the added value "default" is the same word
        // loadSettings resolves for servers-folder.
        if (config.get("snapshots-folder") == null) {
            config.set("snapshots-folder", "default");
            pl.getUtils().log("Added snapshots-folder setting in config.");
            save = true;
        }
        if (config.get("next-port") != null) {
            // Setting a key to null removes it from the saved file.
            config.set("next-port", null);
            save = true;
            backup = true;
        }
        if (config.get("startup-join-delay") != null) {
            config.set("startup-join-delay", null);
            save = true;
            backup = true;
        }
        if (config.get("online-join-delay") != null) {
            config.set("online-join-delay", null);
            save = true;
            backup = true;
        }
        if (config.get("downloads-port") != null) {
            config.set("downloads-port", null);
            save = true;
        }
        if (config.get("port-max") == null) {
            config.set("port-max", 27000);
            save = true;
        }
        if (config.get("port-min") == null) {
            config.set("port-min", 26000);
            save = true;
        }
        // The old purge-interval value is moved unchanged to purge-check-interval, the key
        // loadSettings reads.
        if (config.get("purge-interval") != null) {
            String purgeInterval = config.getString("purge-interval");
            config.set("purge-interval", null);
            config.set("purge-check-interval", purgeInterval);
            save = true;
        }
        // The backup is taken before the save below, so it still holds the file as it was before
        // these edits, which so far exist only in memory.
        if (backup) {
            makeBackup(new File(pl.getDataFolder(), "config.yml"));
        }
        //save file
        if (save) {
            // Written back only when something changed, so an up-to-date config.yml is left
            // untouched.
            saveConfig(config, "config.yml");
        }
    }

    //////////////////
    /// MESSAGES  ///
    /////////////////

    /**
     * Loads the messages into memory from the Configuration object, then searches and adds any newly
     * required messages to the file and saves changes.
     */
    public void loadMessages() {
        // The empty-map default only feeds this debug line; a missing section makes toHashMap
        // return an empty map, leaving msgMap with its current entries.
        pl.getUtils().debug("messages class: "+messages.get("messages", (Object) new HashMap<>()).getClass());
        // File values are merged over msgMap without clearing it first. Keys loaded earlier stay
        // in memory.
        //noinspection unchecked
        msgMap.putAll((HashMap<String, String>) toHashMap(messages.get("messages")));
        //check for missing messages and add them
        updateMsgs();
    }

    /**
     * Adds a hash value for any newly required messages and saves changes to the file.
     */
    public void updateMsgs() {
        // Defaults for newer messages; each is added only when msgMap lacks its key, so text
        // already in messages.yml is never overwritten.
        HashMap<String, String> values = new HashMap<>();
        values.put("help-psa-kill", "Attempts to kill the specified player's server process.");
        //Update categories with no categories msg
        values.put("no-categories-found", "&cNo categories available to you!");
        //Tell players they can't do */myserver on other servers
        values.put("mys-only-server", "&cYou can only use &o/myserver&c (&c&o/mys&c) while on &oa player server.");
        //Update other server expired msg
        values.put("other-server-expired", "&cSorry, %server-owner%'s time has run out.");
        values.put("unbanned-player", "&aYou have unbanned &6&l%player% &afrom your server!");
        //Update titles
        values.put("no-categories-found-title", "&cNo Categories||&eThere are no categories available to you!");
        values.put("other-server-expired-title", "&cSorry, server time expired!||&e%server-owner%'s server time has run out.");
        //do update
        boolean edit = false;
        if (values.size() > 0) {
            for (Map.Entry<String, String> set : values.entrySet()) {
                // Any default added marks the file for saving.
                if (!msgMap.containsKey(set.getKey())) {
                    msgMap.put(set.getKey(), set.getValue());
                    pl.getUtils().debug(set.getKey() + ": saved changes.");
                    edit = true;
                }
            }
        }

        // Fix any messages
        String msg = msgMap.get("banned-player");
        // Repairs one broken placeholder in banned-player: "&cBanned $%layer%!" becomes "&cBanned
        // %player%!".
        if (msg != null && msg.contains("$%layer%")) {
            msgMap.put("banned-player", msg.replace("$%layer%", "%player%"));
            edit = true;
        }

        //save if needed
        if (edit) {
            // The whole of msgMap replaces the messages section, including keys kept in memory
            // from earlier loads, and the file is written only when something changed.
            messages.set("messages", msgMap);
            saveConfig(messages, "messages.yml");
            pl.getUtils().debug("Saved updated messages.yml file.");
        }
    }

    /////////////
    /// GUIs  ///
    /////////////

    /**
     * Loads titles from config file to memory, then loads icon data in the guis.yml file.
     */
    public void loadGUIs() {
        // Runs first so default titles and icons exist in guis before they are copied into memory.
        updateGUIs();
        //load title
        for (String key : guis.getKeys()) {
            // Keys ending in "-title" give the GUI name with that suffix removed, e.g.
            // "categories-title" loads under "categories".
            if (key.matches("^.*-title$")) {
                String gui = key.replaceAll("\\-title$", "");
                pl.getUtils().debug("Loading "+gui+" GUI title: "+guis.getString(key));
                guiTitles.put(gui, guis.getString(key));
            }
        }
        // Load icons
        for (String key : guis.getKeys()) {
            // Keys ending in "-icons" give the GUI name in the same way, so "standard-icons"
            // becomes "standard"; each becomes a map of icon name to its string settings.
            if (key.matches("^.*-icons$")) {
                String gui = key.replaceAll("\\-icons$", "");
                // Icon entries that are not sections are logged and skipped.
                if (guis.get(key) instanceof Configuration) {
                    pl.getUtils().debug("Loading " + gui + " GUI icons.");
                    //noinspection unchecked
                    guiIcons.put(gui, (HashMap<String, HashMap<String, String>>) toHashMap(guis.get(key)));
                } else {
                    pl.getUtils().log(Level.SEVERE, "Invalid guis.yml settings: "+key);
                }
            }
        }
    }

    /**
     * Updates <code>guis</code> Configuration object to include any newly needed GUI settings or remove old ones.
     * Then saves the changes to a file.
     */
    public void updateGUIs() {
        // Set only by the additions below, and decides whether guis.yml is saved.
        boolean edit = false;
        //categories gui
        if (guis.get("categories-title") == null) {
            // The placeholder text becomes the default title for the categories GUI.
            guis.set("categories-title", "%category-name%");
            edit = true;
        }
        // Default categories icons: "none-found" for when no category is available and "category"
        // for each category entry; tmp is cloned before each put so the two entries do not share
        // one map when tmp is cleared and refilled.
        if (guis.get("categories-icons") == null) {
            HashMap<String, HashMap<String, String>> categoryIcons = new HashMap<>();
            HashMap<String, String> tmp = new HashMap<>();
            tmp.put("item-id", "skull_item:1");
            tmp.put("item-name", "&c&oNo categories found!");
            tmp.put("item-lore", "Something went horribly wrong,||no categories found!");
            categoryIcons.put("none-found", (HashMap<String, String>)tmp.clone());
            tmp.clear();
            tmp.put("item-name", "%category-name%");
            tmp.put("item-lore", "%category-description%||&7&m===||&e&oClick to select this category.");
            categoryIcons.put("category", (HashMap<String, String>)tmp.clone());
            guis.set("categories-icons", categoryIcons);
            edit = true;
        }

        // This block runs only once, while standard-icons is absent; it moves the old top-level
        // go-back-item and fill-item values into the new section and removes the old keys, falling
        // back to glass panes when they are missing.
        if (guis.get("standard-icons") == null) {
            String backItem = "stained_glass_pane:14";
            if (guis.get("go-back-item") != null) {
                backItem = guis.getString("go-back-item");
                guis.set("go-back-item", null);
            }
            String fillItem = "stained_glass_pane:0";
            if (guis.get("fill-item") != null) {
                fillItem = guis.getString("fill-item");
                guis.set("fill-item", null);
            }
            //remove any old specific page forward/back buttons
            for (String key : guis.getKeys()) {
                // Old per-GUI page buttons are dropped from every key containing "-icons", since
                // the standard page-back and page-forward icons added below take their place.
                if (key.contains("-icons")) {
                    if (guis.getSection(key + ".page-forward") != null) guis.set(key + ".page-forward", null);
                    if (guis.getSection(key + ".page-back") != null) guis.set(key + ".page-back", null);
                }
            }
            //add standard icons
            HashMap<String, HashMap<String, String>> standardIcons = new HashMap<>();
            // tmp is not cleared between entries, but each entry overwrites both of its keys,
            // item-id and item-name, so every clone holds only its own two values.
            HashMap<String, String> tmp = new HashMap<>();
            tmp.put("item-id", "arrow");
            tmp.put("item-name", "&e&l&o» Back");
            standardIcons.put("page-back", (HashMap<String, String>)tmp.clone());
            tmp.put("item-id", "arrow");
            tmp.put("item-name", "&e&l&oForward »");
            standardIcons.put("page-forward", (HashMap<String, String>)tmp.clone());
            tmp.put("item-id", backItem);
            tmp.put("item-name", "&b&oMain Menu");
            standardIcons.put("go-back-item", (HashMap<String, String>)tmp.clone());
            tmp.put("item-id", fillItem);
            tmp.put("item-name", " ");
            standardIcons.put("fill-item", (HashMap<String, String>)tmp.clone());
            //put
            guis.set("standard-icons", standardIcons);
            edit = true;
        }

        //remove the old category icon entry
        Configuration cats;
        // Any "category" entry under categories-icons is removed on every run; this step does not
        // set edit by itself.
        if ((cats = guis.getSection("categories-icons")) != null && cats.get("category") != null) {
            cats.set("category", null);
        }

        //save file if changes were made
        if (edit) {
            // Saved only when a default was added or the standard icons were created.
            saveConfig(guis, "guis.yml");
            pl.getUtils().debug("Saving updated guis.yml file...");
        }
    }

    /**
     * Gets the HashMap for the saved GUI icons loaded to memory.
     * @return gui icons
     */
    public HashMap<String, HashMap<String, HashMap<String, String>>> getGuiIcons() {
        // The live map is returned, so changes made by callers are what saveGUIs writes out.
        return guiIcons;
    }

    /**
     * Gets the HashMap for the saved GUI titles loaded to memory.
     * @return gui titles
     */
    public HashMap<String, String> getGuiTitles() {
        // The live map is returned, so callers' changes reach guis.yml through saveGUIs.
        return guiTitles;
    }

    /**
     * Saves guiIcons & guiTitles data (HashMaps) to the <code>guis</code> Configuration object.
     * <p>Saves all these changes to the guis.yml file.</p>
     */
    public void saveGUIs() {
        //add titles
        for (Map.Entry<String, String> set : guiTitles.entrySet()) {
            // Each title is written under its GUI name plus "-title", the reverse of the suffix
            // loadGUIs strips.
            guis.set(set.getKey()+"-title", set.getValue());
        }
        //add icons
        for (Map.Entry<String, HashMap<String, HashMap<String, String>>> set : guiIcons.entrySet()) {
            // Icons are written under their GUI name plus "-icons", matching the keys loadGUIs
            // reads back.
            guis.set(set.getKey()+"-icons", set.getValue());
        }
        //save
        saveConfig(guis, "guis.yml");
        // Every call saves the file, whether or not anything changed.
        pl.getUtils().debug("Saved guis.yml");
    }
}
