package net.fenlelia.playerservers.bungee;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fenlelia.playerservers.libraries.gson.Gson;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

import static net.fenlelia.playerservers.bungee.ProxyHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Player servers' jobs (queue and start, stopAll, server lookup, sync, task workers), through the plugin loaded from its jar by the proxy stand-in, with the Minecraft server stand-in jar.
 */
public class PlayerServerIT {
    @TempDir
    File dir;

    /** A proxy whose template "t" runs the Minecraft server stand-in; its repeating check stopped unless kept. */
    static ProxyHarness proxy(File dir, boolean keepCheck) throws Exception {
        // Offline mode, so no name lookups are made.
        ProxyHarness h = new ProxyHarness(dir, false);
        // max-ram is a plain number and start-ram carries an M; both must come out as -Xmx64M and
        // -Xms32M.
        h.write("templates/t/PlayerServers.yml", "max-ram: 64\nstart-ram: 32M\n");
        Files.copy(mcJar().toPath(), new File(h.data, "templates/t/server.jar").toPath());
        h.start();
        if (!keepCheck) {
            // Stops the plugin's scheduled tasks, so the test alone decides when tryQueue and
            // countRam run.
            h.proxy.getScheduler().cancel((Plugin) h.pl);
        }
        return h;
    }

    static File mcJar() throws Exception {
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("net/minecraft/server/StandInServer.class"))) {
            String path = url.getPath();
            if (path.contains("mcserver")) {
                return new File(new URL(path.substring(0, path.indexOf('!'))).toURI());
            }
        }
        throw new IllegalStateException("no Minecraft server stand-in jar");
    }

    /** The player joins and gets storage and a server folder holding the template's jar, as a created server has. */
    static Object server(ProxyHarness h, String name) throws Exception {
        h.proxy.command("join " + name);
        ProxiedPlayer pp = h.proxy.getPlayer(name);
        // A player's server folder is named by the player's UUID.
        File folder = new File(h.data, "servers/" + pp.getUniqueId());
        folder.mkdirs();
        Files.copy(new File(h.data, "templates/t/server.jar").toPath(), new File(folder, "server.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        return call(call(call(h.pl, "getPlayerManager"), "loadPlayer", pp), "getServer");
    }

    static Object sm(ProxyHarness h) throws Exception {
        return call(h.pl, "getServerManager");
    }

    /** Sets a field, private ones too. */
    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    static Field field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Ann's server started by startAndSend from portMin on, Ann on it. */
    static Object started(ProxyHarness h, int portMin) throws Exception {
        set(sm(h), "portMin", portMin);
        Object ps = server(h, "Ann");
        ProxiedPlayer ann = h.proxy.getPlayer("Ann");
        // Ann is both the owner and the player sent to the server.
        call(ps, "startAndSend", ann, ann);
        h.waitFor("Ann connected to " + ann.getUniqueId(), 1);
        return ps;
    }

    /** Whether a process runs the server's jar; with the template's RAM when given. */
    static boolean processRuns(Object ps, String... ram) throws Exception {
        // The trailing separator stops a folder whose name merely begins the same from matching.
        String jar = " -jar " + ((File) call(ps, "getServerFolder")).getAbsolutePath() + File.separator;
        // The RAM flags must come right before -jar. Processes whose command line can't be read
        // give "" and never match.
        return ProcessHandle.allProcesses().anyMatch(ph -> ph.info().commandLine().orElse("").contains(String.join(" ", ram) + jar));
    }

    static void waitStopped(Object ps) throws Exception {
        // Waits up to 10 s for the process to end.
        for (int i = 0; i < 100 && processRuns(ps); i++) {
            Thread.sleep(100);
        }
        assertFalse(processRuns(ps));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void queue() throws Exception {
        try (ProxyHarness h = proxy(dir, false)) {
            Object sm = sm(h);
            set(sm, "portMin", 26200);
            set(sm, "globalMaxServers", 1);
            Object[] ps = {server(h, "Ann"), server(h, "Ben"), server(h, "Cid")};
            // Ann is queued twice. The assertion below shows the second add neither duplicates nor
            // moves her.
            for (int i : new int[] {0, 1, 2, 0}) {
                call(sm, "addQueue", h.proxy.getPlayer((String) call(call(ps[i], "getOwner"), "getName")), ps[i]);
            }
            Map<String, Object> queued = (Map<String, Object>) call(sm, "queuedServers");
            assertEquals(Arrays.asList(ps), new ArrayList<>(queued.values()));
            assertTrue(h.output().contains("[title to Cid] Queued"), h.output());
            // Quitting removes the player's server from the queue.
            h.proxy.command("quit Cid");
            assertEquals(Arrays.asList(ps[0], ps[1]), new ArrayList<>(queued.values()));
            // the oldest starts; the next waits for the server limit, unless its player may bypass it
            call(sm, "tryQueue");
            assertTrue((Boolean) call(ps[0], "isOnline"));
            // server.properties written; the process runs with the template's RAM (max-ram a plain number)
            assertEquals("26200 10", call(ps[0], "getPropertyValue", "server-port") + " " + call(ps[0], "getPropertyValue", "max-players"));
            h.waitFor("Ann connected to " + call(ps[0], "getKey"), 1);
            assertTrue(processRuns(ps[0], "-Xmx64M", "-Xms32M"));
            // Refreshes the counted usage so the limit of 1 sees Ann's running server and Ben
            // stays queued.
            call(sm, "countRam");
            call(sm, "tryQueue");
            assertEquals(Arrays.asList(ps[1]), new ArrayList<>(queued.values()));
            // This permission lets Ben's server start past the global limit.
            call(call(ps[1], "getOwner"), "setPermissions", Arrays.asList("playerservers.bypassmaxservers"));
            call(sm, "tryQueue");
            assertTrue(queued.isEmpty() && (Boolean) call(ps[1], "isOnline"));
            h.waitFor("Ben connected to " + call(ps[1], "getKey"), 1);
        }
    }

    @Test
    public void onlineYmlAndStopAll() throws Exception {
        String key;
        String saved;
        Object ps;
        // The repeating check is kept here because it is what writes online.yml.
        try (ProxyHarness h = proxy(new File(dir, "a"), true)) {
            ps = started(h, 26400);
            key = (String) call(ps, "getKey");
            // the repeating check writes online.yml
            for (int i = 0; i < 100 && !h.read("online.yml").contains(key); i++) {
                Thread.sleep(100);
            }
            saved = h.read("online.yml");
            // Ending the proxy runs stopAll, which sends players to the lobby and stops their
            // servers.
            h.proxy.command("end");
            assertTrue(h.output().contains("» Ann") && h.output().contains("Ann connected to lobby"), h.output());
            assertFalse((Boolean) call(ps, "isOnline"));
            waitStopped(ps);
            // none online after stopAll: online.yml holds none
            assertFalse(h.read("online.yml").contains(key), h.read("online.yml"));
        }
        // A fresh folder holding only the saved online.yml and an empty template config.
        ProxyHarness h = new ProxyHarness(new File(dir, "b"), false);
        h.write("online.yml", saved);
        h.write("templates/t/PlayerServers.yml", "");
        try (ProxyHarness h2 = h.start()) {
            // Loading by owner name restores the online and bungeed state and the address from
            // online.yml.
            Object back = call(sm(h2), "loadServer", "Ann");
            assertTrue((Boolean) call(back, "isOnline") && (Boolean) call(back, "isBungeed"));
            assertEquals(key + call(ps, "getAddress"), call(back, "getKey") + "" + call(back, "getAddress"));
        }
    }

    @Test
    public void loadServer() throws Exception {
        try (ProxyHarness h = proxy(dir, false)) {
            Object sm = sm(h);
            String fay = "2a6b4c8d-0e1f-4a2b-8c3d-4e5f6a7b8c9d";
            String gil = "3b7c5d9e-1f2a-4b3c-9d4e-5f6a7b8c9d0e";
            Object sp = call(call(h.pl, "getPlayerManager"), "putNewPlayer", "Fay", fay);
            call(call(sp, "getConfig"), "set", "server-name", "Castle");
            call(sp, "save");
            // A server counts as existing only when its folder does.
            new File(h.data, "servers/" + fay).mkdirs();
            // not loaded, not a player: the servers folder is scanned
            Object castle = call(sm, "loadServer", "Castle");
            assertEquals(fay, call(castle, "getKey"));
            // The folder scan is logged as an expensive lookup.
            assertTrue(h.output().contains("Expensive server lookup"));
            // loaded now: by name (any case), key and owner's name
            for (String key : new String[] {"castle", fay, "Fay"}) {
                // Later lookups return the same cached instance.
                assertSame(castle, call(sm, "loadServer", key));
            }
            // from a player's storage
            call(call(h.pl, "getPlayerManager"), "putNewPlayer", "Gil", gil);
            new File(h.data, "servers/" + gil).mkdirs();
            assertEquals(gil, call(call(sm, "loadServer", gil), "getKey"));
            assertNull(call(sm, "loadServer", "Nobody"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sync() throws Exception {
        try (ProxyHarness h = proxy(dir, true)) {
            Object sm = sm(h);
            Object ps = server(h, "Ann");
            String key = (String) call(ps, "getKey");
            Map<String, String> map = new HashMap<>((Map<String, String>) call(ps, "toHashMap"));
            map.put("name", "Renamed");
            // An update with a known key renames that server, and serversToJSON(null) keys servers
            // by name.
            call(sm, "updateServerFromJSON", key, new Gson().toJson(map));
            assertTrue(((String) call(sm, "serversToJSON", (Object) null)).contains("\"Renamed\":{"));
            // an unknown key makes a new server
            map.put("key", "2a6b4c8d-0e1f-4a2b-8c3d-4e5f6a7b8c9d");
            // An unknown key makes a second server.
            call(sm, "updateServerFromJSON", map.get("key"), new Gson().toJson(map));
            assertEquals(2, ((List<?>) call(sm, "playerServers")).size());
            // the repeating check sends the JSON to the synced servers once a resync is pending
            call(ps, "addBungee");
            h.waitFor("[data to " + key + "] PlayerServers, ", 1);
        }
    }

    // ProcessTasks launches and SenderTasks sends in startAndSend and sync
    @Test
    public void asyncTasks() throws Exception {
        try (ProxyHarness h = proxy(dir, false)) {
            // Synchronized because the worker thread adds while the test reads.
            List<String> ran = Collections.synchronizedList(new ArrayList<String>());
            // Holding the worker lets all five tasks queue before any of them runs.
            CountDownLatch hold = new CountDownLatch(1);
            Object tasks = call(h.pl, "getNormalTasks");
            call(tasks, "queueTask", "hold", (Runnable) () -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                }
            });
            // a name queued again keeps its place with the new task; a failing task doesn't stop the worker
            for (String tag : new String[] {"a1", "b", "fail", "a2", "c"}) {
                // The name is the first letter, so a1 and a2 share "a" and a2 takes a1's place
                // ahead of b. "fail" throws under the name "f".
                call(tasks, "queueTask", tag.substring(0, 1), (Runnable) () -> {
                    if (tag.equals("fail")) {
                        throw new IllegalStateException("a failing task");
                    }
                    ran.add(tag);
                });
            }
            hold.countDown();
            // Waits up to 5 s for the three tasks that should run.
            for (int i = 0; i < 50 && ran.size() < 3; i++) {
                Thread.sleep(100);
            }
            assertEquals(Arrays.asList("a2", "b", "c"), ran);
        }
    }
}
