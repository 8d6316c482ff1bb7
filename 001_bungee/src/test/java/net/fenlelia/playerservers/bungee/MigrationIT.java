/*
 * Runs a loopback HTTP server that records each request path and answers every request with the
 * same JSON body naming Bob, then migrates the same old players.yml and servers.yml once in online
 * mode and once in offline mode, each in its own proxy folder. For each mode it checks the skip
 * messages for bad UUIDs, the backups, the removal of the old files and the contents of the
 * per-player files. After both modes it checks how often names were looked up. A last case
 * migrates a players.yml with no permissions section. The HTTP server is stopped in the finally
 * block even when an assertion fails.
 */
package net.fenlelia.playerservers.bungee;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The migration: old players.yml and servers.yml turned into per-player storage, in online mode (names
 * looked up at a loopback name-lookup-url) and offline mode (names from players.yml only).
 */
public class MigrationIT {
    /**
     * Alice has a name in players.yml; Bob appears only in the permissions map, so his name can
     * only come from the lookup.
     */
    static final String ALICE = "1b0e6a3c-5d2f-4a8e-9c71-0f3e2d4b6a80";
    static final String BOB = "7c9d2e4f-1a3b-4c5d-8e6f-a1b2c3d4e5f6";

    @TempDir
    File dir;

    @Test
    public void migration() throws Exception {
        // Shared by both modes and checked only after both have run, so it holds every lookup made
        // in the whole test.
        final List<String> asked = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back when the lookup URL is
        // built.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                asked.add(exchange.getRequestURI().getPath());
                // The body is the same whatever path is asked, so only the name Bob in it matters
                // to the assertions.
                byte[] body = "{\"id\":\"x\",\"name\":\"Bob\"}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        http.start();
        try {
            // Each mode gets a folder named after its flag, so the two runs share no files.
            for (boolean online : new boolean[] {true, false}) {
                try (ProxyHarness h = new ProxyHarness(new File(dir, "online-" + online), online)) {
                    // The whole name-lookup-url line of the packaged config is replaced, and
                    // %uuid% is left in for the plugin to fill.
                    h.write("config.yml", ProxyHarness.resource("config.yml").replaceAll("name-lookup-url: .*",
                            "name-lookup-url: http://127.0.0.1:" + http.getAddress().getPort() + "/profile/%uuid%"));
                    // The template's max-players of 8 is expected to appear in Alice's migrated
                    // file.
                    h.write("templates/survival/PlayerServers.yml", "max-players: 8\n");
                    // Alice's true permission must be kept and her false one dropped; Bob's quoted
                    // 'TRUE' still counts; the not-a-uuid entry is skipped.
                    h.write("players.yml", "players:\n  Alice: " + ALICE + "\npermissions:\n"
                            + "  " + ALICE + ":\n    playerservers.bypassmaxservers: true\n    other.perm: false\n"
                            + "  " + BOB + ":\n    a.b: 'TRUE'\n"
                            + "  not-a-uuid:\n    x: true\n");
                    // Alice's entry carries memory and port; the entry keyed "bad" must be skipped
                    // for its invalid UUID.
                    h.write("servers.yml", "servers:\n  " + ALICE + ":\n    expire-date: '2030-01-01 00:00:00'\n"
                            + "    server-name: AliceSrv\n    motd: Hi\n    memory: 2G/1G\n    port: 26001\n    colour: blue\n"
                            + "  bad:\n    server-name: X\n");
                    h.start();
                    h.waitFor("Finished migrating 1 servers", 1);
                    // Two prints are needed: one at startup and one from the reload that follows
                    // the migration.
                    h.waitFor("Loaded template survival", 2); // the reload after the migration
                    String out = h.output();
                    assertTrue(out.contains("INVALID UUID FOUND in players.yml permissions map! Skipping this entry: not-a-uuid"), out);
                    assertTrue(out.contains("INVALID UUID FOUND in servers.yml! Skipping this entry: bad"), out);
                    assertFalse(new File(h.data, "players.yml").exists() || new File(h.data, "servers.yml").exists());
                    assertTrue(h.read("migrationBackup/players.yml.bak").contains("not-a-uuid"));
                    assertTrue(h.read("migrationBackup/servers.yml.bak").contains("AliceSrv"));

                    String alice = h.read("players/" + ALICE + ".yml");
                    // Worked case: memory "2G/1G" becomes max-ram 2048 and start-ram 1024 (2 ×
                    // 1024 and 1 × 1024).
                    for (String line : new String[] {"name: Alice", "- playerservers.bypassmaxservers", "expire-date: '2030-01-01 00:00:00'",
                            "server-name: AliceSrv", "server-motd: Hi", "max-players: 8", "max-ram: 2048", "start-ram: 1024", "colour: blue"}) {
                        assertTrue(alice.contains(line), line + " in\n" + alice);
                    }
                    assertFalse(alice.contains("other.perm") || alice.contains("port"), alice);
                    String bob = h.read("players/" + BOB + ".yml");
                    assertTrue(bob.contains("- a.b"), bob);
                    // Online mode must fill in Bob's name from the lookup; offline mode must leave
                    // it out.
                    assertEquals(online, bob.contains("name: Bob"), bob);
                }
            }
            // Exactly one lookup across both modes, for Bob's UUID without dashes: Alice already
            // had a name, and offline mode asks nothing.
            assertEquals("[/profile/" + BOB.replace("-", "") + "]", asked.toString());
            // players.yml without a permissions section
            try (ProxyHarness h = new ProxyHarness(new File(dir, "no-permissions"), false)) {
                h.write("players.yml", "players:\n  Alice: " + ALICE + "\n");
                h.start();
                // Only players.yml is written here, so its own finish message is awaited.
                h.waitFor("Finished migrating players.yml", 1);
                assertTrue(h.read("players/" + ALICE + ".yml").contains("name: Alice"));
            }
        } finally {
            http.stop(0);
        }
    }
}
