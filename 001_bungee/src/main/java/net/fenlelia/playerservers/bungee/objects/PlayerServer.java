/*
 * Models one player server and drives its lifecycle. Settings arrive as a flat JSON map of strings
 * and go back out the same way, so toHashMap and fromJSONString must keep the same keys. start
 * picks a port, rewrites server.properties and launches the jar through the configured wrapper. It
 * then marks the server online and registers it on the proxy; gracefulShutdown reverses each of
 * those steps. The key is the owner's UUID string and serves as the folder name, the proxy server
 * name and the screen or tmux session name.
 */
package net.fenlelia.playerservers.bungee.objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import net.fenlelia.playerservers.bungee.PlayerServers;
import net.fenlelia.playerservers.libraries.gson.Gson;
import net.fenlelia.playerservers.libraries.gson.reflect.TypeToken;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * A player's server: its settings (kept as JSON), its process and its place on the proxy.
 */
public class PlayerServer {

    PlayerServers pl;

    private String key, name, motd, template;
    private int maxPlayers, xmx, xms, port = 0; //port 0 = none set yet
    /**
     * Volatile because startAndSend polls both flags from an async scheduler thread while start
     * and gracefulShutdown set them on others.
     */
    private volatile boolean online = false;
    private volatile boolean gracePeriod = false; //from start until its port answers or startAndSend's wait runs out

    /**
     * Builds a server from its JSON string and adds it to the loaded servers.
     * @param json object of String values, keys as in toHashMap
     */
    public PlayerServer(String json) {
        pl = PlayerServers.getInstance();
        fromJSONString(json);
        // Every construction adds one more entry to the loaded servers, so callers build a
        // PlayerServer only when none with this key is loaded.
        pl.getServerManager().playerServers.add(this);
    }

    public void fromJSONString(String json) {
        HashMap<String, String> map = new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
        key = map.get("key");
        name = map.get("name");
        motd = map.get("motd");
        template = map.get("template");
        // Numeric fields pass through toInt, so a missing or non-numeric value becomes 0; for port
        // that means none is set.
        maxPlayers = toInt(map.get("max-players"));
        xmx = toInt(map.get("xmx"));
        xms = toInt(map.get("xms"));
        port = toInt(map.get("port"));
        // Only the string true, in any case, marks it online; null or anything else gives false.
        online = "true".equalsIgnoreCase(map.get("online"));
    }

    private int toInt(String value) {
        return pl.getUtils().validNumber(value) ? Integer.parseInt(value) : 0;
    }

    public String toJSONString() {
        return new Gson().toJson(toHashMap(), new TypeToken<HashMap<String, String>>() {}.getType());
    }

