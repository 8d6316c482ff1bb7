// Stand-in for PlayerServers' GuiClickEvent: a click in its "settings" GUI.
package net.fenlelia.playerservers.bukkit.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class GuiClickEvent extends Event {
	private final Player player;
	private final String inventoryTitle;
	private final ItemStack clickedItem;

	public GuiClickEvent(Player player, String inventoryTitle, ItemStack clickedItem) {
		this.player = player;
		this.inventoryTitle = inventoryTitle;
		this.clickedItem = clickedItem;
	}

	public Player getPlayer() {
		return player;
	}

	public String getInventoryTitle() {
		return inventoryTitle;
	}

	public ItemStack getClickedItem() {
		return clickedItem;
	}
}
