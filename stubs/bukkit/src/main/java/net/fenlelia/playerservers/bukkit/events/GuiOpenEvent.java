// Stand-in for PlayerServers' GuiOpenEvent: fired when its "settings" GUI opens, so that add-ons
// can set slots in it.
package net.fenlelia.playerservers.bukkit.events;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class GuiOpenEvent extends Event {
	private final String title;
	private final Inventory inventory;

	public GuiOpenEvent(String title, Inventory inventory) {
		this.title = title;
		this.inventory = inventory;
	}

	public String getTitle() {
		return title;
	}

	public void setSlot(int slot, ItemStack item) {
		inventory.setItem(slot, item);
	}
}
