// Stand-in for Bukkit's org.bukkit.inventory.Inventory: titled item slots.
package org.bukkit.inventory;

public class Inventory {
	private final String title;
	private final ItemStack[] items;

	public Inventory(int size, String title) {
		this.title = title;
		items = new ItemStack[size];
	}

	public void setItem(int slot, ItemStack item) {
		items[slot] = item;
	}

	// null for an empty slot, also one outside the inventory
	public ItemStack getItem(int slot) {
		return slot >= 0 && slot < items.length ? items[slot] : null;
	}

	public String getTitle() {
		return title;
	}

	public int getSize() {
		return items.length;
	}
}
