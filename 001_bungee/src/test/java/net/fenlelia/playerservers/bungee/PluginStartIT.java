/*
 * Each test starts the proxy in offline mode in a temporary folder. The first checks that missing
 * files are written from the jar's resources, that categories and templates load, and that
 * shutdown prints no exception. The second writes an older-style config and checks the renamed and
 * dropped keys, the backup and the parsed values. The third changes GUI data in memory and saves
 * it, edits files on disk, and checks that a reload reads all of it back.
 */
package net.fenlelia.playerservers.bungee;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static net.fenlelia.playerservers.bungee.ProxyHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Start, config upgrade, reload, GUI icons and titles; the plugin loaded from its jar by the proxy stand-in.
 */
public class PluginStartIT {
    @TempDir
    File dir;

    @Test
    public void start() throws Exception {
        try (ProxyHarness h = new ProxyHarness(dir, false)) {
            // The category named here is the only key expected in the categories map.
            h.write("templates/survival/PlayerServers.yml", "category: default\n");
            h.start();
            // These files must equal the jar's resources byte for byte; messages.yml is only
            // checked for one key.
            for (String file : new String[] {"config.yml", "guis.yml", "categories.yml", "online.yml"}) {
                assertEquals(ProxyHarness.resource(file), h.read(file));
            }
            assertTrue(h.read("messages.yml").contains("added-to-queue:"));
            Object tm = call(h.pl, "getTemplateManager");
            assertEquals("[default]", ((Map<?, ?>) call(tm, "categories")).keySet().toString());
            assertNotNull(call(tm, "getTemplate", "survival"));
            // Shutting down before reading the output makes errors printed during shutdown fail
            // the test too.
            h.proxy.command("end");
            assertFalse(h.output().contains("Exception"), h.output());
        }
    }

    @Test
    public void configUpgrade() throws Exception {
        try (ProxyHarness h = new ProxyHarness(dir, false)) {
            // The older config uses purge-interval, wrapper tmx and a 4G RAM cap, and adds two
            // keys the plugin no longer reads.
            String old = ProxyHarness.resource("config.yml").replace("purge-check-interval: 6h", "purge-interval: 2h")
                    .replace("wrapper: default", "wrapper: tmx").replace("global-max-RAM: -1", "global-max-RAM: 4G") + "next-port: 26005\nstartup-join-delay: 5\n";
            h.write("config.yml", old);
            h.start();
            String config = h.read("config.yml");
            // The dropped keys must vanish, while purge-interval's value moves to
            // purge-check-interval.
            assertFalse(config.contains("next-port") || config.contains("startup-join-delay") || config.contains("purge-interval"), config);
            assertTrue(config.contains("purge-check-interval: 2h"), config);
            assertEquals(old, h.read("migrationBackup/config.yml.bak"));
            // Worked values: 2h is 2 × 3600 × 1000 = 7200000 ms, 4G is 4 × 1024 = 4096 MB, and tmx
            // is read as tmux.
            assertEquals(7200000L, call(call(h.pl, "getServerManager"), "autoPurgeInterval"));
            assertEquals(4096, call(call(h.pl, "getServerManager"), "globalMaxRam"));
            assertEquals("tmux", call(call(h.pl, "getConfigManager"), "wrapper"));
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Map<String, String>>> icons(Object configManager) throws Exception {
        return (Map<String, Map<String, Map<String, String>>>) call(configManager, "getGuiIcons");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reloadAndGuis() throws Exception {
        try (ProxyHarness h = new ProxyHarness(dir, false)) {
            h.start();
            String uuid = "0f6c3a1e-7a49-4c1b-9a55-3c2b1d9e8f70";
            // The player object is kept so its name can be checked after the reload changes its
            // file.
            Object player = call(call(h.pl, "getPlayerManager"), "putNewPlayer", "Old", uuid);
            Object cm = call(h.pl, "getConfigManager");
            // GUI icons and titles changed in memory, saved
            Map<String, Map<String, Map<String, String>>> icons = icons(cm);
            // The map returned is changed in place, so saveGUIs writes out this new item.
            icons.get("standard").get("page-back").put("item-id", "spectral_arrow");
            ((Map<String, String>) call(cm, "getGuiTitles")).put("shop", "&6Shop");
            call(cm, "saveGUIs");
            // files changed on disk
            h.write("players/" + uuid + ".yml", "name: New\n");
            h.write("messages.yml", "messages:\n  queue-startup: Changed\n");
            h.write("templates/creative/PlayerServers.yml", "max-players: 4\n");
            h.write("config.yml", h.read("config.yml").replace("port-min: 26000", "port-min: 30000"));
            // After the map is cleared, the icon can only come back by being read from the saved
            // file on reload.
            icons.clear();
            call(h.pl, "reload");
            assertEquals("New", call(player, "getName"));
            assertEquals("Changed", call(call(h.pl, "getUtils"), "getMessage", "queue-startup"));
            assertEquals(4, call(call(call(h.pl, "getTemplateManager"), "getTemplate", "creative"), "getMaxPlayers"));
            // The edited port-min in config.yml must replace the one in use.
            assertEquals(30000, call(call(h.pl, "getServerManager"), "portMin"));
            assertEquals("spectral_arrow", icons(cm).get("standard").get("page-back").get("item-id"));
            assertEquals("&6Shop", ((Map<?, ?>) call(cm, "getGuiTitles")).get("shop"));
        }
    }
}
