// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryClickEvent: a click on a slot of the
// inventory a player has open.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
	private final Player player;
	private final Inventory inventory;
	private final int slot;

	public InventoryClickEvent(Player player, Inventory inventory, int slot) {
		this.player = player;
		this.inventory = inventory;
		this.slot = slot;
	}

	public Player getWhoClicked() {
		return player;
	}

	public Inventory getInventory() {
		return inventory;
	}

	public ItemStack getCurrentItem() {
		return inventory.getItem(slot);
	}
}
