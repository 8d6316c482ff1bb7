/*
 * Each test starts its own proxy in a fresh temp folder and drives the server manager by
 * reflection. It creates servers from JSON, overwrites limit fields, and reads internal maps and
 * lists to check four things: port choice, RAM and server-count limits with the start queue, the
 * idle shutdown timer, and the process commands built for screen, tmux and a remote wrapper. Every
 * harness is closed by try-with-resources.
 */
package net.fenlelia.playerservers.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

import static net.fenlelia.playerservers.bungee.PlayerServerIT.field;
import static net.fenlelia.playerservers.bungee.PlayerServerIT.proxy;
import static net.fenlelia.playerservers.bungee.PlayerServerIT.server;
import static net.fenlelia.playerservers.bungee.PlayerServerIT.set;
import static net.fenlelia.playerservers.bungee.PlayerServerIT.sm;
import static net.fenlelia.playerservers.bungee.ProxyHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules under the player servers' jobs: port choice, limits, the idle shutdown timing, wrapper commands.
 */
public class ServerRulesIT {
    /**
     * Fixed keys; a server made by json gets the first four characters of its key as its name,
     * e.g. "4c8d".
     */
    static final String X = "4c8d6e0f-2a3b-4c4d-8e5f-6a7b8c9d0e1f";
    static final String Y = "5d9e7f1a-3b4c-4d5e-9f6a-7b8c9d0e1f2a";

    @TempDir
    File dir;

    /** A new server from its JSON, as updateServerFromJSON makes for an unknown key. */
    static Object json(ProxyHarness h, String key, int xmx, int port, boolean online) throws Exception {
        // %1$.4s reuses the first argument cut to four characters, while the following plain %d,
        // %d and %b take xmx, port and online in order, all written as quoted JSON strings.
        call(sm(h), "updateServerFromJSON", key, String.format("{\"key\":\"%s\",\"name\":\"%1$.4s\",\"xmx\":\"%d\",\"port\":\"%d\",\"template\":\"t\",\"online\":\"%b\"}", key, xmx, port, online));
        // Fetching by key hands the caller the loaded server object, not the JSON.
        return call(sm(h), "matchLoadedServer", key);
    }

