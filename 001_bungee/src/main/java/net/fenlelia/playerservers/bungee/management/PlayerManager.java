package net.fenlelia.playerservers.bungee.management;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;

import net.fenlelia.playerservers.bungee.PlayerServers;
import net.fenlelia.playerservers.bungee.objects.StoredPlayer;
import net.fenlelia.playerservers.libraries.gson.JsonObject;
import net.fenlelia.playerservers.libraries.gson.JsonParser;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Keeps loaded players in memory. Loading a valid UUID always adds an entry, which stays until
 * StoredPlayer.unload.
 */
public class PlayerManager {
    PlayerServers pl;

    // Loaded players, by UUID string
    public HashMap<String, StoredPlayer> playerMap = new HashMap<>();
    // Player name -> UUID string, for lookups while the proxy is in offline mode
    public HashMap<String, String> offlineNameMap = new HashMap<>();

    public PlayerManager(PlayerServers pl) {
        this.pl = pl;
    }

    /**
     * Loads a player by UUID (a new, unsaved player when it has no storage yet) or by name (through
     * offlineNameMap or a connected player).
     * @return the player, or null when the key is neither
     */
    public StoredPlayer loadPlayer(String key) {
        if (pl.getUtils().validUUID(key)) {
            // Parsing and printing the UUID gives one lowercase spelling, so differently written
            // forms share one map key.
            String uuid = UUID.fromString(key).toString();
            StoredPlayer sp = playerMap.get(uuid);
            if (sp == null) {
                sp = new StoredPlayer(UUID.fromString(uuid));
                playerMap.put(uuid, sp);
            }
            return sp;
        }
        if (offlineNameMap.containsKey(key)) {
            return loadPlayer(offlineNameMap.get(key));
        }
        ProxiedPlayer pp = pl.getProxy().getPlayer(key);
        return pp != null ? loadPlayer(pp) : null;
    }

    /**
     * Loads a connected player, creating their storage when they have none.
     */
    public StoredPlayer loadPlayer(ProxiedPlayer pp) {
        // Checked before loading, because loading only creates the entry in memory. The name is
        // written to a new file only on this first save.
        boolean saved = isPlayerSaved(pp.getUniqueId().toString());
        StoredPlayer sp = loadPlayer(pp.getUniqueId().toString());
        if (!saved) {
            sp.getConfig().set("name", pp.getName());
            sp.save();
        }
        return sp;
    }

    public boolean isPlayerSaved(String uuid) {
        return new File(new File(pl.getDataFolder(), "players"), uuid + ".yml").exists();
    }

    /**
     * Saves a new player's storage with their name.
     * @return the player, or null when the UUID is invalid
     */
    public StoredPlayer putNewPlayer(String name, String uuid) {
        if (!pl.getUtils().validUUID(uuid)) {
            pl.getUtils().log(Level.SEVERE, "Invalid UUID for player " + name + ": " + uuid);
            return null;
        }
        StoredPlayer sp = loadPlayer(uuid);
        sp.getConfig().set("name", name);
        sp.save();
        return sp;
    }

    /**
     * Gets a player's name: the connected player's, else the "name" read from name-lookup-url.
     * @return the name, or null when the lookup fails
     */
    public String fetchName(UUID uuid) {
        ProxiedPlayer pp = pl.getProxy().getPlayer(uuid);
        if (pp != null) {
            return pp.getName();
        }
        // "%uuid%" becomes the 32 hex digits of the UUID with the dashes removed.
        String url = pl.getConfigManager().config.getString("name-lookup-url").replace("%uuid%", uuid.toString().replace("-", ""));
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // With 5-second connect and read timeouts, the calling thread blocks for about 10
            // seconds at most.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            try (Reader in = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
                JsonObject profile = JsonParser.parseReader(in).getAsJsonObject();
                return profile.get("name").getAsString();
            }
        } catch (Exception e) {
            pl.getUtils().log(Level.WARNING, "Name lookup failed for " + uuid + ": " + e);
            return null;
        }
    }

    /**
     * Re-reads the storage of every loaded player.
     */
    public void loadAllPlayerItems() {
        // Works on a copy of the values, so a change to playerMap during the loop does not break
        // it.
        for (StoredPlayer sp : new ArrayList<>(playerMap.values())) {
            sp.load();
        }
    }
}
