package net.fenlelia.playerservers.bungee.utils;

import java.util.ArrayList;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import net.fenlelia.playerservers.bungee.PlayerServers;
import net.md_5.bungee.api.config.ServerInfo;

/**
 * Sends the player servers' JSON to the synced servers on channel "PlayerServers" when a resync is pending.
 */
public class Sender {

    PlayerServers pl;
    private boolean pendingResync = false;

    public Sender(PlayerServers pl) {
        this.pl = pl;
    }

    public void setPendingResync() {
        pendingResync = true;
    }

    /**
     * Called by the repeating check: queues serversToJSON(null) on SenderTasks for every synced server.
     */
    public void resync() {
        // Sends nothing when no change was marked since the last run.
        if (!pendingResync)
            return;
        // Cleared before the JSON is built, so a change made during the send marks it again for
        // the next run.
        pendingResync = false;
        String json = pl.getServerManager().serversToJSON(null);
        // Iterates a copy, so changes to the synced servers during the loop do not break it.
        for (ServerInfo target : new ArrayList<>(pl.getServerManager().getSyncedServers())) {
            // One message object per target: SenderTasks keys its queue by the message.
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF(json);
            pl.getSenderTasks().queueMessage(target, out);
        }
    }
}
