// Stand-in for Bukkit's org.bukkit.command.PluginCommand: a command of a plugin's plugin.yml, with
// its aliases and the executor the plugin sets.
package org.bukkit.command;

import java.util.List;

public final class PluginCommand extends Command {
	private final List<String> aliases;
	private CommandExecutor executor;

	public PluginCommand(String name, List<String> aliases) {
		super(name);
		this.aliases = aliases;
	}

	public boolean matches(String label) {
		for (String alias : aliases) {
			if (alias.equalsIgnoreCase(label)) {
				return true;
			}
		}
		return getName().equalsIgnoreCase(label);
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	public CommandExecutor getExecutor() {
		return executor;
	}
}
