// Stand-in for Bukkit's org.bukkit.Server, and the stand-in server itself. Run in a server folder
// (java -jar stubs-bukkit-1.0.jar [--without-playerservers]), it registers the PlayerServers
// stand-in (plugin "PlayerServers" 2.0), loads and enables ./plugins/*.jar, then reads lines:
//   /CMD ARGS         the console runs a command
//   NAME: /CMD ARGS   player NAME runs it (a line that names a player creates them; the owner is
//                     the player named by -Dplayerservers.owner, Owner by default)
//   click NAME SLOT   NAME clicks a slot of the inventory they have open
//   close NAME        NAME closes it
//   settings NAME     opens the PlayerServers "settings" GUI to NAME
//   end               disables the plugins and stops (also at the end of input)
// After each line it prints what each player was sent and the slots of their open inventory.
// Tests drive it in-process: start(...) in the working folder, then line(...) returns the output.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.fenlelia.playerservers.bukkit.PlayerServers;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	private final boolean withPlayerServers;
	private final boolean console;
	private final StringBuilder out = new StringBuilder();
	private final Logger logger = Logger.getAnonymousLogger();
	private final PluginLoader pluginLoader = new PluginLoader(this);
	private final PluginManager pluginManager = new PluginManager(pluginLoader);
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Timer ticker = new Timer("ticks", true);
	private final ConsoleCommandSender consoleSender = new ConsoleCommandSender() {
		public void sendMessage(String message) {
			print(ChatColor.stripColor(message));
		}

		public boolean isOp() {
			return true;
		}
	};

	private Server(boolean withPlayerServers, boolean console) {
		this.withPlayerServers = withPlayerServers;
		this.console = console;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord r) {
				print("[" + r.getLevel() + "] " + r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	public static void main(String[] args) throws IOException {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		Server server = start(!Arrays.asList(args).contains("--without-playerservers"), true);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("end")) {
			server.line(line);
		}
		server.line("end");
	}

	// Starts a server in the working folder; its output is kept for line(...)
	public static Server start(boolean withPlayerServers) {
		return start(withPlayerServers, false);
	}

	private static Server start(boolean withPlayerServers, boolean console) {
		final Server server = new Server(withPlayerServers, console);
		Bukkit.server = server;
		synchronized (server) {
			server.loadPlugins();
		}
		server.ticker.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				synchronized (server) {
					server.scheduler.tick();
				}
			}
		}, 50, 50);
		return server;
	}

	private synchronized void print(String s) {
		out.append(s).append('\n');
		if (console) {
			System.out.print(out);
			out.setLength(0);
		}
	}

	private void loadPlugins() {
		File folder = new File("plugins");
		folder.mkdirs();
		if (withPlayerServers) {
			pluginLoader.register(new PlayerServers(), new PluginDescriptionFile("PlayerServers", "2.0", PlayerServers.class.getName()), null);
		}
		File[] jars = folder.listFiles();
		// Plugins load in file-name order here, while Bukkit orders them by their depend and
		// softdepend entries, which this stub never reads.
		Arrays.sort(jars);
		for (File jar : jars) {
			if (jar.getName().endsWith(".jar")) {
				try {
					pluginManager.loadPlugin(jar);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Could not load '" + jar + "': " + e);
				}
			}
		}
		for (JavaPlugin plugin : pluginManager.getPlugins()) {
			pluginManager.enablePlugin(plugin);
		}
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public Logger getLogger() {
		return logger;
	}

	// Disables all plugins, then loads and enables them again
	public synchronized void reload() {
		logger.info("Reloading the server");
		unloadPlugins();
		loadPlugins();
	}

	private void unloadPlugins() {
		pluginManager.clearPlugins();
		try {
			pluginLoader.closeLoaders();
		} catch (IOException e) {
			logger.warning("Could not close a plugin jar: " + e);
		}
	}

	// Runs one console line; returns what was printed since the last line
	public synchronized String line(String line) {
		line = line.trim();
		String[] w = line.split(" +");
		try {
			if (line.equals("end")) {
				ticker.cancel();
				unloadPlugins();
			} else if (line.startsWith("/")) {
				command(consoleSender, line.substring(1));
			} else if (line.matches("[^ :]+: /.*")) {
				command(player(w[0].substring(0, w[0].length() - 1)), line.substring(line.indexOf('/') + 1));
			} else if (w.length == 3 && w[0].equals("click")) {
				Player p = player(w[1]);
				if (p.getOpenInventory() != null) {
					pluginManager.callEvent(new InventoryClickEvent(p, p.getOpenInventory(), Integer.parseInt(w[2])));
				}
			} else if (w.length == 2 && w[0].equals("close")) {
				player(w[1]).closeInventory();
			} else if (w.length == 2 && w[0].equals("settings")) {
				PlayerServers.getApi().getCustomGUI("settings").open(player(w[1]), null, 0);
			} else if (!line.isEmpty()) {
				print("Unknown line: " + line);
			}
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, "Line '" + line + "' failed: " + e);
		}
		for (Player p : players.values()) {
			for (String message : p.takeMessages()) {
				print("[to " + p.getName() + "] " + ChatColor.stripColor(message));
			}
			Inventory inv = p.getOpenInventory();
			if (inv != null) {
				print("[" + p.getName() + " sees] " + ChatColor.stripColor(inv.getTitle()) + " (" + inv.getSize() + " slots)");
				for (int slot = 0; slot < inv.getSize(); slot++) {
					ItemStack item = inv.getItem(slot);
					if (item != null) {
						List<String> lore = item.getItemMeta().getLore();
						print("  " + slot + ": " + item.getType() + ", " + ChatColor.stripColor(item.getItemMeta().getDisplayName()) + ", "
								+ ChatColor.stripColor(lore == null ? "" : String.join(" | ", lore)) + (item.getItemMeta().hasGlow() ? " (selected)" : ""));
					}
				}
			}
		}
		String printed = out.toString();
		out.setLength(0);
		return printed;
	}

	private Player player(String name) {
		if (!players.containsKey(name)) {
			players.put(name, new Player(name));
		}
		return players.get(name);
	}

	private void command(CommandSender sender, String line) {
		String[] w = line.trim().split(" +");
		for (JavaPlugin plugin : pluginManager.getPlugins()) {
			PluginCommand cmd = plugin.getCommand(w[0]);
			if (plugin.isEnabled() && cmd != null && cmd.getExecutor() != null) {
				// The executor's result is ignored here, while Bukkit sends the command's usage
				// message when onCommand returns false.
				cmd.getExecutor().onCommand(sender, cmd, w[0], Arrays.copyOfRange(w, 1, w.length));
				return;
			}
		}
		sender.sendMessage("Unknown command. Type \"/help\" for help.");
	}
}
