// Stand-in for PlayerServers' net.fenlelia.playerservers.bukkit.gui.CustomGUI: a titled GUI that
// an add-on puts into the API, which registers its @EventHandler methods.
package net.fenlelia.playerservers.bukkit.gui;

import net.fenlelia.playerservers.bukkit.PlayerServers;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;

public abstract class CustomGUI implements Listener {
	private String title = "";

	public abstract void open(Player p, Inventory inv, int page);

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	// A fresh inventory of rows*9 slots, opened to the player
	public Inventory reopenGUI(Player p, Inventory inv, int rows, String title) {
		return PlayerServers.getApi().openCustomGUI(p, title, rows, null);
	}

	public void close(Player p) {
		p.closeInventory();
	}
}
