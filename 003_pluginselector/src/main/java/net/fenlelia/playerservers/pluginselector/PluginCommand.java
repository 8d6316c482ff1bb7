/*
 * Handles the /plugin command for the server owner, ops and the console. With no arguments a
 * player gets the "plugin-selector" GUI registered by PluginSelector, and the console gets help.
 * The install, remove, delete and toggle subcommands map a typed display name to a PluginManager
 * key. They then flip that plugin between installed and removed, by copying and loading it or by
 * deleting it. The list subcommand prints every visible plugin with its installed mark, and
 * messages come from the shared config.
 */
package net.fenlelia.playerservers.pluginselector;

import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class PluginCommand implements CommandExecutor {

    PluginSelector pl = null;

    public PluginCommand(PluginSelector plugin) {
        pl = plugin;
    }

    public void sendHelp(CommandSender sender) {
        pl.utils.sendMsg(sender, "&b&o/plugin (/pl) Help:");
        pl.utils.sendMsg(sender, "/plugin install [plugin] - Install plugins. Specify the plugin name to skip the GUI.");
        pl.utils.sendMsg(sender, "/plugin list - Get a list of available plugins");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Only ops, the console, or a player whose UUID equals the owner id from the PlayerServers
        // API get through. Anyone else gets the refusal, and the command still counts as handled.
        if (!(sender.isOp() || sender instanceof ConsoleCommandSender ||
                (sender instanceof Player && ((Player)sender).getUniqueId().equals(pl.psApi.getServerOwnerId()))
        )) {
            pl.utils.sendMsg(sender, "&cNo permissions! This can only be used by the server owner.");
            return true;
        }

        if (args.length < 1) {
            if (sender instanceof Player) {
                // The GUI is fetched by the same name PluginSelector.onEnable registers it under.
                pl.psApi.getCustomGUI("plugin-selector").open((Player) sender, null, 1);
            } else {
                sendHelp(sender);
            }
            return true;
        }

        if (args.length > 0) {
            String subCommand = args[0];
            switch (subCommand) {
                case "install":
                case "remove":
                case "delete":
                case "toggle":
                    if (args.length > 1) {
                        StringBuilder build = new StringBuilder();
                        // The arguments after the subcommand are joined with spaces: "install World
                        // Edit" gives "World Edit".
                        for (int i = 1; i < args.length; i++) {
                            build.append(args[i]).append(" ");
                        }
                        String name = build.toString().trim();
                        String key = pl.manager.displayNameToKey(name);
                        // displayNameToKey returns null for an unknown name, and containsKey(null)
                        // is false on this HashMap, so an unknown name ends with no message.
                        if (pl.manager.pluginMap.containsKey(key)) {
                            // Whatever the subcommand word, an installed plugin is deleted and a
                            // missing one is installed.
                            if (pl.manager.isPluginInstalled(key)) {
                                pl.manager.deletePlugin(key);
                                pl.utils.sendMsg(sender, pl.config.getString("plugin-removed-msg").replaceAll("%plugin-name%", name));
                            } else {
                                // A maxPlugins of zero or less, such as the default -1, means no
                                // limit. With maxPlugins 3 and installedPlugins 3 the install is
                                // refused.
                                if (pl.manager.maxPlugins > 0) {
                                    if (pl.manager.installedPlugins >= pl.manager.maxPlugins) {
                                        pl.utils.sendMsg(sender, pl.config.getString("max-plugins-msg").replaceAll("%plugin-name%", name));
                                        return true;
                                    }
                                }
                                // copyPlugin installs and loads missing dependencies inside its
                                // own call, so they are enabled before this plugin is loaded on
                                // the next line.
                                pl.manager.copyPlugin(key);
                                pl.manager.loadPlugin(key);
                                pl.utils.sendMsg(sender, pl.config.getString("plugin-copied-msg").replaceAll("%plugin-name%", name));
                            }
                        }
                    } else {
                        if (sender instanceof Player) {
                            pl.gui.open((Player) sender, null, 0);
                        } else {
                            sendHelp(sender);
                        }
                    }
                    break;

                case "list":
                    pl.utils.sendMsg(sender, pl.config.getString("plugin-list-msg"));
                    for (Map.Entry<String, Map<String, String>> entry : pl.manager.pluginMap.entrySet()) {
                        if (!pl.manager.isPluginHidden(entry.getKey())) {
                            // Installed entries get a green check mark and the others a red cross.
                            String in = pl.manager.isPluginInstalled(entry.getKey()) ? "&a\u2714 " : "&c\u2716 ";
                            String displayName = entry.getValue().get("name");
                            pl.utils.sendMsg(sender, in + displayName);
                        }
                    }
                    break;

                default:
                    sendHelp(sender);
                    break;
            }
            return true;
        }
        return true;
    }
}
