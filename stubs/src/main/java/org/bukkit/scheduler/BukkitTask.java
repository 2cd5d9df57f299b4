// Stand-in for the Bukkit server: a scheduled task of a plugin.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTask {

	final JavaPlugin plugin;
	private final Future<?> future;

	BukkitTask(JavaPlugin plugin, Future<?> future) {
		this.plugin = plugin;
		this.future = future;
	}

	public void cancel() {
		future.cancel(false);
	}
}
