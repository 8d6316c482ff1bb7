/*
 * Handles the /plugin command, letting the server owner, an operator or the console install,
 * remove and list plugins from a shared plugin store. A name is matched to a plugin key through
 * PluginManager, which then copies or deletes the jar and updates its install count. After each
 * change the command marks SelectorGUI's shared changes flag and change time. When
 * reload-after-changes is on, it schedules a delayed check that reloads the server once changes
 * have stopped.
 */
package net.fenlelia.playerservers.pluginselector;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class PluginCommand implements CommandExecutor {
    PluginSelector pl;
    public PluginCommand(PluginSelector plugin) {
        pl = plugin;
    }

    /**
     * Used as the fallback for the console, which cannot open a GUI, and for unknown subcommands.
     */
    public void sendHelp(CommandSender sender) {
        pl.utils.sendMsg(sender, "&b&o/plugin (/pl) Help:");
        pl.utils.sendMsg(sender, "/plugin install [plugin] - Install plugins. Specify the plugin name to skip the GUI.");
        pl.utils.sendMsg(sender, "/plugin list - Get a list of available plugins");
    }

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Access is granted to operators, the console, or a player whose UUID equals the owner id
        // reported by the PlayerServers API; everyone else falls through to the message at the
        // end.
        if (sender.isOp() || (sender instanceof ConsoleCommandSender) || (sender instanceof Player && ((Player) sender).getUniqueId().equals(pl.psApi.getServerOwnerId()))) {
            if (args.length < 1) {
                if (sender instanceof Player) {
                    // With no arguments, players get the GUI registered in PlayerServers under
                    // "plugin-selector", while the subcommands without a name open this add-on's
                    // own SelectorGUI instead.
                    pl.psApi.getCustomGUI("plugin-selector").open((Player) sender, null, 0);
                }
                else {
                    sendHelp(sender);
                }
                return true;
            }
            if (args.length > 0) {
                // All four words do the same thing: they flip the plugin's installed state, so
                // "install" on an installed plugin removes it.
                switch (args[0]) {
                    case "install":
                    case "remove":
                    case "delete":
                    case "toggle":
                        if (args.length > 1) {
                            StringBuilder build = new StringBuilder();
                            // Every argument after the subcommand word is part of the name.
                            for (int i = 1; i < args.length; i++) {
                                build.append(args[i]).append(" ");
                            }
                            // Example: "/plugin install World Edit" joins to "World Edit", trimmed
                            // of the trailing space added by the loop.
                            String name = build.toString().trim();
                            // displayNameToKey returns null for an unknown name, and a HashMap
                            // holds no null key, so an unknown name does nothing and sends no
                            // message.
                            String key = pl.manager.displayNameToKey(name);

                            if (pl.manager.pluginMap.containsKey(key)) {
                                // Plugin was valid, toggle it
                                if (pl.manager.isPluginInstalled(key)) {
                                    pl.manager.deletePlugin(key);
                                    pl.utils.sendMsg(sender, pl.config.getString("plugin-removed-msg").replaceAll("%plugin-name%", name));
                                }
                                else {
                                    // A limit of zero or below means no limit. With a limit of 3
                                    // and 3 counted plugins, the install is refused. Hidden
                                    // plugins are not counted, and removals never hit this check.
                                    if (pl.manager.maxPlugins > 0 && pl.manager.installedPlugins >= pl.manager.maxPlugins) {
                                        pl.utils.sendMsg(sender, pl.config.getString("max-plugins-msg").replaceAll("%plugin-name%", name));
                                        return true;
                                    }
                                    pl.manager.copyPlugin(key);
                                    pl.utils.sendMsg(sender, pl.config.getString("plugin-copied-msg").replaceAll("%plugin-name%", name));
                                }
                                pl.gui.changes = true;
                                pl.gui.changeTime = System.currentTimeMillis();
                                if (pl.reloadAfter && pl.gui.changes) {
                                    // The check runs 80 ticks (about 4 seconds at 20 TPS) later
                                    // and reloads only if no change came in the last 3.5 seconds,
                                    // so the task of the last change reloads.
                                    Bukkit.getScheduler().scheduleSyncDelayedTask(pl, new Runnable() {
                                        @Override
                                        public void run() {
                                            // Example: changes at 0 ms and 2000 ms. The first task
                                            // runs near 4000 ms and sees 2000 ms since the last
                                            // change, so it skips. The second task runs near 6000
                                            // ms, sees 4000 ms, and reloads.
                                            if (System.currentTimeMillis() - pl.gui.changeTime > 3500) {
                                                pl.gui.changes = false;
                                                pl.getServer().reload();
                                            }
                                        }
                                    }, 80L);
                                }
                            }
                        }
                        else {
                            // A subcommand with no plugin name falls back to the selector GUI for
                            // players and to the help text for the console.
                            if (sender instanceof Player)
                                pl.gui.open((Player) sender, null, 0);
                            else
                                sendHelp(sender);
                        }
                        break;
                    case "list":
                        pl.utils.sendMsg(sender, pl.config.getString("plugin-list-msg"));
                        // Lists every non-hidden plugin known to the manager in map order, which a
                        // HashMap leaves unspecified. Each line shows the stored display name, not
                        // the key the plugin is filed under.
                        for (Map.Entry<String, Map<String, String>> entry : pl.manager.pluginMap.entrySet()) {
                            if (!pl.manager.isPluginHidden(entry.getKey())) {
                                String in = pl.manager.isPluginInstalled(entry.getKey()) ? "&a✔ " : "&c✖ ";
                                String displayName = entry.getValue().get("name");
                                pl.utils.sendMsg(sender, in + displayName);
                            }
                        }
                        break;
                    default:
                        // Invalid args
                        sendHelp(sender);
                        break;
                }
                return true;
            }
        }
        pl.utils.sendMsg(sender, "&cNo permissions! This can only be used by the server owner.");
        return true;
    }
}
