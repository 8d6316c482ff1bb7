// Stands in for the BungeeCord proxy (net.md_5.bungee.BungeeCord, not served): a ProxyServer over the served API's
// own PluginManager, with players typed in on its console. Run in a folder with plugins/*.jar and config.yml:
//   online_mode: false        (getConfig().isOnlineMode())
//   default_server: lobby     (the server players join, also getConfigurationAdapter's "default_server")
//   default_server_port: 25565 (its address is 127.0.0.1:port)
// Console lines: join NAME [UUID], send NAME SERVER, quit NAME, end; any other line is a console command.
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class StandInProxy extends ProxyServer {

    private final File folder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final PluginManager pluginManager;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Settings settings;
    private final String defaultServer;
    private final CommandSender console = api(CommandSender.class, new Console());
    private final Map<UUID, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, ServerInfo> servers = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();

    private StandInProxy(File folder) throws IOException {
        this.folder = folder;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] " + new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        File file = new File(folder, "config.yml");
        Configuration config = file.exists() ? ConfigurationProvider.getProvider(YamlConfiguration.class).load(file) : new Configuration();
        settings = new Settings(config);
        defaultServer = config.getString("default_server", "lobby");
        config.set("default_server", defaultServer);
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", config.getInt("default_server_port", 25565));
        // The one server players can join; the servers section BungeeCord reads from config.yml is
        // not read here.
        servers.put(defaultServer, constructServerInfo(defaultServer, address, defaultServer, false));
        pluginManager = new PluginManager(this);
    }

    // Starts the stand-in in a folder: settings from its config.yml, then loads and enables its plugins/*.jar
    public static StandInProxy start(File folder) throws Exception {
        StandInProxy proxy = new StandInProxy(folder.getAbsoluteFile());
        // the API sets its instance once: a new start in the same JVM (tests) replaces the previous one
        Field instance = ProxyServer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ProxyServer.setInstance(proxy);
        proxy.getPluginsFolder().mkdirs();
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        return proxy;
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = start(new File(""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("end")) {
            proxy.command(line);
        }
        proxy.end();
        System.exit(0);
    }

    // One console line
    public void command(String line) {
        String[] args = line.trim().split("\\s+");
        ProxiedPlayer player = args.length > 1 ? getPlayer(args[1]) : null;
        if (args[0].isEmpty()) {
            return;
        } else if (args[0].equals("join") && (args.length == 2 || args.length == 3)) {
            if (player != null) {
                System.out.println(args[1] + " is already connected");
                return;
            }
            UUID uuid = args.length == 3 ? UUID.fromString(args[2])
                    : UUID.nameUUIDFromBytes(("OfflinePlayer:" + args[1]).getBytes(StandardCharsets.UTF_8));
            player = new StandInPlayer(args[1], uuid).self;
            players.put(uuid, player);
            System.out.println(args[1] + " joined (" + uuid + ")");
            // Only PostLoginEvent fires on join, where BungeeCord first fires PreLoginEvent and
            // LoginEvent.
            pluginManager.callEvent(new PostLoginEvent(player));
            player.connect(getServerInfo(defaultServer));
        } else if (args[0].equals("send") && args.length == 3) {
            if (player == null || getServerInfo(args[2]) == null) {
                System.out.println("No player " + args[1] + " or no server " + args[2]);
            } else {
                player.connect(getServerInfo(args[2]));
            }
        } else if (args[0].equals("quit") && args.length == 2) {
            if (player == null) {
                System.out.println("No player " + args[1]);
                return;
            }
            pluginManager.callEvent(new PlayerDisconnectEvent(player));
            players.remove(player.getUniqueId());
            System.out.println(args[1] + " left");
        } else if (args[0].equals("end")) {
            end();
        } else if (!pluginManager.dispatchCommand(console, line.trim())) {
            System.out.println("Unknown command: " + line.trim());
        }
    }

    // Disables the plugins and stops their listeners, commands and tasks
    public void end() {
        // Players stay connected, where BungeeCord's stop disconnects every player before the
        // plugins are disabled.
        for (Plugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Error disabling " + plugin.getDescription().getName(), t);
            }
            pluginManager.unregisterListeners(plugin);
            pluginManager.unregisterCommands(plugin);
            scheduler.cancel(plugin);
        }
        System.out.println("Proxy ended");
    }

    // The API's interface over an object of this stand-in: a call runs the object's public method of the same name and
    // parameter types; one the object lacks throws UnsupportedOperationException
    static <T> T api(final Class<T> type, final Object impl) {
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("equals") && method.getParameterCount() == 1) return proxy == args[0];
                Method own;
                try {
                    own = impl.getClass().getMethod(method.getName(), method.getParameterTypes());
                } catch (NoSuchMethodException e) {
                    throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " (stand-in)");
                }
                try {
                    return own.invoke(impl, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }));
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(new ArrayList<>(players.values()));
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        for (ProxiedPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return name == null ? null : servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        // Only getString answers here; any other ConfigurationAdapter call throws
        // UnsupportedOperationException, and each call makes a new proxy.
        return api(ConfigurationAdapter.class, settings);
    }

    @Override
    public void registerChannel(String channel) {
        channels.add(channel);
    }

    @Override
    public Collection<String> getChannels() {
        return Collections.unmodifiableSet(channels);
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return constructServerInfo(name, (SocketAddress) address, motd, restricted);
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        // The restricted flag is dropped, and a SocketAddress that is not an InetSocketAddress
        // throws ClassCastException, where BungeeCord accepts any.
        return new StandInServerInfo(name, (InetSocketAddress) address, motd).self;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ProxyConfig getConfig() {
        // Calls that Settings lacks, such as getServers or getTimeout, throw
        // UnsupportedOperationException.
        return api(ProxyConfig.class, settings);
    }

    // none: the API's PluginManager asks for them
    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    @Override
    public Title createTitle() {
        return new StandInTitle().self;
    }

    // Settings of the stand-in (config.yml): getConfig() and getConfigurationAdapter() read them (the API's PluginManager
    // also asks isLogCommands)
    static class Settings {
        private final Configuration config;

        Settings(Configuration config) {
            this.config = config;
        }

        public boolean isOnlineMode() {
            return config.getBoolean("online_mode", false);
        }

        /**
         * Fixed false, where BungeeCord reads log_commands from its config.yml.
         */
        public boolean isLogCommands() {
            return false;
        }

        public String getString(String path, String def) {
            return config.getString(path, def);
        }
    }

    // The console: prints what it is sent
    static class Console {
        public String getName() {
            return "CONSOLE";
        }

        public void sendMessage(String message) {
            System.out.println(ChatColor.stripColor(message));
        }

        public void sendMessage(BaseComponent... message) {
            sendMessage(BaseComponent.toLegacyText(message));
        }

        public void sendMessage(BaseComponent message) {
            sendMessage(message.toLegacyText());
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    }

    // A title: sent to a player, who prints it
    static class StandInTitle {
        final Title self = api(Title.class, this);
        private String title = "";
        private String subTitle = "";

        public Title title(BaseComponent... text) {
            // Colors and formatting are dropped, so only the plain text is kept.
            title = BaseComponent.toPlainText(text);
            return self;
        }

        public Title title(BaseComponent text) {
            return title(new BaseComponent[] {text});
        }

        public Title subTitle(BaseComponent... text) {
            subTitle = BaseComponent.toPlainText(text);
            return self;
        }

        public Title subTitle(BaseComponent text) {
            return subTitle(new BaseComponent[] {text});
        }

        /**
         * Fade-in, stay and fade-out times are ignored.
         */
        public Title fadeIn(int ticks) {
            return self;
        }

        public Title stay(int ticks) {
            return self;
        }

        public Title fadeOut(int ticks) {
            return self;
        }

        public Title send(ProxiedPlayer player) {
            player.sendTitle(self);
            return self;
        }

        @Override
        public String toString() {
            return title + " | " + subTitle;
        }
    }

    /**
     * From here on, methods that BungeeCord implements throw UnsupportedOperationException.
     */
    @Override
    public String getName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }


    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw new UnsupportedOperationException();
    }
}
