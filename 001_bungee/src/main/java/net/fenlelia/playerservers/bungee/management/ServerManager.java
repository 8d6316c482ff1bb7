/*
 * Tracks the player-run servers known to a BungeeCord proxy and decides when they start, stop and
 * wait. Lookups try the loaded list first, then the stored player for the key, then a background
 * scan of the servers folder that the caller waits on for at most 5 s. An idle check stamps each
 * empty server in checkTimes and, once it has been empty for more than 90 s, puts it in toShutdown
 * for doShutdowns to stop. A startup queue keyed by player UUID is drained one entry at a time by
 * tryQueue, subject to the RAM and server limits, and the player then gets a 30 s cooldown.
 * Running servers are written to and restored from online.yml as JSON, and ports are picked from
 * portMin..portMax while skipping those held by loaded servers.
 */
package net.fenlelia.playerservers.bungee.management;

import java.io.File;
import java.nio.file.NotDirectoryException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import lombok.SneakyThrows;
import net.fenlelia.playerservers.bungee.PlayerServers;
import net.fenlelia.playerservers.bungee.objects.PlayerServer;
import net.fenlelia.playerservers.bungee.objects.StoredPlayer;
import net.fenlelia.playerservers.bungee.objects.Template;
import net.fenlelia.playerservers.libraries.gson.Gson;
import net.fenlelia.playerservers.libraries.gson.JsonSyntaxException;
import net.fenlelia.playerservers.libraries.gson.reflect.TypeToken;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ServerManager {

    /**
     * Plugin handle through which every method reaches utilities, config, the player manager, task
     * queues, the scheduler and the proxy.
     */
    PlayerServers pl;
    public int allocatedRam = 0; //Keep track of the amount of ram allocated to servers that are currently running for the RAM limit.

    private File serverFolder;

    /**
     * UUID strings of players whose queued server was just started. startCooldown adds each one
     * and a scheduled task removes it 30 s later, which is why the list is wrapped for
     * synchronized access.
     */
    public List<String> chill = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Live list of loaded servers. Most methods here iterate over getServerListCopy rather than
     * this list directly.
     */
    public ArrayList<PlayerServer> playerServers = new ArrayList<>();
    /**
     * Filled by checkShutdown, which skips servers already present, and emptied by doShutdowns.
     */
    public ArrayList<PlayerServer> toShutdown = new ArrayList<>();
    /**
     * Keyed by player UUID string, so each player holds at most one entry. Insertion order matters
     * because tryQueue only ever looks at the first entry.
     */
    public LinkedHashMap<String, PlayerServer> queuedServers = new LinkedHashMap<>();
    /**
     * Server key mapped to the time in ms when checkShutdown first saw that server empty. The
     * entry is dropped as soon as the server has players or stops qualifying.
     */
    private HashMap<String, Long> checkTimes = new HashMap<>();
    public List<ServerInfo> syncedServers = new ArrayList<>(); //Own list of synced servers.
    
    /**
     * Limits at -1 disable checks: hitServerLimit ignores values of 0 or less, and hitRamLimit
     * ignores values of 1 or less. The random fallback in getAvailablePort needs portMax greater
     * than portMin, because Random.nextInt rejects a bound of zero or less.
     */
    public int globalMaxServers = -1, globalMaxRam = -1, portMin = 26000, portMax = 27000;
    public HashMap<String, String> defaultMem = new HashMap<>();

    /**
     * Of these flags, only useQueue is read here. It gates addQueue, removeQueue and tryQueue.
     */
    public boolean autoPurge = false,
                    useQueue = true,
                    useExpiry = true,
                    resetExpiry = false;

    public long autoPurgeTime, autoPurgeInterval = 21600000; //Default 6 hours
    /**
     * Rebuilt at the start of each getAvailablePort call, so isPortAvailable sees ports as they
     * were at that call.
     */
    public List<Integer> claimedPorts = new ArrayList<>();

    /**
     * Manages all loaded PlayerServer instances.
     * @param plugin instance
     */
    public ServerManager(PlayerServers plugin){
        pl = plugin;
    }

    /**
     * Returns a JSON string containing PlayerServer->json object pairs with keys being player servers' names
     * @return JSON string of the given servers, or of all servers if the collection is null
     */
    public String serversToJSON(Collection<PlayerServer> list){
        String output;
        Gson g = new Gson();

        // A null collection serializes the live server list itself. The output is one JSON object
        // per server name, holding that server's field map.
        if(list == null) {
            output = g.toJson(this.serversToMap(playerServers), new TypeToken<HashMap<String, HashMap<String, String>>>() {}.getType());
            pl.getUtils().debug("Outputting all " + playerServers.size() + " servers to JSON string.");
        }else{
            output = g.toJson(this.serversToMap(list), new TypeToken<HashMap<String, HashMap<String, String>>>() {}.getType());
            pl.getUtils().debug("Outputting " + list.size() + " servers to JSON string.");
        }
        return output;
    }

    /**
     * Applies serialized state to the server matching the key and flags a pending resync. If no
     * server matches, it builds a new PlayerServer from the data instead. loadServer can block for
     * up to 5 s on a disk scan, and malformed JSON is logged rather than thrown.
     */
    public void updateServerFromJSON(String key, String serializedData){
        try {
            PlayerServer ps;
            if((ps = loadServer(key)) != null) {
                ps.fromJSONString(serializedData);
                pl.getSender().setPendingResync();
            } else
                new PlayerServer(serializedData);
        }catch(JsonSyntaxException e){
            pl.getUtils().log(Level.SEVERE, "Invalid input string to update PlayerServer object from: " + key + " - " + serializedData);
            e.printStackTrace();
        }
    }

    /**
     * Converts a collection of servers to a Map so that GSON can serialize/deserialize it.
     * @param list list of servers to convert to serializable list of complex PlayerServer objects
     * @return Map of server names to the servers' data maps.
     */
    public HashMap<String, HashMap<String, String>> serversToMap(Collection<PlayerServer> list){
        HashMap<String, HashMap<String, String>> newList = new HashMap<>();

        // Keys are names, so if two servers share a name, the later one in iteration order
        // replaces the earlier.
        for(PlayerServer ps : list)
            newList.put(ps.getName(), ps.toHashMap());

        pl.getUtils().debug("Returning map from serversToMap with keys: " + Arrays.toString(newList.keySet().toArray()));
        return newList;
    }

    public ArrayList<PlayerServer> getServerListCopy(){
        // Shallow copy: callers can iterate or filter it while the live list changes, but the
        // PlayerServer objects are shared.
        return new ArrayList<>(this.playerServers);
    }

    public List<ServerInfo> getSyncedServers(){
        return syncedServers;
    }

    /**
     * Filters a snapshot, keeping servers whose template equals the argument. A null template
     * throws when equals is called on it.
     */
    public Collection<PlayerServer> getTemplateServers(Template template){
        ArrayList<PlayerServer> serverList = this.getServerListCopy();

        Iterator<PlayerServer> it = serverList.iterator();
        while(it.hasNext()){
            PlayerServer ps = it.next();
            if(!template.equals(ps.getTemplate()))
                it.remove();
        }

        return serverList;
    }

    /**
     * Remove a synced server.
     * @param removeServer
     */
    public void removeSyncedServer(ServerInfo removeServer){
        this.syncedServers.remove(removeServer);
    }

    public void addSyncedServer(ServerInfo add){
        this.syncedServers.add(add);
    }

    public void clearSyncedServers(){
        this.syncedServers.clear();
    }

    /**
     * Example: an empty server is first seen at t=0 and stamped. A call at t=60 s finds 60000 not
     * over 90000, so nothing happens. A call at t=95 s queues it for shutdown.
     */
    public void checkShutdown(PlayerServer check){
        // Proceeds only for a server that is bungeed, online and not in its grace period. Any
        // other drops its timestamp, so a restarted server gets its full 90 s again.
        if(check.isBungeed() && check.isOnline() && !check.isGracePeriod()) {
            pl.getUtils().debug("Checking server '" + check.getKey() + "' for shutdown:");
            // When no stamp exists, the difference shown uses now minus 90001, so it prints 90001.
            pl.getUtils().debug("Bungee'd? " + check.isBungeed() + " | Online? " + check.isOnline() + " | Graced? " + check.isGracePeriod() + " | Empty? " + check.getPlayers().isEmpty() + " | Check Difference: " + (System.currentTimeMillis() - (checkTimes.containsKey(check.getKey()) ? checkTimes.get(check.getKey()) : System.currentTimeMillis() - 90001)) + " | Players: " + Arrays.toString(check.getPlayers().toArray()));

            // This test runs before the stamp is written below, so the call that first sees a
            // server empty never queues it.
            if(checkTimes.containsKey(check.getKey()) && check.getPlayers().isEmpty() && System.currentTimeMillis() - checkTimes.get(check.getKey()) > 90000 && !toShutdown.contains(check))
                    toShutdown.add(check);

            if(!check.getPlayers().isEmpty()) {
                if(checkTimes.containsKey(check.getKey()))
                    checkTimes.remove(check.getKey());
            }else{
                if(!checkTimes.containsKey(check.getKey()))
                    checkTimes.put(check.getKey(), System.currentTimeMillis());
            }
        }else
            checkTimes.remove(check.getKey());
    }

    /**
     * Stops every queued server through the console sender and removes each through the iterator,
     * leaving toShutdown empty.
     */
    public void doShutdowns(){
        Iterator<PlayerServer> it = toShutdown.iterator();
        while(it.hasNext()){
            PlayerServer ps = it.next();
            ps.gracefulShutdown(pl.getProxy().getConsole());
            it.remove();
        }
    }

    /**
     * Used by matchLoadedServer and loadServer to determine whether a key is matched, matches a player server.
     * @param key Key to match
     * @param ps Server to match key with
     * @return whether key matches server.
     */
    private boolean doesMatch(String key, PlayerServer ps){
        // Key, name and toString compare case-insensitively, but the owner's name must match
        // exactly in case.
        return ps.getKey().equalsIgnoreCase(key) || ps.getName().equalsIgnoreCase(key) || ps.getOwner().getName().equals(key) || ps.toString().equalsIgnoreCase(key);
    }

    /**
     * Returns the first match in list order, or null.
     */
    public PlayerServer matchLoadedServer(String key){
        for(PlayerServer ps : this.getServerListCopy()) {
            if(doesMatch(key, ps))
                return ps;
        }
        return null;
    }

    /**
     * Resolves a key in three tiers: the loaded servers, then the stored player for the key, then
     * a scan of the servers folder. The scan is slow, so it is logged as a warning.
     */
    public PlayerServer loadServer(final String key){
        PlayerServer ps;
        if((ps = matchLoadedServer(key)) != null)
            return ps;

        StoredPlayer sp;
        if((sp = pl.getPlayerManager().loadPlayer(key)) != null && sp.hasServer()){
            pl.getUtils().debug("Loaded " + sp.getUniqueId().toString() + "'s server from disk.");
            return sp.getServer();
        }

        pl.getUtils().log(Level.WARNING, "Expensive server lookup made for key \"" + key + "\"!");

        final long started = System.currentTimeMillis();
        Callable<PlayerServer> finder = new Callable<PlayerServer>() {
            @Override
            public PlayerServer call() {
                File[] children;
                // listFiles returns null when the folder isn't a readable directory, and the scan
                // then reports no match.
                if((children = serverFolder.listFiles()) != null){
                    for(File child : children){
                        if(child.isDirectory()){
                            // Each subdirectory name is treated as a player key and loaded through
                            // the player manager.
                            StoredPlayer sp = pl.getPlayerManager().loadPlayer(child.getName());
                            if(sp.hasServer() && doesMatch(key, sp.getServer())){
                                pl.getUtils().debug("Expensive server lookup finished " + (System.currentTimeMillis() - started) + "ms later.");
                                return sp.getServer();
                            }
                        }
                    }
                }
                pl.getUtils().debug("Expensive server lookup failed " + (System.currentTimeMillis() - started) + "ms later! No matching servers found.");
                return null;
            }
        };

        FutureTask<PlayerServer> task = new FutureTask<>(finder);
        // The scan runs on the plugin's normal task queue under the name "loadServer:" plus the
        // key. The calling thread blocks on the result below.
        pl.getNormalTasks().queueTask("loadServer:" + key, task);
        try {
            // If the scan takes over 5 s or fails, the error is logged and null is returned.
            return task.get(5, TimeUnit.SECONDS);
        }catch(InterruptedException | ExecutionException | TimeoutException e){
            if(pl.getConfigManager().debug)
                e.printStackTrace();
            pl.getUtils().log(Level.SEVERE, "Failed to load server from disk for key \"" + key + "\"");
        }
        return null;
    }

    /**
     * Clears all entries from the online servers config.
     */
    public void clearRunningServers(){
        for(String key : pl.getConfigManager().online.getKeys())
            pl.getConfigManager().online.set(key, null);
    }

    public void saveRunningServers(){
        // Skipped until startup has finished. stopAll also clears this flag while it shuts servers
        // down, so saves during that window do nothing.
        if(pl.isFinishedStartup()) {
            // Clearing first drops entries for servers that stopped since the last save, so
            // online.yml holds only servers that are currently running.
            this.clearRunningServers();

            for (PlayerServer ps : this.getServerListCopy())
                if (ps.isOnline() && ps.isBungeed())
                    pl.getConfigManager().online.set(ps.getName(), ps.toJSONString());

            pl.getConfigManager().saveConfig(pl.getConfigManager().online, "online.yml");
        }
    }

    public void loadRunningServers(){
        for(String serverKey : pl.getConfigManager().online.getKeys()){
            try {
                // Parsed only to validate the stored string. A syntax error skips this entry
                // through the catch below.
                new Gson().fromJson(pl.getConfigManager().online.getString(serverKey), Object.class);

                this.updateServerFromJSON(serverKey, pl.getConfigManager().online.getString(serverKey));
                PlayerServer ps = loadServer(serverKey);

                pl.getUtils().log("Re-added running server '" + ps.getName() + "'");
                pl.getUtils().debug("isOnline: " + ps.isOnline() + " | isBungeed: " + !ps.isBungeed());
                // A restored server that is online but not registered with the proxy is added back
                // to it.
                if(ps.isOnline() && !ps.isBungeed())
                    ps.addBungee();
            }catch(JsonSyntaxException e){
                pl.getUtils().debug("Invalid online.yml entry: " + serverKey + " = " + pl.getConfigManager().online.getString(serverKey));
            }
        }
    }

    /**
     * Only online servers are shut down. The terminal, if given, receives one line per server
     * name.
     */
    public void stopAll(CommandSender terminal){
        pl.setFinishedStartup(false);
        for(PlayerServer ps : this.getServerListCopy()){
            if(ps.isOnline()) {
                pl.getUtils().log("Shutting down server '" + ps.getName() + "'");
                if(terminal != null)
                    pl.getUtils().sendMsg(terminal, "&7&l&o»&r " + ps.getName());
                ps.gracefulShutdown(terminal);
            }
        }
        pl.setFinishedStartup(true);
    }

    public boolean isPlayerServer(String key){
        return matchLoadedServer(key) != null;
    }

    /**
     * Updates allocated RAM variable for limit calculations, so we don't have to count every
     * time.
     */
    public void countRam(){
        // Sums the Xmx of servers that are online and registered with the proxy. For example, 1024
        // and 2048 give 3072. hitRamLimit reads this cached total, so it is only as fresh as the
        // last call here.
        int allocated = 0;
        for(PlayerServer ps : getOnlineServers())
            allocated += ps.getXmx();

        if(allocated != this.allocatedRam){
            this.allocatedRam = allocated;
            pl.getUtils().debug("Allocated RAM changed! Total Allocated RAM: " + this.allocatedRam);
        }
    }

    /**
     * Tries figuring out the next available port to use for a server.
     * @return First available port from portMin up to portMax, or a random port in that range if none is available
     */
    public int getAvailablePort(Template template) {
        // Example: with portMin 26000, if a loaded server holds 26000 and 26001 is open, 26001 is
        // returned.
        claimedPorts.clear();
        //Make sure no servers currently have the same port number. No two servers can have the same port number on the same host.
        for (PlayerServer ps : this.getServerListCopy()) {
            if (ps.getAddress() != null && !claimedPorts.contains(ps.getAddress().getPort())) {
                pl.getUtils().debug("Port is already claimed: " + ps.getAddress().getPort());
                claimedPorts.add(ps.getAddress().getPort());
            }
        }

        int i = this.portMin;
        while(i <= portMax){
            if(isPortAvailable(template.getAddress(), i)){
                pl.getUtils().debug("Using port " + i + " for server.");
                return i;
            }
            i++;
        }

        // The fallback falls in portMin to portMax-1, and it may be a claimed port.
        int random = new Random().nextInt(this.portMax - this.portMin) + this.portMin;
        pl.getUtils().log(Level.WARNING, "Warning! Unable to find an available port! Returning a random port instead: " + random);
        return random;
    }

    public boolean isPortAvailable(String ip, int port){
        // Claimed ports are rejected before the utility's port check is consulted.
        return !claimedPorts.contains(port) && pl.getUtils().isPortOpen(ip, port);
    }

    public boolean isQueued(ProxiedPlayer pp){
        return pp != null && this.queuedServers.containsKey(pp.getUniqueId().toString());
    }

    /**
     * Remove queued player if they are in the queue.
     * @param pp
     */
    public void removeQueue(ProxiedPlayer pp){
        // Does nothing when the queue is disabled or the player isn't queued. Otherwise the player
        // is told through a title or a chat message, depending on config.
        if(this.useQueue && isQueued(pp)){
            PlayerServer pq = this.queuedServers.get(pp.getUniqueId().toString());
            if(pl.getConfigManager().useTitles)
                pl.getUtils().sendTitle(pp, pl.getUtils().doPlaceholders(pl.getUtils().getMessage("removed-from-queue-title"), pq, pq.getOwner(), pq.getTemplate(), pq.getTemplate().getCategory()));
            else
                pl.getUtils().sendMsg(pp, pl.getUtils().doPlaceholders(pl.getUtils().getMessage("removed-from-queue"), pq, pq.getOwner(), pq.getTemplate(), pq.getTemplate().getCategory()));
            this.queuedServers.remove(pp.getUniqueId().toString()); //They haven't been added to the server, so remove (not sched remove)
        }
    }

    public void addQueue(ProxiedPlayer pp, PlayerServer ps){
        // A player who is already queued keeps their existing entry. A second request doesn't
        // replace the server.
        if(this.useQueue && !isQueued(pp)){
            StoredPlayer sp = pl.getPlayerManager().loadPlayer(pp);
            if(pl.getConfigManager().useTitles)
                pl.getUtils().sendTitle(pp, pl.getUtils().doPlaceholders(pl.getUtils().getMessage("added-to-queue-title"), ps, sp, ps.getTemplate(), ps.getTemplate().getCategory()));
            else
                pl.getUtils().sendMsg(pp, pl.getUtils().doPlaceholders(pl.getUtils().getMessage("added-to-queue"), ps, sp, ps.getTemplate(), ps.getTemplate().getCategory()));
            this.queuedServers.put(pp.getUniqueId().toString(), ps);
        }
    }

    /**
     * Start server if the RAM limit allows
     */
    public void tryQueue(){
        // Handles only the oldest queue entry per call. Example: with globalMaxRam 4096,
        // allocatedRam 3072 and a server Xmx of 2048, the total is 5120, which is over 4096, so
        // the entry waits.
        if(this.useQueue){
            if(this.queuedServers.size() > 0){
                Iterator<Map.Entry<String, PlayerServer>> it = this.queuedServers.entrySet().iterator();
                if(it.hasNext()) {
                    Map.Entry<String, PlayerServer> entry = it.next();
                    ProxiedPlayer pp = pl.getProxy().getPlayer(UUID.fromString(entry.getKey()));
                    PlayerServer server = entry.getValue();
                    StoredPlayer sp = pl.getPlayerManager().loadPlayer(pp);
                    if(!hitRamLimit(server.getXmx())){
                        // The entry stays queued when the server limit is reached, unless the
                        // player has the bypass permission.
                        if(hitServerLimit() && !sp.hasPermission("playerservers.bypassmaxservers"))
                            return;

                        pl.getUtils().sendTorM(pp, "queue-startup", sp);

                        //Start server, like with an offline server.
                        if(!server.isOnline()){
                            server.startAndSend(pp, pp);
                            startCooldown(pp.getUniqueId().toString());
                        }else
                            server.sendPlayer(pp);
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Runs through the proxy scheduler, so the UUID leaves chill 30 s after this call whatever
     * else happens.
     */
    public void startCooldown(final String uuid){
        this.chill.add(uuid);
        pl.getProxy().getScheduler().schedule(pl, new Runnable() {
            @Override
            public void run() {
                chill.remove(uuid);
            }
        }, 30L, TimeUnit.SECONDS);
    }

    /**
     * Return list of servers that are both online and bungeed.
     * @return
     */
    public ArrayList<PlayerServer> getOnlineServers(){
        // Servers that are online but not registered with the proxy are excluded here, and so are
        // left out of the RAM and server limit counts.
        ArrayList<PlayerServer> list = new ArrayList<>();

        for(PlayerServer ps : this.getServerListCopy()){
            if(ps.isOnline() && ps.isBungeed()){
                pl.getUtils().debug("Added server to getOnlineServers list: " + ps.getKey());
                list.add(ps);
            }
        }
        return list;
    }

    public File getServersFolder(){
        return this.serverFolder;
    }

    /**
     * SneakyThrows lets the checked NotDirectoryException escape without a throws clause. mkdir
     * creates only the last path level, so a missing parent makes it fail.
     */
    @SneakyThrows
    public void setServersFolder(File folder){
        if(!folder.exists() && !folder.mkdir())
            throw new NotDirectoryException("servers-folder config.yml must point to a location where files & folders can be read & written.");
        if(folder.exists() && !folder.isDirectory())
            throw new NotDirectoryException("servers-folder config.yml must point to a FOLDER!");

        this.serverFolder = folder;
    }

    public boolean hitRamLimit(int serverAdd){
        // Example: with globalMaxRam 4096 and allocatedRam 3072, adding 1024 gives 4096, which is
        // not over the limit. Adding 1025 is over it.
        return globalMaxRam > 1 && this.allocatedRam + serverAdd > this.globalMaxRam;
    }

    public boolean hitServerLimit(){
        // Uses >=, so with a maximum of 3 and 3 online servers the limit is already hit.
        return this.globalMaxServers > 0 && this.getOnlineServers().size() >= this.globalMaxServers;
    }

}
