// Stand-in for the Bukkit server: a command from a plugin.yml, with the plugin that handles it.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class Command {

	public final JavaPlugin plugin;
	public final String usage;

	public Command(JavaPlugin plugin, String usage) {
		this.plugin = plugin;
		this.usage = usage;
	}
}
