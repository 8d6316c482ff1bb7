// Stand-in for Bukkit's org.bukkit.plugin.InvalidDescriptionException: a plugin.yml that can't be read.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
	public InvalidDescriptionException(String message) {
		super(message);
	}

	public InvalidDescriptionException(Throwable cause) {
		super(cause);
	}
}
