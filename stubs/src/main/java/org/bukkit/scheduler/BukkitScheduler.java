// Stand-in for the Bukkit server: runs plugins' tasks on one thread, 20 ticks a second.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

	private static final long TICK = 50;
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private final List<BukkitTask> tasks = new CopyOnWriteArrayList<BukkitTask>();

	public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
		return add(plugin, executor.schedule(task, delay * TICK, TimeUnit.MILLISECONDS));
	}

	public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
		// A task that throws stops repeating here, as the executor suppresses later runs; Bukkit
		// logs the exception and keeps the timer.
		return add(plugin, executor.scheduleAtFixedRate(task, delay * TICK, period * TICK, TimeUnit.MILLISECONDS));
	}

	public void cancelTasks(JavaPlugin plugin) {
		for (BukkitTask task : tasks) {
			if (task.plugin == plugin) {
				task.cancel();
			}
		}
	}

	private BukkitTask add(JavaPlugin plugin, Future<?> future) {
		BukkitTask task = new BukkitTask(plugin, future);
		tasks.add(task);
		return task;
	}
}
