// Stands in for BungeeCord's server info (BungeeServerInfo): a server known to the stand-in proxy.
// ServerInfo over it (StandInProxy.api): the methods below, any other throws UnsupportedOperationException.
package net.md_5.bungee;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

class StandInServerInfo {
    final ServerInfo self = StandInProxy.api(ServerInfo.class, this);
    private final String name;
    private final InetSocketAddress address;
    private final String motd;

    StandInServerInfo(String name, InetSocketAddress address, String motd) {
        this.name = name;
        this.address = address;
        this.motd = motd;
    }

    public String getName() {
        return name;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public String getMotd() {
        return motd;
    }

    // The players connected to this server
    public Collection<ProxiedPlayer> getPlayers() {
        Collection<ProxiedPlayer> players = new ArrayList<>();
        for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
            if (player.getServer() != null && player.getServer().getInfo() == self) players.add(player);
        }
        return players;
    }

    /**
     * Only prints a line, where BungeeCord sends or queues the data for the server.
     */
    public void sendData(String channel, byte[] data) {
        System.out.println("[data to " + name + "] " + channel + ", " + data.length + " bytes");
    }

    /**
     * Always true and ignores queue, unlike BungeeCord, where false means queued or dropped.
     */
    public boolean sendData(String channel, byte[] data, boolean queue) {
        sendData(channel, data);
        return true;
    }

    @Override
    public String toString() {
        return name;
    }
}
