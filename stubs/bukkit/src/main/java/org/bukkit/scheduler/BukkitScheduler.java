// Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler: delayed tasks, run on the server's
// ticks (one each 50 ms).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final List<Task> tasks = new ArrayList<>();
	private long tick;
	private int lastId;

	private static class Task {
		final JavaPlugin plugin;
		final long due;
		final Runnable run;

		Task(JavaPlugin plugin, long due, Runnable run) {
			this.plugin = plugin;
			this.due = due;
			this.run = run;
		}
	}

	/**
	 * A disabled plugin is accepted, where Bukkit throws IllegalPluginAccessException.
	 */
	public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		tasks.add(new Task(plugin, tick + Math.max(delay, 1), task));
		return ++lastId;
	}

	public void cancelTasks(JavaPlugin plugin) {
		for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
			if (it.next().plugin == plugin) {
				it.remove();
			}
		}
	}

	// One tick: runs the tasks that are due
	public void tick() {
		tick++;
		List<Task> due = new ArrayList<>();
		for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
			Task t = it.next();
			if (t.due <= tick) {
				it.remove();
				due.add(t);
			}
		}
		for (Task t : due) {
			try {
				if (t.plugin.isEnabled()) {
					t.run.run();
				}
			} catch (RuntimeException e) {
				Bukkit.getLogger().log(Level.SEVERE, "Task of " + t.plugin.getDescription().getName() + " failed: " + e);
			}
		}
	}
}
