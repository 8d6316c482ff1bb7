// Stand-in for Bukkit's org.bukkit.Material: the materials the add-ons name.
package org.bukkit;

import java.util.Locale;

public enum Material {
	AIR, ARROW, COMMAND, SKULL_ITEM, LEGACY_COMMAND, COMMAND_BLOCK;

	// "command block", "minecraft:command_block" and "COMMAND_BLOCK" all match; unknown names give null
	public static Material matchMaterial(String name) {
		// A null name gives null in this stub, unlike Bukkit, which throws
		// IllegalArgumentException.
		if (name == null) {
			return null;
		}
		try {
			return valueOf(name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ -]+", "_"));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
