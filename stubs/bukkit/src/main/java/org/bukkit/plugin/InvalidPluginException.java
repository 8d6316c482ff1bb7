// Stand-in for Bukkit's org.bukkit.plugin.InvalidPluginException: a jar that can't be loaded as a plugin.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
	public InvalidPluginException(Throwable cause) {
		super(cause);
	}
}
