// Stands in for BungeeCord's connected player (UserConnection): a player typed in on the stand-in proxy's console.
// ProxiedPlayer over it (StandInProxy.api): the methods below, any other throws UnsupportedOperationException.
package net.md_5.bungee;

import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

class StandInPlayer {
    final ProxiedPlayer self = StandInProxy.api(ProxiedPlayer.class, this);
    private final String name;
    private final UUID uuid;
    private volatile Server server;

    StandInPlayer(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + ChatColor.stripColor(message));
    }

    public void sendMessage(BaseComponent... message) {
        sendMessage(BaseComponent.toLegacyText(message));
    }

    public void sendMessage(BaseComponent message) {
        sendMessage(message.toLegacyText());
    }

    public void sendTitle(Title title) {
        System.out.println("[title to " + name + "] " + title);
    }

    public void connect(ServerInfo target) {
        // Switches at once and fires no ServerConnectEvent or ServerSwitchEvent, unlike
        // BungeeCord.
        server = StandInProxy.api(Server.class, new Connection(target));
        System.out.println(name + " connected to " + target.getName());
    }

    public Server getServer() {
        return server;
    }

    public boolean hasPermission(String permission) {
        // Always false, where BungeeCord checks the permissions of the player's groups.
        return false;
    }

    @Override
    public String toString() {
        return name;
    }

    // The player's connection to a server
    static class Connection {
        private final ServerInfo info;

        Connection(ServerInfo info) {
            this.info = info;
        }

        public ServerInfo getInfo() {
            return info;
        }

        public void sendData(String channel, byte[] data) {
            info.sendData(channel, data);
        }
    }
}
