/*
 * Sends chat messages to players or other command senders with the host's prefix and translated &
 * color codes, splitting on "||" into separate lines, and wraps the Bukkit logger and color
 * stripping.
 */
package net.fenlelia.playerservers.pluginselector;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Utils {

	PluginSelector pl;

	public Utils(PluginSelector plugin) {
		pl = plugin;
	}
	
	public void sendMsg(Player p, String msg) {
		// Refreshes the shared pl.prefix from the host API on each call, so other readers of the
		// field see the latest value.
		pl.prefix = pl.psApi.getPluginPrefix();
		if (msg.contains("||")) {
			// For example, "A||B" sends two messages, each with its own prefix.
			String[] split = msg.split("\\|\\|");
			for (String line : split) {
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', pl.prefix + line));
			}
		} else {
			p.sendMessage(ChatColor.translateAlternateColorCodes('&', pl.prefix + msg));
		}
	}
	
	public void sendMsg(CommandSender s, String msg) {
		pl.prefix = pl.psApi.getPluginPrefix();
		if (msg.contains("||")) {
			String[] split = msg.split("\\|\\|");
			for (String line : split) {
				s.sendMessage(ChatColor.translateAlternateColorCodes('&', pl.prefix + line));
			}
		} else {
			s.sendMessage(ChatColor.translateAlternateColorCodes('&', pl.prefix + msg));
		}
	}

	public void log(Level level, String s) {
		Bukkit.getLogger().log(level, s);
	}

	public void log(String s) {
		Bukkit.getLogger().log(Level.INFO, s);
	}

	public String stripColor(String input) {
		// & codes are translated to § first so that both forms are stripped; "&aHi" becomes "Hi".
		return ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', input));
	}

}
