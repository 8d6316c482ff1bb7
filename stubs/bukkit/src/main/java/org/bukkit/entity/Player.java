// Stand-in for Bukkit's org.bukkit.entity.Player: a named player (offline-mode UUID) who keeps
// the messages sent to them and has at most one inventory open.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

public class Player implements CommandSender {
	private final String name;
	private final UUID uuid;
	private final List<String> messages = new ArrayList<>();
	private Inventory open;

	public Player(String name) {
		this.name = name;
		uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public String getName() {
		return name;
	}

	public UUID getUniqueId() {
		return uuid;
	}

	public void sendMessage(String message) {
		messages.add(message);
	}

	// The messages sent since the last call
	public List<String> takeMessages() {
		List<String> sent = new ArrayList<>(messages);
		messages.clear();
		return sent;
	}

	public boolean isOp() {
		return false;
	}

	public void openInventory(Inventory inventory) {
		// This replaces any open inventory without the close event that Bukkit fires for it.
		open = inventory;
	}

	public Inventory getOpenInventory() {
		return open;
	}

	public void closeInventory() {
		Inventory closed = open;
		if (closed != null) {
			open = null;
			Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this, closed));
		}
	}
}
