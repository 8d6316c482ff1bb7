// Stand-in for Bukkit's org.bukkit.inventory.meta.ItemMeta: display name, lore, and a glow (an
// enchantment's shine) that marks an item.
package org.bukkit.inventory.meta;

import java.util.List;

public class ItemMeta {
	private String displayName;
	private List<String> lore;
	private boolean glow;

	public String getDisplayName() {
		return displayName;
	}

	public boolean hasDisplayName() {
		return displayName != null;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public List<String> getLore() {
		return lore;
	}

	public void setLore(List<String> lore) {
		this.lore = lore;
	}

	public boolean hasGlow() {
		return glow;
	}

	public void setGlow(boolean glow) {
		this.glow = glow;
	}
}
