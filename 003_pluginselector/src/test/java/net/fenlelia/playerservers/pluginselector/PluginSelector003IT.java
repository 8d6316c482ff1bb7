package net.fenlelia.playerservers.pluginselector;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// 003's packaged add-on (target/PluginSelector.jar) on the Bukkit stand-in server, run in target/server
// with the storage folder "store"
public class PluginSelector003IT {
    public static class Dummy extends JavaPlugin {
    }

    static final File STORE = new File("store").getAbsoluteFile();
    Server server;

    @AfterEach
    void end() {
        server.line("end");
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    // A plugin jar with plugin.yml NAME (none when NAME is null)
    static void jar(File file, String name) throws IOException {
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
            // With no name the only entry is a.txt, so the jar has no plugin.yml.
            jar.putNextEntry(new JarEntry(name == null ? "a.txt" : "plugin.yml"));
            jar.write(("name: " + name + "\nversion: '1'\nmain: " + Dummy.class.getName()).getBytes(StandardCharsets.UTF_8));
        }
    }

    // Config entries KEY (display name KEY), with extra fields MORE as ", field: value"
    static String entries(String more, String... keys) {
        String s = "";
        for (String key : keys) {
            // One flow-map line per key, with the extra fields appended before the closing brace.
            s += "\n  " + key + ": {enabled: 'true', hidden: 'false', name: " + key + ", description: D, icon-material: COMMAND_BLOCK,"
                    + " icon-durability: '0', config-folder: " + key + ", depends: ''" + more + "}";
        }
        return s;
    }

    // The jars STORED in the store, the add-on's config.yml with the store, ENTRIES and changed "key: value" lines
    String start(String[] stored, String entries, String... changes) throws IOException {
        delete(new File("plugins"));
        delete(STORE);
        STORE.mkdirs();
        new File("plugins/PluginSelector").mkdirs();
        File addOn = new File("../PluginSelector.jar");
        Files.copy(addOn.toPath(), new File("plugins/PluginSelector.jar").toPath());
        try (JarFile jar = new JarFile(addOn)) {
            String config = new String(jar.getInputStream(jar.getEntry("config.yml")).readAllBytes(), StandardCharsets.UTF_8)
                    .replace("/path/to/plugins/folder/", STORE + "/").replace("plugins: {}", "plugins:" + entries);
            for (String change : changes) {
                config = config.replaceAll("(?m)^" + change.split(":")[0] + ":.*", change);
            }
            Files.write(new File("plugins/PluginSelector/config.yml").toPath(), config.getBytes(StandardCharsets.UTF_8));
        }
        for (String name : stored) {
            jar(new File(STORE, name + ".jar"), name);
        }
        server = Server.start(true);
        return server.line("");
    }

    @Test
    void enable() throws IOException {
        String out = start(new String[0], entries("", "Alpha"));
        assertTrue(out.contains("Loaded 1 plugins.") && !out.contains("SEVERE"), out);
        end();
        // A store folder that does not exist: the add-on reports it, leaves /plugin unregistered
        // and logs no error.
        out = start(new String[0], "", "plugins-folder: " + STORE + "/missing") + server.line("/plugin list");
        assertTrue(out.contains("[SEVERE] Plugins folder not found or invalid!") && out.contains("Unknown command") && !out.contains("Error occurred"), out);
    }

    @Test
    void list() throws IOException {
        start(new String[0], entries("", "Alpha", "Beta") + entries(", hidden: 'true'", "Gamma"));
        jar(new File("plugins/Alpha.jar"), "Alpha");
        String out = server.line("/plugin list");
        assertTrue(out.contains("\u2714 Alpha") && out.contains("\u2716 Beta") && !out.contains("Gamma"), out);
    }

