// Stand-in for the PlayerServers plugin for Bukkit (net.fenlelia.playerservers.bukkit.PlayerServers),
// which the stand-in server registers as plugin "PlayerServers" 2.0: it gives its API, owns the
// "settings" GUI, and turns clicks in GUIs put into the API into GuiClickEvent (the settings GUI)
// or CustomGuiClickEvent (the others).
package net.fenlelia.playerservers.bukkit;

import java.util.Map;

import net.fenlelia.playerservers.bukkit.events.CustomGuiClickEvent;
import net.fenlelia.playerservers.bukkit.events.GuiClickEvent;
import net.fenlelia.playerservers.bukkit.events.GuiOpenEvent;
import net.fenlelia.playerservers.bukkit.gui.CustomGUI;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerServers extends JavaPlugin implements Listener {
	private static PlayerServersAPI api;

	public static PlayerServersAPI getApi() {
		return api;
	}

	@Override
	public void onEnable() {
		api = new PlayerServersAPI(this);
		getServer().getPluginManager().registerEvents(this, this);
		api.putCustomGUI("settings", new SettingsGUI());
	}

	@Override
	public void onDisable() {
		api = null;
	}

	@EventHandler
	public void onClick(InventoryClickEvent e) {
		String title = ChatColor.stripColor(e.getInventory().getTitle());
		for (Map.Entry<String, CustomGUI> gui : api.guis.entrySet()) {
			if (title.equals(ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', gui.getValue().getTitle())))) {
				getServer().getPluginManager().callEvent(gui.getKey().equals("settings")
						? new GuiClickEvent(e.getWhoClicked(), e.getInventory().getTitle(), e.getCurrentItem())
						: new CustomGuiClickEvent(e.getWhoClicked(), e.getInventory().getTitle(), e.getCurrentItem()));
				return;
			}
		}
	}

	// The server owner's settings; add-ons put their icons into it when it opens
	static class SettingsGUI extends CustomGUI {
		SettingsGUI() {
			setTitle("&6&lSettings \u00bb");
		}

		@Override
		public void open(Player p, Inventory inv, int page) {
			inv = reopenGUI(p, inv, 4, getTitle());
			api.pl.getServer().getPluginManager().callEvent(new GuiOpenEvent(getTitle(), inv));
		}
	}
}
