// Stand-in for the Bukkit server: the one chat colour code that CrossTalk uses.
package org.bukkit;

public enum ChatColor {
	RESET('r');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
