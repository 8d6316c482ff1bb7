// Stands in for a Minecraft server jar (a template's server jar): in its working folder it reads server-port (and
// server-ip, 127.0.0.1 when empty) from server.properties, accepts and closes connections there, prints "Done" when
// ready, and exits on "stop" from standard input or on SIGTERM.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class StandInServer {

    public static void main(String[] args) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream("server.properties")) {
            properties.load(in);
        }
        String ip = properties.getProperty("server-ip", "").trim();
        int port = Integer.parseInt(properties.getProperty("server-port", "25565").trim());
        final ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName(ip.isEmpty() ? "127.0.0.1" : ip));
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                System.out.println("Stopping server");
            }
        });
        Thread acceptor = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        socket.accept().close();
                    } catch (IOException e) {
                        // the next one
                    }
                }
            }
        };
        acceptor.start(); // keeps the server up after the end of its input, until stopped
        System.out.println("Done: stand-in server on " + socket.getInetAddress().getHostAddress() + ":" + port);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            if (line.trim().equals("stop")) System.exit(0);
        }
    }
}
