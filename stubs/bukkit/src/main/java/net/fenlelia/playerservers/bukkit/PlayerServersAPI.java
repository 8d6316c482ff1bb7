// Stand-in for the API of the PlayerServers plugin for Bukkit
// (net.fenlelia.playerservers.bukkit.PlayerServersAPI).
package net.fenlelia.playerservers.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.fenlelia.playerservers.bukkit.gui.CustomGUI;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PlayerServersAPI {
	final PlayerServers pl;
	final Map<String, CustomGUI> guis = new HashMap<>();

	PlayerServersAPI(PlayerServers pl) {
		this.pl = pl;
	}

	// {major, minor} of the plugin's version
	public int[] getPluginVersion() {
		String[] v = pl.getDescription().getVersion().split("\\.");
		return new int[] {Integer.parseInt(v[0]), v.length > 1 ? Integer.parseInt(v[1]) : 0};
	}

	public String getPluginPrefix() {
		return "&8[&bPlayerServers&8] &7";
	}

	// The owner of this player server: the player named by -Dplayerservers.owner (Owner by default)
	public UUID getServerOwnerId() {
		return new Player(System.getProperty("playerservers.owner", "Owner")).getUniqueId();
	}

	public CustomGUI getCustomGUI(String name) {
		return guis.get(name);
	}

	// A GUI's @EventHandler methods are registered the first time it is put
	public void putCustomGUI(String name, CustomGUI gui) {
		if (!guis.containsValue(gui)) {
			pl.getServer().getPluginManager().registerEvents(gui, pl);
		}
		guis.put(name, gui);
	}

	public Inventory openCustomGUI(Player player, String title, int rows, Object holder) {
		Inventory inv = new Inventory(rows * 9, ChatColor.translateAlternateColorCodes('&', title));
		player.openInventory(inv);
		return inv;
	}

	// '&' colours; "||" starts a new lore line
	public ItemStack customItemStack(int amount, Material material, short durability, String name, String lore) {
		ItemStack item = new ItemStack(material, amount, durability);
		ItemMeta meta = item.getItemMeta();
		meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
		List<String> lines = new ArrayList<>();
		for (String line : lore.split("\\|\\|")) {
			lines.add(ChatColor.translateAlternateColorCodes('&', line));
		}
		meta.setLore(lines);
		item.setItemMeta(meta);
		return item;
	}

	// Marks the item with a glow
	public ItemStack setSelected(ItemStack item) {
		ItemMeta meta = item.getItemMeta();
		meta.setGlow(true);
		item.setItemMeta(meta);
		return item;
	}

	// Printed with -Dplayerservers.debug=true
	public void debugLog(String message) {
		if (Boolean.getBoolean("playerservers.debug")) {
			pl.getServer().getLogger().info("[PlayerServers] [debug] " + message);
		}
	}

	// Copies a file or a folder tree; files already at the destination are kept
	public void copyFileSoft(File source, File destination) {
		if (source.isDirectory()) {
			destination.mkdirs();
			for (File child : source.listFiles()) {
				copyFileSoft(child, new File(destination, child.getName()));
			}
		} else if (!destination.exists()) {
			try {
				destination.getAbsoluteFile().getParentFile().mkdirs();
				Files.copy(source.toPath(), destination.toPath());
			} catch (IOException e) {
				pl.getServer().getLogger().log(Level.SEVERE, "Could not copy " + source + ": " + e);
			}
		}
	}
}
