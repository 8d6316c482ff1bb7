/*
 * Builds and runs a chest menu for choosing plugins, and registers it with the host API under
 * "plugin-selector" when constructed. open sizes the menu from the number of non-hidden entries in
 * the manager's plugin map. It places one icon per enabled, visible entry whose dependencies are
 * all in that map, and marks installed ones as selected. Clicking an icon in a "Select Plugins"
 * window installs or removes that plugin through the manager, stamps changeTime and reopens the
 * menu, and arrow icons reopen it at the page held in their lore. An icon placed in slot 35 of the
 * settings GUI opens this menu, and closing it after changes can trigger a delayed server reload.
 */
package net.fenlelia.playerservers.pluginselector;

import java.util.ArrayList;
import java.util.logging.Level;

import net.fenlelia.playerservers.bukkit.events.CustomGuiClickEvent;
import net.fenlelia.playerservers.bukkit.events.GuiClickEvent;
import net.fenlelia.playerservers.bukkit.events.GuiOpenEvent;
import net.fenlelia.playerservers.bukkit.gui.CustomGUI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class SelectorGUI extends CustomGUI {

	PluginSelector pl;
	/**
	 * Stamped on each install or removal; the close task reloads only when more than 3500 ms have
	 * passed since this time.
	 */
	public long changeTime = System.currentTimeMillis();
	/**
	 * Set by a toggle in onCustomGuiEvent and cleared just before a reload, so later closes
	 * schedule nothing until another toggle.
	 */
	public boolean changes = false;

	public SelectorGUI(PluginSelector pl) {
		this.pl = pl;
		// Construction has a side effect: it makes this instance the host's "plugin-selector" GUI.
		pl.psApi.putCustomGUI("plugin-selector", this);
	}

	@Override
	public void open(Player p, Inventory inv, int page) {
		// visible counts only non-hidden plugins, so the hidden ones do not affect the chosen size
		// or paging.
		int visible = pl.manager.pluginMap.size();
		for (String key : pl.manager.pluginMap.keySet()) {
			// Every entry must carry a "hidden" value, since equalsIgnoreCase is called on it
			// directly.
			if (pl.manager.pluginMap.get(key).get("hidden").equalsIgnoreCase("true")) {
				visible -= 1;
			}
		}
		int rows = 1;
		int slotCount = 0;
		int newCount = 0;
		int start = 0;
		int stop = 0;
		boolean paged = false;
		// Maps the visible count to 1 to 6 rows for reopenGUI. More than 45 switches to paged mode
		// at 6.
		if (visible <= 8) {
			rows = 1;
		} else if (visible <= 18) {
			rows = 2;
		} else if (visible <= 27) {
			rows = 3;
		} else if (visible <= 36) {
			rows = 4;
		} else if (visible <= 45) {
			rows = 5;
		} else {
			// PAGED CALC
			rows = 6;
			paged = true;
		}
		// The returned inventory is used from here on, because callers pass null for inv.
		inv = reopenGUI(p, inv, rows, getTitle());
		
		// With nothing visible, a single warning item goes into slot 4 and no icons or arrows are
		// placed.
		if (visible < 1) {
			inv.setItem(4, pl.psApi.customItemStack(1, Material.SKULL_ITEM, (short) 1, "&c&oNo plugins found!", "Something went horribly wrong,||no plugins found!"));
			return;
		}
		if (paged) {
			// Pages 0 and 1 both cover list indices 0 to 43. Later pages start at (page-1)*44, so
			// page 3 starts at 88, and each covers the next 44 indices.
			if (page != 0) {
				newCount = page - 1;
			}
			if (newCount > 0) {
				start = newCount * 44;
				stop = newCount * 44 + 44;
			} else {
				start = 0;
				stop = 44;
			}
		} else {
			// Covers the whole map, hidden entries included, because the loop below walks every
			// key and filters entries itself.
			stop = pl.manager.pluginMap.size();
		}
		// Arrows appear on every paged GUI (over 45 visible plugins), and Back only from page 2.
		// Each arrow's lore is the target page number, which onCustomGuiEvent parses; Forward from
		// page 0 (the first page too) leads to page 2.
		if (paged) {
			if (page - 1 > 0) {
				int back = page - 1;
				inv.setItem(45, pl.psApi.customItemStack(1, Material.ARROW, (short) 0, "&e&l&o« Back", String.valueOf(back)));
			}
			inv.setItem(53, pl.psApi.customItemStack(1, Material.ARROW, (short) 0, "&e&l&oForward »", String.valueOf(Math.max(page, 1) + 1)));
		}
		// Page bounds are positions in this key list, so hidden, disabled or dependency-failed
		// entries still use up indices, and a page can show fewer than 44 icons.
		ArrayList<String> keys = new ArrayList<String>(pl.manager.pluginMap.keySet());
		for (int x = 0; x < stop; x++) {
			if (x >= keys.size())
				break;
			if (x >= start) {
				String name = keys.get(x);
				String enabled = pl.manager.pluginMap.get(name).get("enabled");
				String hidden = pl.manager.pluginMap.get(name).get("hidden");
				String depends = pl.manager.pluginMap.get(name).get("depends");
				boolean missingDep = false;
				if (depends.length() > 0) {
					// The split is on a comma with one optional whitespace character, so "A,
					// B.jar" gives "A" and "B.jar", and ".jar" is removed before the lookup.
					for (String depend : depends.split("[,](\\s)?")) {
						if (!pl.manager.pluginMap.containsKey(depend.replaceAll("\\.jar", ""))) {
							pl.utils.log(Level.WARNING, "Missing dependency (" + depend + ") for " + name);
							missingDep = true;
						}
					}
				}
				if (enabled.equalsIgnoreCase("true") && !hidden.equalsIgnoreCase("true") && !missingDep) {
					pl.psApi.debugLog("name =" + name);
					String displayName = pl.manager.pluginMap.get(name).get("name");
					String desc = pl.manager.pluginMap.get(name).get("description");
					Material mat = Material.matchMaterial(pl.manager.pluginMap.get(name).get("icon-material"));
					// icon-durability must parse as an int, or Integer.valueOf throws here.
					int dura = Integer.valueOf(pl.manager.pluginMap.get(name).get("icon-durability"));
					// Material names that cannot be matched fall back to COMMAND.
					if (mat == null) {
						mat = Material.COMMAND;
					}
					ItemStack item = pl.psApi.customItemStack(1, mat, (short) dura, displayName, desc + "||&m---|| &c&lPlugin not installed!");
					if (pl.manager.isPluginInstalled(name)) {
						item = pl.psApi.customItemStack(1, mat, (short) dura, displayName, desc + "||&m---|| &a&lPlugin installed!");
						item = pl.psApi.setSelected(item);
					}
					// slotCount only counts placed icons, so icons fill consecutive slots from 0
					// whatever entries were skipped.
					inv.setItem(slotCount, item);
					slotCount++;
				}
				if (paged && slotCount > 44) {
					return;
				}
			}
		}
	}

	@EventHandler
	public void onClick(InventoryClickEvent e) {
	}

	@EventHandler
	public void onGuiClose(final InventoryCloseEvent event) {
		// Only a window whose title contains "Select Plugins" qualifies, and only when the
		// plugin's reloadAfter flag is set and a toggle happened.
		if (pl.reloadAfter && changes && event.getInventory().getTitle().contains("Select Plugins")) {
			// Runs 80 ticks later. For example, with a change at -1 s and a close at 0 s, the task
			// finds about 5 s elapsed and reloads. A further change at 2 s leaves about 2 s
			// elapsed, so this task does nothing and the reload waits for the later close's task.
			Bukkit.getScheduler().scheduleSyncDelayedTask(pl, new Runnable() {
				@Override
				public void run() {
					if (System.currentTimeMillis() - changeTime > 3500) {
						changes = false;
						event.getPlayer().closeInventory();
						pl.getServer().reload();
					}
				}
			}, 80L);
		}
	}

	@EventHandler
	public void onGuiOpen(GuiOpenEvent event) {
		// Color codes are stripped from both titles, so differently colored versions of the
		// settings title still match.
		if (pl.utils.stripColor(event.getTitle()).equals(pl.utils.stripColor(pl.psApi.getCustomGUI("settings").getTitle()))) {
			ItemStack item = pl.psApi.customItemStack(1, pl.guiIcon, pl.guiIconDura, pl.guiIconName, pl.guiIconLore);
			// A null item is only logged, and the slot is set with it anyway.
			if (item == null) pl.psApi.debugLog("Item was null! " + pl.guiIcon + " | " + pl.guiIconDura + " | " + pl.guiIconName + " | " + pl.guiIconLore);
			event.setSlot(35, item);
		}
	}
	
	@EventHandler
	public void onGuiEvent(GuiClickEvent event) {
		if (pl.utils.stripColor(event.getInventoryTitle()).equals(pl.utils.stripColor(pl.psApi.getCustomGUI("settings").getTitle()))) {
			ItemStack item = event.getClickedItem();
			// The display name is turned from § back into & form so it compares equal to the
			// configured name.
			if (item != null && item.getType().equals(pl.guiIcon) && item.getItemMeta().getDisplayName().replaceAll("§", "&").equals(pl.guiIconName)) {
				pl.psApi.debugLog("Clicked Plugin Selector!");
				// Page 1 shows the same first 44 indices as page 0.
				pl.gui.open(event.getPlayer(), null, 1);
			}
		}
	}

	@EventHandler
	public void onCustomGuiEvent(CustomGuiClickEvent event) {
		if (event.getInventoryTitle().contains("Select Plugins")) {
			// Cancelled so items cannot be taken out of the menu.
			event.setCancelled(true);
			ItemStack item = event.getClickedItem();
			Player p = event.getPlayer();
			// Clicking an empty slot or an item without meta closes the menu.
			if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
				close(p);
				return; // Clicked an empty slot
			}
			String name = item.getItemMeta().getDisplayName();
			String key = pl.manager.displayNameToKey(name);
			if (item.getType().equals(Material.ARROW) && (name.contains("Forward »") || name.contains("« Back"))) {
				// The arrow's first lore line is the target page number that open wrote.
				open(p, null, Integer.valueOf(item.getItemMeta().getLore().iterator().next()));
			}
			if (pl.manager.pluginMap.containsKey(key)) {
				if (pl.manager.isPluginInstalled(key)) {
					pl.manager.deletePlugin(key);
					pl.utils.sendMsg(p, pl.config.getString("plugin-removed-msg").replaceAll("%plugin-name%", name));
				} else {
					// A maxPlugins of 0 or less means no cap. With a cap of 5 and 5 installed, the
					// player gets the max message and the menu is not reopened.
					if (pl.manager.maxPlugins > 0 ) {
						if (pl.manager.installedPlugins >= pl.manager.maxPlugins) {
							pl.utils.sendMsg(p, pl.config.getString("max-plugins-msg").replaceAll("%plugin-name%", name));
							return;
						}
					}
					pl.manager.copyPlugin(key);
					pl.utils.sendMsg(p, pl.config.getString("plugin-copied-msg").replaceAll("%plugin-name%", name));
				}
				changes = true;
				changeTime = System.currentTimeMillis();
				// After a toggle the menu reopens at page 0, showing the updated installed state.
				open(p, null, 0);
			}
		}
	}
}
