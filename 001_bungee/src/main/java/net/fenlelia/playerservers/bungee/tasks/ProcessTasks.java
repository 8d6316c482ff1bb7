/*
 * Launches queued operating-system processes one at a time on a worker thread. queueProcess stores
 * a named ProcessBuilder, and run() takes the oldest one through getNextTask and calls start() on
 * it. start() only launches the process and the loop does not wait for it to exit, so launched
 * processes can run at the same time. Polling pauses 10 ms between passes and stops only when
 * running is false and nothing is queued.
 */
package net.fenlelia.playerservers.bungee.tasks;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fenlelia.playerservers.bungee.PlayerServers;

public class ProcessTasks implements Runnable {
	
	PlayerServers pl;
	private boolean locked = false;
	
	private volatile boolean running = true;
	
	public ProcessTasks() {
		pl = PlayerServers.getInstance();
	}

	private LinkedHashMap<String, ProcessBuilder> pendingTasks = new LinkedHashMap<String, ProcessBuilder>();
	
	public synchronized void queueProcess(String name, ProcessBuilder task) {
		int count = 0;
		// Gives up after 501 sleeps of 10 ms, roughly 5 seconds, and then queues regardless.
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
		
		// A repeated name overwrites the earlier builder in its original slot.
		pendingTasks.put(name, task);
		
		locked = false;
	}
	
	public void setRunning(boolean b) {
		this.running = b;
	}
	
	private synchronized Map.Entry<String, ProcessBuilder> getNextTask() {
		if (pendingTasks.entrySet().size() > 0) {
			locked = true;
			Iterator<Map.Entry<String, ProcessBuilder>> iterator = pendingTasks.entrySet().iterator();
			if (iterator.hasNext()) {
				Map.Entry<String, ProcessBuilder> entry = iterator.next();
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
		Map.Entry<String, ProcessBuilder> next = null;
		while(running || pendingTasks.size() > 0) {
			try {
				while ((next = this.getNextTask()) != null) {
					pl.getUtils().debug("Process received: "+next.getKey());
					try {
						// An IOException from start() is printed, and the next queued process is
						// still launched.
						next.getValue().start();
					} catch (IOException e) {
						e.printStackTrace();
					}
					pl.getUtils().debug("Process ran: "+next.getKey());
					next = null;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}finally {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