    // Install copies the jar, its config folder and dependency, and loads and enables both; remove deletes the dependent too,
    // not a plugin whose dependency only contains the name
    @Test
    void installRemove() throws IOException {
        // Other's dependency CoreLib contains Core but is another name, so Other must survive
        // Core's removal.
        start(new String[] {"Core", "Addon"}, entries("", "Core") + entries(", depends: 'Core.jar'", "Addon") + entries(", depends: CoreLib", "Other"));
        jar(new File("plugins/Other.jar"), "Other");
        new File(STORE, "Addon").mkdir();
        Files.write(new File(STORE, "Addon/config.yml").toPath(), new byte[0]);
        assertTrue(server.line("/plugin install addon").contains("addon installed."));
        assertTrue(new File("plugins/Addon.jar").exists() && new File("plugins/Addon/config.yml").exists() && new File("plugins/Core.jar").exists());
        // Both are loaded and enabled in the running server, not just copied.
        assertTrue(Bukkit.getPluginManager().getPlugin("Core").isEnabled() && Bukkit.getPluginManager().getPlugin("Addon").isEnabled());
        assertTrue(server.line("/pl remove core").contains("core removed."));
        // Removing Core disables its dependent Addon too.
        assertFalse(Bukkit.getPluginManager().getPlugin("Addon").isEnabled());
        assertFalse(new File("plugins/Core.jar").exists() || new File("plugins/Addon.jar").exists());
        assertTrue(new File("plugins/Other.jar").exists());
    }

    @Test
    void noArguments() throws IOException {
        start(new String[0], entries("", "Alpha"));
        assertTrue(server.line("Owner: /plugin").contains("[Owner sees] Select Plugins \u00bb (9 slots)\n  0: COMMAND_BLOCK, Alpha"));
        assertTrue(server.line("/plugin").contains("/plugin (/pl) Help:"));
        assertTrue(server.line("Guest: /plugin list").contains("[to Guest] [PlayerServers] No permissions!"));
    }

    // Dots and unsafe characters of a new jar's name become _ in its key; install finds the jar from the key
    // and names the copy by the key
    @Test
    void autoScan() throws IOException {
        String out = start(new String[] {"Essentials-2.19.1"}, " {}", "auto-scan-plugins: true");
        assertTrue(out.contains("Found new plugin: Essentials-2.19.1.jar"), out);
        // The dots of 2.19.1 become _, so the key is Essentials-2_19_1 and the copy is named by
        // it.
        assertTrue(server.line("/plugin install Essentials-2_19_1").contains("Essentials-2_19_1 installed."));
        assertTrue(new File("plugins/Essentials-2_19_1.jar").exists());
        assertTrue(new String(Files.readAllBytes(new File("plugins/PluginSelector/config.yml").toPath())).contains("  Essentials-2_19_1:\n"));
        // at the next start the jar is known by its key
        server.line("end");
        server = Server.start(true);
        // The jar's file name still has dots, yet it is matched to its key.
        assertFalse(server.line("").contains("Found new plugin"));
    }

    // Remove disables by plugin.yml name, keeps a jar without plugin.yml, never disables PlayerServers, and
    // lowers max-enabled-plugins' count once for a plugin with a dependent
    @Test
    void rules() throws IOException {
        start(new String[] {"X", "Y"}, entries("", "Core", "X", "Y") + entries(", depends: Core", "Addon")
                + entries(", hidden: 'true'", "Bare", "PS"), "max-enabled-plugins: 1");
        // File name Core, plugin.yml name Essentials: remove must disable by the latter.
        jar(new File("plugins/Core.jar"), "Essentials");
        jar(new File("plugins/Bare.jar"), null);
        // Restarted so Core.jar and Bare.jar are there from the start.
        server.line("end");
        server = Server.start(true);
        // Written after the restart, so this jar is not what runs as PlayerServers; removing it
        // deletes the file but disables nothing.
        jar(new File("plugins/PS.jar"), "PlayerServers");
        String out = server.line("/plugin remove Core") + server.line("/plugin remove Bare") + server.line("/plugin remove PS");
        assertTrue(out.contains("[Essentials] Disabling Essentials") && !out.contains("Disabling PlayerServers"), out);
        assertTrue(Bukkit.getPluginManager().getPlugin("PlayerServers").isEnabled());
        assertTrue(new File("plugins/Bare.jar").exists() && !new File("plugins/Core.jar").exists() && !new File("plugins/PS.jar").exists());
        assertTrue(server.line("/plugin install X").contains("X installed."));
        // X fills the single slot, so Y is refused.
        assertTrue(server.line("/plugin install Y").contains("Maximum plugins reached!"));
    }
}