    /**
     * Every value is stored as a string, ints included; for example, xmx 1024 becomes "1024", and
     * toInt parses it back.
     */
    public HashMap<String, String> toHashMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("key", key);
        map.put("name", name);
        map.put("motd", motd);
        map.put("max-players", String.valueOf(maxPlayers));
        map.put("xmx", String.valueOf(xmx));
        map.put("xms", String.valueOf(xms));
        map.put("port", String.valueOf(port));
        map.put("template", template);
        map.put("online", String.valueOf(online));
        return map;
    }

    public String getKey() { return key; }

    public String getName() { return name; }

    public String getMotd() { return motd; }

    public int getMaxPlayers() { return maxPlayers; }

    public int getXmx() { return xmx; }

    public int getXms() { return xms; }

    public void setName(String name) { this.name = name; }

    public void setMotd(String motd) { this.motd = motd; }

    public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }

    public void setXmx(int xmx) { this.xmx = xmx; }

    public void setXms(int xms) { this.xms = xms; }

    public StoredPlayer getOwner() {
        // The key is the owner's UUID string, so this loads their storage and creates an empty one
        // if none is loaded yet.
        return pl.getPlayerManager().loadPlayer(key);
    }

    public Template getTemplate() {
        // Null when no loaded template has the stored folder name.
        return pl.getTemplateManager().getTemplate(template);
    }

    /**
     * @return the template's server-ip and this server's port, null before a port is set.
     */
    public InetSocketAddress getAddress() {
        if (port <= 0)
            return null;
        return new InetSocketAddress(getTemplate().getAddress(), port);
    }

    public File getServerFolder() {
        // Each server's folder sits in the servers folder and is named by its key.
        return new File(pl.getServerManager().getServersFolder(), key);
    }

    /**
     * @return the value in server.properties of its folder, null if none.
     */
    public String getPropertyValue(String property) {
        return getProperties().getProperty(property);
    }

    private Properties getProperties() {
        // Returns empty properties when the file is absent, so getPropertyValue then gives null; a
        // read error is logged and whatever loaded so far is returned.
        Properties props = new Properties();
        File file = new File(getServerFolder(), "server.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                pl.getUtils().log(Level.SEVERE, "Failed to read " + file.getAbsolutePath());
                e.printStackTrace();
            }
        }
        return props;
    }

    public boolean isBungeed() {
        // True when the proxy has a server registered under this key.
        return pl.getProxy().getServers().containsKey(toString());
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * True from the start until its port answers, or startAndSend's wait runs out.
     */
    public boolean isGracePeriod() {
        if (gracePeriod && getAddress() != null && !pl.getUtils().isPortOpen(getTemplate().getAddress(), port))
            gracePeriod = false;
        return gracePeriod;
    }

    public Collection<ProxiedPlayer> getPlayers() {
        ServerInfo info = pl.getProxy().getServerInfo(toString());
        // Empty, not null, when the server is not registered on the proxy.
        if (info == null)
            return Collections.emptyList();
        return info.getPlayers();
    }

    /**
     * @return its name on the proxy.
     */
    @Override
    public String toString() {
        // The key is used as the proxy server name, so addBungee, isBungeed, getPlayers and
        // sendPlayer all look it up by this value.
        return key;
    }

    /**
     * Registers it on the proxy and in the synced servers.
     */
    public void addBungee() {
        // Built from getAddress, so the port must be set before this runs; start assigns it first.
        ServerInfo info = pl.getProxy().constructServerInfo(toString(), getAddress(), motd, false);
        pl.getProxy().getServers().put(toString(), info);
        pl.getServerManager().addSyncedServer(info);
        // The next 5-second check will push the updated server JSON to the synced servers.
        pl.getSender().setPendingResync();
    }

    /**
     * Writes server.properties and queues its process (wrapped per the wrapper setting) on ProcessTasks.
     */
    private void start(CommandSender sender) {
        Template temp = getTemplate();
        // A port is chosen on every start, so it may change between runs.
        port = pl.getServerManager().getAvailablePort(temp);

        File folder = getServerFolder();
        // Existing properties are read first so that every other key in the file survives; only
        // port, motd and max-players are overwritten.
        Properties props = getProperties();
        props.setProperty("server-port", String.valueOf(port));
        props.setProperty("motd", motd);
        props.setProperty("max-players", String.valueOf(maxPlayers));
        // A write failure is logged, but the start still goes ahead with whatever file is already
        // there.
        try (OutputStream out = new FileOutputStream(new File(folder, "server.properties"))) {
            props.store(out, "Minecraft server properties");
        } catch (IOException e) {
            pl.getUtils().log(Level.SEVERE, "Failed to write server.properties of " + key);
            e.printStackTrace();
        }

        // The default wrapper finds the process by its jar path.
        List<String> cmd = new ArrayList<>(Arrays.asList("java", "-Xmx" + xmx + "M", "-Xms" + xms + "M", "-jar",
                new File(folder, temp.getServerJar()).getAbsolutePath()));
        // Example: xmx 1024 and xms 512 give java -Xmx1024M -Xms512M -jar followed by the absolute
        // jar path in the server folder.
        String wrapper = pl.getConfigManager().wrapper;
        if ("remote".equals(wrapper)) {
            // The remote wrapper gets one line: start, the key, the folder path, then the java
            // command words joined by spaces.
            sendRemote("start " + key + " " + folder.getAbsolutePath() + " " + String.join(" ", cmd));
        } else {
            // The screen and tmux prefixes run it in a detached session named by the key, so
            // gracefulShutdown can reach it by that name.
            if ("screen".equals(wrapper))
                cmd.addAll(0, Arrays.asList("screen", "-dmS", key));
            else if ("tmux".equals(wrapper))
                cmd.addAll(0, Arrays.asList("tmux", "new-session", "-d", "-s", key));
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // The process runs in the server folder, with stderr merged into stdout and appended
            // to output.log there.
            pb.directory(folder);
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(folder, "output.log")));
            // Queued under start plus the key rather than launched here, so the process begins
            // when ProcessTasks gets to it.
            pl.getProcessTasks().queueProcess("start:" + key, pb);
        }
        pl.getUtils().log("Starting server '" + name + "' on port " + port + " (" + wrapper + ")");

        // Marked online and in grace as soon as the start is queued or sent, not when the process
        // is actually up.
        online = true;
        gracePeriod = true;
        // Registered only after the port is set, so the address it builds is not null.
        addBungee();
        if (sender != null)
            pl.getUtils().sendMsg(sender, "&7Starting server &f" + name + "&7...");
    }

    /**
     * Starts it, then sends the player there once its port answers (up to 2 minutes).
     */
    public void startAndSend(final ProxiedPlayer player, CommandSender sender) {
        start(sender);
        pl.getProxy().getScheduler().runAsync(pl, new Runnable() {
            @Override
            public void run() {
                // 480 tries of 250 ms each make the 2-minute limit; the loop also ends early if
                // the server goes offline or its grace period ends.
                for (int i = 0; i < 480 && isOnline() && isGracePeriod(); i++) {
                    try { Thread.sleep(250); } catch (InterruptedException ignored) { }
                }
                // The player is sent only if the server is still online and out of grace; a
                // shutdown during the wait sends nobody.
                if (isOnline() && !isGracePeriod())
                    sendPlayer(player);
                else
                    gracePeriod = false; //not up after 2 minutes: an empty server like any other
            }
        });
    }

    public void sendPlayer(ProxiedPlayer player) {
        player.connect(pl.getProxy().getServerInfo(toString()));
    }

    /**
     * Moves its players to the hub server, tells the process to stop through the wrapper, and removes
     * it from the proxy and the synced servers.
     */
    public void gracefulShutdown(CommandSender sender) {
        ServerInfo hub = pl.getProxy().getServerInfo(pl.getConfigManager().fallbackSrv);
        // Works on a copied list so moving players does not run over the server's live player
        // collection.
        for (ProxiedPlayer player : new ArrayList<>(getPlayers()))
            player.connect(hub);

        String wrapper = pl.getConfigManager().wrapper;
        if ("remote".equals(wrapper)) {
            sendRemote("stop " + key);
        } else if ("screen".equals(wrapper)) {
            // Sends the text stop plus a carriage return into window 0 of the session, which acts
            // as typing stop and pressing Enter in the console.
            pl.getProcessTasks().queueProcess("stop:" + key, new ProcessBuilder("screen", "-S", key, "-p", "0", "-X", "stuff", "stop\r"));
        } else if ("tmux".equals(wrapper)) {
            // tmux types stop and then Enter into the session named by the key.
            pl.getProcessTasks().queueProcess("stop:" + key, new ProcessBuilder("tmux", "send-keys", "-t", key, "stop", "Enter"));
        } else {
            // SIGTERM to the process that runs its server jar.
            String jar = "-jar " + new File(getServerFolder(), getTemplate().getServerJar()).getAbsolutePath();
            // Scans every OS process for a command line that contains -jar and this server's
            // absolute jar path.
            Iterator<ProcessHandle> it = ProcessHandle.allProcesses().iterator();
            while (it.hasNext()) {
                ProcessHandle ph = it.next();
                // The proxy's own process is skipped, and an unreadable command line counts as
                // empty, which never matches.
                if (ph.pid() != ProcessHandle.current().pid() && ph.info().commandLine().orElse("").contains(jar))
                    ph.destroy();
            }
        }

        // The server is removed from the synced servers only if it was registered on the proxy.
        ServerInfo info = pl.getProxy().getServers().remove(toString());
        if (info != null)
            pl.getServerManager().removeSyncedServer(info);
        // Set offline at once, without waiting for the process to exit.
        online = false;
        gracePeriod = false;
        pl.getSender().setPendingResync();
        if (sender != null)
            pl.getUtils().sendMsg(sender, "&7Stopped server &f" + name);
    }

    /**
     * Sends a line to the remote wrapper at wrapper-control-address:wrapper-control-port, on the async worker.
     */
    private void sendRemote(final String line) {
        // Address and port are read now and captured, so a config reload before the task runs does
        // not change the target.
        final String address = pl.getConfigManager().config.getString("wrapper-control-address");
        final int controlPort = pl.getConfigManager().config.getInt("wrapper-control-port");
        // The task name uses the command's first word, so a stop gives remote:stop: followed by
        // the key.
        pl.getNormalTasks().queueTask("remote:" + line.substring(0, line.indexOf(' ')) + ":" + key, new Runnable() {
            @Override
            public void run() {
                // Each line opens its own connection; the writer flushes on println and both are
                // closed when the block ends.
                try (Socket socket = new Socket(address, controlPort);
                     PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
                    out.println(line);
                } catch (IOException e) {
                    // A failed send is logged, and the line is not sent again.
                    pl.getUtils().log(Level.SEVERE, "Failed to send \"" + line + "\" to the remote wrapper at " + address + ":" + controlPort);
                    e.printStackTrace();
                }
            }
        });
    }
}
