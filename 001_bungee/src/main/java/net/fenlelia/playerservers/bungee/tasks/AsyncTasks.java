/*
 * Runs named Runnables one at a time on a single worker thread. Callers add work with queueTask,
 * and run() repeatedly drains the map through getNextTask, oldest entry first, pausing 2 ms
 * between passes. Both map methods are synchronized on the instance and also set the locked flag
 * while they touch the map. The loop ends only once running is false and the map is empty.
 */
package net.fenlelia.playerservers.bungee.tasks;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import net.fenlelia.playerservers.bungee.PlayerServers;

/**
 * Single worker that runs queued Runnables in insertion order until setRunning(false) and an empty queue.
 */
public class AsyncTasks implements Runnable {
	
	PlayerServers pl;
	private boolean locked = false;
	
	private volatile boolean running = true;
	
	public AsyncTasks() {
		pl = PlayerServers.getInstance();
	}

	private LinkedHashMap<String, Runnable> pendingTasks = new LinkedHashMap<String, Runnable>();
	
	public synchronized void queueTask(String name, Runnable task) {
		int count = 0;
		// Waits for locked to clear, sleeping 10 ms per try, and gives up after 501 tries (about 5
		// seconds), logging and queuing anyway.
		while(locked) {
			if (count > 500) {//5 seconds
				pl.getUtils().debug("ServerTasks queueTask took longer than 5 seconds to unlock pendingTasks map!");
				break;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			count++;
		}
		locked = true;
		pl.getUtils().debug("Process queued: "+name);
		
		// Warns when six or more tasks are already waiting, so the warning first appears when the
		// seventh is added.
		if (pendingTasks.entrySet().size() > 5) {
			pl.getUtils().log(Level.WARNING, "An AsyncTask thread is already overworked. Queue'd tasks: "+pendingTasks.keySet().toString());
		}
		
		// Reusing a pending name replaces that task but keeps its original place in the order,
		// because LinkedHashMap keeps insertion order on re-put.
		pendingTasks.put(name, task);
		
		locked = false;
	}
	
	public void setRunning(boolean b) {
		this.running = b;
	}
	
	private synchronized Map.Entry<String, Runnable> getNextTask() {
		if (pendingTasks.entrySet().size() > 0) {
			locked = true;
			Iterator<Map.Entry<String, Runnable>> iterator = pendingTasks.entrySet().iterator();
			if (iterator.hasNext()) {
				Map.Entry<String, Runnable> entry = iterator.next();
				iterator.remove();
				locked = false;
				return entry;
			}
			locked = false;
		}
		return null;
	}
	
	@SuppressWarnings("unused")
	@Override
	public void run() {
		Map.Entry<String, Runnable> next = null;
		while(running || pendingTasks.size() > 0) {
			try {
				while ((next = this.getNextTask()) != null) {
					pl.getUtils().debug("Runnable received: "+next.getKey());
					// A task that throws has its stack trace printed, and the loop continues with
					// the next task.
					try {
						next.getValue().run();
					}catch(Exception e) {
						e.printStackTrace();
					}
					pl.getUtils().debug("Runnable ran: "+next.getKey());
					next = null;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}finally {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
