/*
 * Sends queued plugin messages to proxied servers on the "PlayerServers" channel from a worker
 * thread. queueMessage stores each payload as a key, with its target ServerInfo as the value.
 * getNextMessage removes the oldest entry, and run() sends that entry's bytes with sendData. This
 * loop stops as soon as running is false, so messages still queued at that point are not sent.
 */
package net.fenlelia.playerservers.bungee.tasks;

import com.google.common.io.ByteArrayDataOutput;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fenlelia.playerservers.bungee.PlayerServers;
import net.md_5.bungee.api.config.ServerInfo;

public class SenderTasks implements Runnable {
	
	PlayerServers pl;
	private boolean locked = false;
	
	private volatile boolean running = true;
	
	public SenderTasks() {
		pl = PlayerServers.getInstance();
	}

	/**
	 * The message object is the key, so queuing the same output object again replaces its target
	 * instead of adding a second send.
	 */
	private LinkedHashMap<ByteArrayDataOutput, ServerInfo> pendingMessages = new LinkedHashMap<ByteArrayDataOutput, ServerInfo>();
	
	/**
	 * Spins while locked is set, sleeping 1 ms and logging on each pass, and gives up after 5001
	 * tries, about 5 seconds.
	 */
	public void lockDelay() {
		int count = 0;
		while(locked) {
			pl.getUtils().debug("pendingMessages map was locked! Delaying...");
			if (count > 5000) {//5 seconds
				pl.getUtils().debug("SenderTasks checkLocked took longer than 5 seconds to unlock pendingMessages map!");
				break;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
			count++;
		}
	}
	
	public synchronized void queueMessage(ServerInfo target, ByteArrayDataOutput message) {
		lockDelay();
		locked = true;
		pl.getUtils().debug("Queued Plugin message for server \""+target.getName()+"\"");
		pendingMessages.put(message, target);
		locked = false;
	}
	
	private synchronized Map.Entry<ByteArrayDataOutput, ServerInfo> getNextMessage() {
		Map.Entry<ByteArrayDataOutput, ServerInfo> entry = null;
		if (pendingMessages.entrySet().size() > 0) {
			// Called while holding the monitor, so the same waiting rule applies to removal as to
			// queuing.
			lockDelay();
			locked = true;
			Iterator<Map.Entry<ByteArrayDataOutput, ServerInfo>> iterator = pendingMessages.entrySet().iterator();
			if (iterator.hasNext()) {
				entry = iterator.next();
				iterator.remove();
			}
			locked = false;
		}
		return entry;
	}
	
	public void setRunning(boolean b) {
		this.running = b;
	}
	
	@SuppressWarnings("unused")
	@Override
	public void run() {
		Map.Entry<ByteArrayDataOutput, ServerInfo> message = null;
		while(running) {
			try {
				while ((message = this.getNextMessage()) != null) {
					// Serializes the payload once for the byte count in the log and again for the
					// actual send.
					pl.getUtils().debug("SenderTasks sending plugin message to \""+message.getValue().getName()+"\" ("+message.getKey().toByteArray().length+" bytes)");
					message.getValue().sendData("PlayerServers", message.getKey().toByteArray());
					message = null;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}finally {
				try {
					Thread.sleep(3);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
