package net.fenlelia.playerservers.bungee.listeners;

import net.fenlelia.playerservers.bungee.PlayerServers;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Drops disconnected players from the startup queue.
 */
public class PlayerListener implements Listener {

    PlayerServers pl;

    public PlayerListener(PlayerServers pl) {
        this.pl = pl;
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        // A queued player who left would make tryQueue fail on a null player.
        pl.getServerManager().removeQueue(event.getPlayer());
    }
}