    @Test
    public void portChoice() throws Exception {
        // Binding 26501 on loopback makes that port look taken to the plugin's probe.
        try (ProxyHarness h = proxy(dir, false); ServerSocket used = new ServerSocket(26501, 50, InetAddress.getByName("127.0.0.1"))) {
            Object sm = sm(h);
            Object template = call(call(h.pl, "getTemplateManager"), "getTemplate", "t");
            json(h, X, 64, 26500, false);
            // a known server's port and a port in use are skipped; portMax is tried
            set(sm, "portMin", 26500);
            set(sm, "portMax", 26502);
            // 26500 belongs to X and 26501 is bound, so the search reaches 26502, which shows
            // portMax itself is tried.
            assertEquals(26502, call(sm, "getAvailablePort", template));
            // none free: a port in [portMin, portMax)
            set(sm, "portMax", 26501);
            // With 26500 and 26501 both unavailable, the fallback here can only be 26500.
            assertEquals(26500, call(sm, "getAvailablePort", template));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void ramAndServerLimits() throws Exception {
        try (ProxyHarness h = proxy(dir, false)) {
            Object sm = sm(h);
            // Only addBungee puts X on the proxy, and only servers on the proxy count toward
            // allocatedRam.
            call(json(h, X, 1024, 26600, true), "addBungee");
            json(h, Y, 2048, 26601, true); // online but not on the proxy: not counted
            call(sm, "countRam");
            assertEquals(1024, call(sm, "allocatedRam"));
            set(sm, "globalMaxRam", 2048);
            // The limit is hit only past the maximum: 1024 + 1024 = 2048 is allowed, 1024 + 1025 =
            // 2049 is not.
            assertFalse((Boolean) call(sm, "hitRamLimit", 1024));
            assertTrue((Boolean) call(sm, "hitRamLimit", 1025));
            set(sm, "globalMaxServers", 1);
            // One counted server against a maximum of one already hits the limit.
            assertTrue((Boolean) call(sm, "hitServerLimit"));
            // the queue waits while the RAM limit is hit
            Object ps = server(h, "Ann");
            // An xmx of 1025 pushes the total to 2049, so tryQueue must leave Ann's server queued
            // and offline.
            call(ps, "setXmx", 1025);
            call(sm, "addQueue", h.proxy.getPlayer("Ann"), ps);
            call(sm, "tryQueue");
            assertEquals(1, ((Map<String, Object>) call(sm, "queuedServers")).size());
            assertFalse((Boolean) call(ps, "isOnline"));
            set(sm, "globalMaxServers", 0);
            set(sm, "globalMaxRam", 1);
            // At these values neither check reports a hit, even for 100000 MB.
            assertFalse((Boolean) call(sm, "hitServerLimit") || (Boolean) call(sm, "hitRamLimit", 100000));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void shutdownTiming() throws Exception {
        try (ProxyHarness h = proxy(dir, false)) {
            Object sm = sm(h);
            Object x = json(h, X, 64, 26700, true);
            call(x, "addBungee");
            Object y = json(h, Y, 64, 26701, true);
            // The live map and list are read by reflection so the test can backdate timestamps and
            // watch what gets queued.
            Map<String, Long> times = (Map<String, Long>) field(sm, "checkTimes").get(sm);
            List<Object> toShutdown = (List<Object>) call(sm, "toShutdown");
            h.proxy.command("join Ann");
            h.proxy.command("send Ann " + X);
            call(sm, "checkShutdown", x);
            call(sm, "checkShutdown", y); // not on the proxy: not checked
            assertTrue(times.isEmpty());
            // measured from the first empty check; queued once over 90 s
            h.proxy.command("send Ann lobby");
            // The first check with nobody online records the current time under X's key.
            call(sm, "checkShutdown", x);
            // Backdated 89 s is still under the 90 s threshold, so nothing is queued.
            times.put(X, System.currentTimeMillis() - 89000);
            call(sm, "checkShutdown", x);
            assertTrue(toShutdown.isEmpty());
            times.put(X, System.currentTimeMillis() - 90001);
            call(sm, "checkShutdown", x);
            // The second check past 90 s must not add X again; the list holds it once.
            call(sm, "checkShutdown", x);
            assertEquals(Arrays.asList(x), toShutdown); // once
            // a player back clears it
            toShutdown.clear();
            h.proxy.command("send Ann " + X);
            // A player on the server removes its timestamp entirely.
            call(sm, "checkShutdown", x);
            assertNull(times.get(X));
            // a stopped server keeps no old timestamp, so after a restart it gets its 90 s again
            h.proxy.command("send Ann lobby");
            call(sm, "checkShutdown", x);
            times.put(X, System.currentTimeMillis() - 90001);
            toShutdown.add(x);
            // doShutdowns stops X and must drop its backdated time, so the following check leaves
            // no entry.
            call(sm, "doShutdowns");
            call(sm, "checkShutdown", x);
            assertNull(times.get(X));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void wrapperCommands() throws Exception {
        try (ProxyHarness h = proxy(dir, false); ServerSocket control = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // the process worker stopped, so its queue shows the built commands
            Object processTasks = call(h.pl, "getProcessTasks");
            // Stopping the worker and waiting 200 ms lets it exit, so built tasks stay in
            // pendingTasks instead of running.
            call(processTasks, "setRunning", false);
            Thread.sleep(200);
            Map<String, ProcessBuilder> pending = (Map<String, ProcessBuilder>) field(processTasks, "pendingTasks").get(processTasks);
            Object cm = call(h.pl, "getConfigManager");
            Object ps = server(h, "Ann");
            String key = (String) call(ps, "getKey");
            String folder = ((File) call(ps, "getServerFolder")).getAbsolutePath();
            // The expected java line for the server's 64 MB xmx, started from its folder.
            String java = " java -Xmx64M -Xms32M -jar " + folder + File.separator + "server.jar";
            ProxiedPlayer ann = h.proxy.getPlayer("Ann");
            // Even indices hold start lines and odd indices stop lines, one pair per wrapper.
            String[] lines = {"screen -dmS " + key + java, "screen -S " + key + " -p 0 -X stuff stop\r",
                    "tmux new-session -d -s " + key + java, "tmux send-keys -t " + key + " stop Enter"};
            for (int i = 0; i < 4; i += 2) {
                set(cm, "wrapper", lines[i].substring(0, lines[i].indexOf(' ')));
                call(ps, "startAndSend", ann, null);
                call(ps, "gracefulShutdown", (Object) null);
                // Tasks are keyed "start:" or "stop:" plus the server key, so the tmux round
                // overwrites the screen round's entries.
                assertEquals(lines[i], String.join(" ", pending.get("start:" + key).command()));
                assertEquals(lines[i + 1], String.join(" ", pending.get("stop:" + key).command()));
                assertEquals(new File(folder), pending.get("start:" + key).directory());
            }
            // remote: a line to wrapper-control-address:port for each; the proxy's end still sends the stop
            set(cm, "wrapper", "remote");
            ((Configuration) call(cm, "config")).set("wrapper-control-port", control.getLocalPort());
            call(ps, "startAndSend", ann, null);
            h.proxy.end();
            for (String line : new String[] {"start " + key + " " + folder + java, "stop " + key}) {
                // A 10 s timeout fails the test instead of hanging if a line never comes.
                control.setSoTimeout(10000);
                try (Socket s = control.accept()) {
                    // Each command arrives as one line on its own connection, start (with folder
                    // and java line) before stop.
                    assertEquals(line, new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                }
            }
        }
    }
}
