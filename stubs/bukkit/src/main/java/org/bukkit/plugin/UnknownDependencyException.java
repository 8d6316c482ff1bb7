// Stand-in for Bukkit's org.bukkit.plugin.UnknownDependencyException (this stand-in loads plugins
// whatever their depend list says, so it never throws it).
package org.bukkit.plugin;

public class UnknownDependencyException extends RuntimeException {
	public UnknownDependencyException(String message) {
		super(message);
	}
}
