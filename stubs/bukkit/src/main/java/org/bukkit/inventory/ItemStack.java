// Stand-in for Bukkit's org.bukkit.inventory.ItemStack (the amount is not kept).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
	private final Material type;
	private final short durability;
	private ItemMeta meta;

	public ItemStack(Material type, int amount, short durability) {
		this.type = type;
		this.durability = durability;
	}

	public Material getType() {
		return type;
	}

	public short getDurability() {
		return durability;
	}

	public boolean hasItemMeta() {
		return meta != null;
	}

	/**
	 * The stored meta itself, where Bukkit returns a copy.
	 */
	public ItemMeta getItemMeta() {
		return meta == null ? new ItemMeta() : meta;
	}

	public void setItemMeta(ItemMeta meta) {
		this.meta = meta;
	}
}
