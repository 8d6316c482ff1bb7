package net.fenlelia.playerservers.pluginselector;

import java.util.ArrayList;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class GuiCreator {
	
	PluginSelector pl;
	
	public GuiCreator(PluginSelector plugin) {
		this.pl = plugin;
	}
	
	public void openPluginGui(Player player, int page) {
		// Hidden plugins are left out of the count, so they never add rows or trigger paging.
		int count = pl.manager.pluginMap.size();
		for (String key : pl.manager.pluginMap.keySet()) {
			if (pl.manager.pluginMap.get(key).get("hidden").equalsIgnoreCase("true")) {
				count--;
			}
		}
		int rows = 1;
		int slotCount = 0;	// Slot count, used for determining when to quit
		int newCount = 0;	// Zero-based page index, used to determine where to start and end a multipage menu
		int start = 0;
		int stop = 0;
		boolean paged = false;
		// Rows are picked so the visible plugins fit, e.g. 20 plugins give 3 rows (27 slots);
		// above 45 the menu always has 6 rows and pages.
		if (count <= 8) rows = 1;
		else if (count <= 18) rows = 2;
		else if (count <= 27) rows = 3;
		else if (count <= 36) rows = 4;
		else if (count <= 45) rows = 5;
		else if (count > 45) {
			rows = 6;
			// Page 0 is treated like the first page
			if (page != 0) newCount = page - 1;
			// Allow for multiple GUI's (pages) of plugins
			paged = true;
		}
		Inventory inv = pl.psApi.openCustomGUI(player, "&5&lSelect Plugins \u00bb", rows, null);
		// Slot 4 is the middle of the single row.
		if (count < 1) {
			// No plugins found, show a placeholder item
			inv.setItem(4, pl.psApi.customItemStack(1, Material.SKULL_ITEM, (short) 1, "&c&oNo plugins found!", "Something went horribly wrong,"
					+ "||no plugins found!"));
			return;
		}
		if (paged) {
			if (newCount > 0) {
				// Page 2 gives newCount 1, so listing starts at index 44.
				start = newCount*44;
				stop = newCount*44 + 44;
			} else {
				start = 0;
				stop = 44;
			}
		} else {
			// Every key is listed, hidden and disabled ones included, so the bound is the key count.
			stop = pl.manager.pluginMap.size();
		}
		// if there are more than 45 menu items, use 6 rows, leaving the bottom empty for
		// the "forward" button
		if (paged) {
			// Arrows sit in the bottom corners (45 and 53), and their lore carries the target page
			// number that GuiListener parses.
			if (rows == 6 && count > 45) {
				if (page-1 > 0) {
					int back = page-1;
					inv.setItem(45, pl.psApi.customItemStack(1, Material.ARROW, (short) 0, "&e&l&o\u00ab Back", String.valueOf(back)));
				}
				inv.setItem(53, pl.psApi.customItemStack(1, Material.ARROW, (short) 0, "&e&l&oForward \u00bb", String.valueOf(Math.max(page, 1)+1)));
			}
		}
		// Keys are copied into a list so start and stop can index them; indices count every key,
		// including hidden or disabled ones.
		ArrayList<String> keys = new ArrayList<>(pl.manager.pluginMap.keySet());
		// Used to open the plugin selector menu, if an item (plugin) is valid and
		// enabled it will be added to display, if it is not valid or disabled it
		// will not be displayed
		for (int i=0; i < stop && i < keys.size(); i++) {
			if (i >= start) {
				/*
				 * For each item (plugin) found
				 * Check if plugin was enabled in config
				 * Check if plugin was marked as hidden
				 * Check if plugin is supposed to be displayed
				 */
				String name = keys.get(i);
				String dispName = "";
				String enabled = pl.manager.pluginMap.get(name).get("enabled");
				String hidden = pl.manager.pluginMap.get(name).get("hidden");
				String depends = pl.manager.pluginMap.get(name).get("depends");
				boolean missingDep = false;
				// Dependencies are comma separated and looked up as pluginMap keys with ".jar"
				// removed; any missing one hides the plugin and logs a warning on every open.
				if (depends.length() > 0) {
					// Check if dependency(s) are available to add plugin (if any)
					for (String dep : depends.split("[,](\\s)?")) {
						if (!pl.manager.pluginMap.containsKey(dep.replaceAll("\\.jar", ""))) {
							pl.utils.log(Level.WARNING, "Missing dependency (" + dep + ") for " + name);
							missingDep = true;
						}
					}
				}
				if (enabled.equalsIgnoreCase("true") && !hidden.equalsIgnoreCase("true") && !missingDep) {
					pl.psApi.debugLog("name =" + name);
					dispName = pl.manager.pluginMap.get(name).get("name");
					String desc = pl.manager.pluginMap.get(name).get("description");
					String installed = "&c&lPlugin not installed!";
					Material mat = Material.matchMaterial(pl.manager.pluginMap.get(name).get("icon-material"));
					// A non-numeric icon-durability throws here.
					int dura = Integer.valueOf(pl.manager.pluginMap.get(name).get("icon-durability"));
					if (mat == null) mat = Material.COMMAND;
					ItemStack item = pl.psApi.customItemStack(1, mat, (short) dura, dispName, desc + "||&m---|| " + installed);
					// Installed plugins get a green lore line and are marked as selected.
					if (pl.manager.isPluginInstalled(name)) {
						installed = "&a&lPlugin installed!";
						item = pl.psApi.customItemStack(1, mat, (short) dura, dispName, desc + "||&m---|| " + installed);
						item = pl.psApi.setSelected(item);
					}
					// slotCount grows only for shown items, so skipped plugins leave no gaps.
					inv.setItem(slotCount, item);
					slotCount++;
				}
				// Stop once the item area of a paged menu is full
				if (paged) {
					// Stopping after 45 items keeps the bottom row free for the arrows.
					if (slotCount > 44) {
						return;
					}
				}
			}
		}
	}
}
