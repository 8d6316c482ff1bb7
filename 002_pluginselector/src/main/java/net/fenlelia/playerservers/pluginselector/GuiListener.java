/*
 * Handles inventory events for the plugin selector: it adds an entry icon to the settings menu,
 * opens the selector when that icon is clicked, and toggles plugins when their items are clicked.
 * Each toggle sets changes and changeTime. Closing the selector then schedules a delayed check
 * that reloads the server only if no toggle happened in the last 3.5 seconds. Menus are matched by
 * title text, with color codes stripped when comparing against the settings menu.
 */
package net.fenlelia.playerservers.pluginselector;

import net.fenlelia.playerservers.bukkit.events.CustomGuiClickEvent;
import net.fenlelia.playerservers.bukkit.events.GuiClickEvent;
import net.fenlelia.playerservers.bukkit.events.GuiOpenEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

public class GuiListener implements Listener {
	
	PluginSelector pl;
	// Time of change in GUI used to reload server
	public long changeTime = System.currentTimeMillis();
	/**
	 * Set by a plugin toggle and cleared just before a reload; together with reloadAfter it
	 * decides whether closing the selector schedules a reload.
	 */
	public boolean changes = false;
	
	public GuiListener(PluginSelector plugin) {
		this.pl = plugin;
	}
	
	@EventHandler
	public void onGuiClose(InventoryCloseEvent event) {
		if (!pl.reloadAfter || !changes) return;
		String title = event.getInventory().getTitle();
		if (title.contains("Select Plugins")) {
			// The delay is 4*20 = 80 ticks, four seconds at the normal 20 ticks per second.
			// Example: a toggle at 0 s and a close at 1 s run the check at about 5 s, 5000 ms
			// after the change, so the server reloads. A later toggle at 3 s leaves only about
			// 2000 ms, so this task skips and the next close schedules a new check.
			Bukkit.getScheduler().scheduleSyncDelayedTask(pl, new Runnable() {
				@Override
				public void run() {
					if (System.currentTimeMillis()-changeTime > 3500) {
						// No further changes for more than 3.5 seconds, so reload the server
						changes = false;
						event.getPlayer().closeInventory();
						pl.getServer().reload();
					}
				}
			}, 4*20L);
		}
	}
	
	@EventHandler
	public void onGuiOpen(GuiOpenEvent event) {
		if (pl.utils.stripColor(event.getTitle()).equals(pl.utils.stripColor(pl.psApi.getCustomGUI("settings").getTitle()))) {
			// The user opened the plugin settings menu, "Settings"!
			pl.psApi.debugLog("Matches 'Settings \u00bb'");
			ItemStack item = pl.psApi.customItemStack(1, pl.guiIcon, pl.guiIconDura, pl.guiIconName, pl.guiIconLore);
			if (item == null) pl.psApi.debugLog("Item was null! " + pl.guiIcon + " | " + pl.guiIconDura + " | " + pl.guiIconName + " | " + pl.guiIconLore);
			event.setSlot(35, item);
		} else if (event.getTitle().contains("Select Plugins")){
			// The user opened the plugin selector menu, "Select Plugins"!
			pl.psApi.debugLog("Matches 'Select Plugins'");
		}
	}
	
	@EventHandler
	public void onGuiEvent(GuiClickEvent event) {
		if (pl.utils.stripColor(event.getInventoryTitle()).equals(pl.utils.stripColor(pl.psApi.getCustomGUI("settings").getTitle()))) {
			// The user clicked in the plugin settings menu, "Settings"!
			pl.psApi.debugLog("Matches settings GUI title");
			ItemStack item = event.getClickedItem();
			// The clicked item may be null, or have no meta or display name
			if (item != null && item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
				pl.psApi.debugLog("guiIcon = " + pl.guiIcon.name() + " | itemType = " + item.getType().name());
				pl.psApi.debugLog("guiIconName = " + pl.guiIconName + " | itemName = " + item.getItemMeta().getDisplayName().replaceAll("\u00a7", "&"));
				// Display names come back with section-sign color codes, so they are turned into &
				// codes before comparing with the configured guiIconName.
				if (item.getType().equals(pl.guiIcon) && item.getItemMeta().getDisplayName().replaceAll("\u00a7", "&").equals(pl.guiIconName)) {
					pl.psApi.debugLog("Clicked Plugin Selector!");
					pl.gui.open(event.getPlayer(), null, 1);
				}
			}
		} else if (event.getInventoryTitle().contains("Select Plugins")){
			// The user clicked in the plugin selector menu, "Select Plugins"!
			pl.psApi.debugLog("Matches 'Select Plugins'");
		}
	}
	
	@EventHandler
	public void onCustomGuiEvent(CustomGuiClickEvent event) {
		pl.psApi.debugLog("CustomGuiClickEvent fired.");
		if (event.getInventoryTitle().contains("Select Plugins")){
			// The user clicked in the plugin selector menu, "Select Plugins"!
			pl.psApi.debugLog("Matches 'Select Plugins'");
			// Every click in the selector is cancelled before any check on the clicked item.
			event.setCancelled(true);
			ItemStack item = event.getClickedItem();
			Player p = event.getPlayer();
			// Clicking an empty slot or an item without meta just closes the menu.
			if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
				p.closeInventory();
				return;
			}
			String name = item.getItemMeta().getDisplayName();
			String key = pl.manager.displayNameToKey(name);
			if (item.getType().equals(Material.ARROW)) {
				if (name.contains("Forward \u00bb") || name.contains("\u00ab Back")) {
					// The arrow's first lore line holds the target page. For example, Forward on
					// page 2 carries "3", as built by GuiCreator. Integer.valueOf throws if that
					// line is not a number.
					pl.gui.open(p, null, Integer.valueOf(item.getItemMeta().getLore().iterator().next()));
				}
			}
			// Only items whose display name resolves through displayNameToKey to a pluginMap key
			// toggle a plugin.
			if (pl.manager.pluginMap.containsKey(key)) {
				if (pl.manager.isPluginInstalled(key)) {
					// Remove plugin
					pl.manager.deletePlugin(key);
					pl.utils.sendMsg(p, pl.config.getString("plugin-removed-msg").replaceAll("%plugin-name%", name));
				} else {
					// A maxPlugins of zero or less means no limit. Otherwise, for example, a limit
					// of 3 with 3 installed refuses the install and returns before changes is set,
					// so no reload follows.
					if (pl.manager.maxPlugins > 0 && pl.manager.installedPlugins >= pl.manager.maxPlugins) {
						pl.utils.sendMsg(p, pl.config.getString("max-plugins-msg").replaceAll("%plugin-name%", name));
						return;
					}
					// Add plugin
					pl.manager.copyPlugin(key);
					pl.utils.sendMsg(p, pl.config.getString("plugin-copied-msg").replaceAll("%plugin-name%", name));
				}
				// Updating changeTime restarts the 3.5 second quiet window that the delayed task
				// in onGuiClose checks.
				changes = true;
				changeTime = System.currentTimeMillis();
				pl.gui.open(event.getPlayer(), null, 0);
			}
		}
	}
}
