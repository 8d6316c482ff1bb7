// Stand-in for PlayerServers' CustomGuiClickEvent: a click in a GUI an add-on put into the API
// (listeners of GuiClickEvent don't get it: events go to handlers of their exact class).
package net.fenlelia.playerservers.bukkit.events;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CustomGuiClickEvent extends GuiClickEvent {
	private boolean cancelled;

	public CustomGuiClickEvent(Player player, String inventoryTitle, ItemStack clickedItem) {
		super(player, inventoryTitle, clickedItem);
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
