/*
 * Runs the packaged add-on jar on a Bukkit server started through Server.start. Before each start,
 * start() rebuilds plugins/ and the store folder from generated jars and an edited copy of the
 * jar's own config.yml. Tests then send console lines such as "/plugin …", "Owner: …", "click
 * Owner N", "settings", "close" and "end". They assert on the printed text and on which jars exist
 * in plugins/. The server field holds the running server, which end() shuts down after each test
 * and which some tests restart in between.
 */
package net.fenlelia.playerservers.pluginselector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// The packaged add-on (target/PluginSelector.jar) in plugins/ of the Bukkit stand-in server, run in
// the working folder failsafe gives (target/server), with a storage folder "store" of plugin jars.
public class PluginSelectorIT {
    /**
     * Each generated plugin.yml names this class as main, so the generated jars load as plugins.
     */
    public static class Dummy extends JavaPlugin {
    }

    /**
     * Absolute, so the path written into the config does not depend on the folder the add-on
     * resolves it from.
     */
    static final File STORE = new File("store").getAbsoluteFile();
    Server server;

    @AfterEach
    void end() {
        // Null when a test failed before start assigned a server.
        if (server != null) {
            server.line("end");
        }
    }

    // A config entry KEY with display name "&aKEY"
    static String entry(String key, String more) {
        // Builds an inline YAML map two spaces under "plugins:". MORE adds fields inside the
        // braces, and tests repeat fields such as hidden or depends this way. The list and
        // selector tests show the later value is the one read.
        return "\n  " + key + ": {enabled: 'true', hidden: 'false', name: '&a" + key + "', description: D, icon-material: COMMAND,"
                + " icon-durability: '0', config-folder: " + key + ", depends: ''" + more + "}";
    }

    /**
     * Depth-first, because a folder must be empty to delete; listFiles returns null for files and
     * missing paths, which ends the recursion.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    static void jar(File file, String name) throws IOException {
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write(("name: " + name + "\nversion: '1'\nmain: " + Dummy.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    // Jars of the keys in the store, the add-on's config with the store, the entries and the
    // changed lines ("key: value"); returns what the start printed
    String start(String[] keys, String entries, String... changes) throws IOException {
        // Wipes what the previous test left, so each start sees only this test's jars and config.
        delete(new File("plugins"));
        delete(STORE);
        new File("plugins/PluginSelector").mkdirs();
        STORE.mkdirs();
        // Resolved from the working folder, target/server, this is the jar packaged in target.
        File addOn = new File("../PluginSelector.jar");
        Files.copy(addOn.toPath(), new File("plugins/PluginSelector.jar").toPath());
        String config;
        try (JarFile jar = new JarFile(addOn)) {
            config = new String(jar.getInputStream(jar.getEntry("config.yml")).readAllBytes(), StandardCharsets.UTF_8);
        }
        // Points the placeholder plugins-folder at the store and swaps the empty "plugins: {}" for
        // the entries. The entries must therefore start with a newline, or be " {}" to stay empty.
        config = config.replace("/path/to/plugins/folder/", STORE + "/").replace("plugins: {}", "plugins:" + entries);
        for (String change : changes) {
            // With (?m), ^ matches each line start, so only an unindented line beginning with the
            // change's key is replaced whole; e.g. "max-enabled-plugins: 1" replaces that
            // top-level line.
            config = config.replaceAll("(?m)^" + change.split(":")[0] + ":.*", change);
        }
        Files.write(new File("plugins/PluginSelector/config.yml").toPath(), config.getBytes(StandardCharsets.UTF_8));
        for (String key : keys) {
            jar(new File(STORE, key + ".jar"), key);
        }
        server = Server.start(true);
        // An empty line returns the output printed so far, here the startup log.
        return server.line("");
    }

    String waitFor(String text) throws InterruptedException {
        String out = "";
        // Polls up to 100 times at 100 ms, about 10 s, collecting output until the text appears;
        // the caller asserts on the result.
        for (int i = 0; i < 100 && !out.contains(text); i++) {
            Thread.sleep(100);
            out += server.line("");
        }
        return out;
    }

    @Test
    void enable() throws IOException {
        String out = start(new String[0], entry("Alpha", "") + entry("Beta", ""));
        assertTrue(out.contains("Loaded 2 plugins.") && !out.contains("SEVERE"), out);
        end();
        // Started without the PlayerServers plugin, the add-on reports it missing.
        server = Server.start(false);
        assertTrue(server.line("/plugin list").contains("[SEVERE] PlayerServers plugin not found!"));
        end();
        // Without its config folder, the add-on writes the default config, whose placeholder
        // folder is invalid, so /plugin is never registered.
        delete(new File("plugins/PluginSelector"));
        server = Server.start(true);
        out = server.line("/plugin list");
        assertTrue(out.contains("[SEVERE] Plugins folder not found or invalid!") && out.contains("Unknown command"), out);
        assertTrue(new File("plugins/PluginSelector/config.yml").exists());
        end();
        // The server's own plugins folder is rejected as the storage folder.
        out = start(new String[0], "", "plugins-folder: " + new File("plugins").getAbsolutePath());
        assertTrue(out.contains("YOUR PROBLEM: plugins-folder cannot be the current server's plugin directory"), out);
    }

    @Test
    void list() throws IOException {
        start(new String[0], entry("Alpha", "") + entry("Beta", "") + entry("Gamma", ", hidden: 'true'") + entry("Alph", ""));
        jar(new File("plugins/Alpha.jar"), "Alpha");
        String out = server.line("/plugin list");
        // "Alph\n" checks that the exact name is listed, not as a prefix of Alpha. Alpha shows as
        // installed because its jar was placed after start, so the list checks plugins/ when run.
        assertTrue(out.contains("Available plugins") && out.contains("\u2714 Alpha") && out.contains("\u2716 Beta") && out.contains("\u2716 Alph\n"), out);
        assertFalse(out.contains("Gamma"), out);
    }

    @Test
    void toggle() throws IOException, InterruptedException {
        // Core depends on "Library", which is not a key, and Addon lists "Core.jar, Lib": a comma
        // list that may carry the .jar suffix.
        start(new String[] {"Core", "Lib", "Addon"}, entry("Core", ", depends: Library") + entry("Lib", "") + entry("Addon", ", depends: 'Core.jar, Lib'"),
                "reload-after-changes: true");
        new File(STORE, "Addon").mkdir();
        Files.write(new File(STORE, "Addon/config.yml").toPath(), new byte[0]);
        // "&cADDON" matches the display name with colour codes and case ignored. Install copies
        // the jar, its config folder and both dependencies.
        assertTrue(server.line("/plugin install &cADDON").contains("ADDON installed."));
        for (String f : new String[] {"Addon.jar", "Addon/config.yml", "Core.jar", "Lib.jar"}) {
            assertTrue(new File("plugins", f).exists(), f);
        }
        assertTrue(server.line("/pl remove lib").contains("lib removed."));
        // Removing Lib also removes Addon, which depends on it, while Core stays.
        assertFalse(new File("plugins/Lib.jar").exists() || new File("plugins/Addon.jar").exists());
        assertTrue(new File("plugins/Core.jar").exists());
        // With reload-after-changes, the server reloads after the change; waiting for Core's
        // enable proves the reload finished.
        String out = waitFor("[Core] Enabling Core");
        assertTrue(out.contains("Reloading the server"), out);
    }

    @Test
    void noArguments() throws IOException {
        start(new String[0], entry("Alpha", ""));
        assertTrue(server.line("Owner: /plugin").contains("[Owner sees] Select Plugins \u00bb (9 slots)"));
        assertTrue(server.line("/plugin").contains("/plugin (/pl) Help:"));
        // An unknown subcommand falls back to the help text.
        assertTrue(server.line("/plugin what").contains("/plugin (/pl) Help:"));
        assertTrue(server.line("Guest: /pl list").contains("[to Guest] [PlayerServers] No permissions!"));
    }

    @Test
    void selector() throws IOException {
        start(new String[] {"Alpha"}, entry("Alpha", "") + entry("Beta", ", depends: Unknown") + entry("Gamma", ", enabled: 'false'")
                + entry("Delta", ", hidden: 'true'"));
        String out = server.line("Owner: /plugin");
        assertTrue(out.contains("0: COMMAND, Alpha, D | --- |  Plugin not installed!\n"), out);
        // Only Alpha gets a slot: Beta's unknown dependency, Gamma's enabled: 'false' and Delta's
        // hidden keep the others out.
        assertFalse(out.contains("1: "), out);
        out = server.line("click Owner 0");
        assertTrue(out.contains("[to Owner] [PlayerServers] Alpha installed.") && out.contains("0: COMMAND, Alpha, D | --- |  Plugin installed! (selected)"), out);
        assertTrue(new File("plugins/Alpha.jar").exists());
        // Clicking an empty slot opens nothing.
        assertFalse(server.line("click Owner 5").contains("sees"));
    }

    @Test
    void settingsIcon() throws IOException {
        start(new String[0], entry("Alpha", ""));
        // Opening the settings GUI makes the add-on put its icon in slot 35.
        assertTrue(server.line("settings Owner").contains("35: COMMAND, Click to select plugins., Here you can enable/disable | plugins you want."));
        assertTrue(server.line("click Owner 35").contains("[Owner sees] Select Plugins"));
    }

    @Test
    void reloadAfterClose() throws IOException, InterruptedException {
        start(new String[] {"Alpha"}, entry("Alpha", ""), "reload-after-changes: true");
        server.line("Owner: /plugin");
        server.line("click Owner 0");
        // Closing prints no reload at once; the reload comes later, so waitFor collects it.
        assertFalse(server.line("close Owner").contains("Reloading"));
        String out = waitFor("[Alpha] Enabling Alpha");
        assertTrue(out.contains("Reloading the server") && out.contains("[PluginSelector] Enabling"), out);
    }

    @Test
    void autoScan() throws IOException {
        // " {}" keeps plugins an empty map, so the scan has to add Fresh itself.
        String out = start(new String[] {"Fresh"}, " {}", "auto-scan-plugins: true");
        assertTrue(out.contains("Found new plugin: Fresh.jar"), out);
        String config = new String(Files.readAllBytes(new File("plugins/PluginSelector/config.yml").toPath()), StandardCharsets.UTF_8);
        // The scanned entry is saved with a default description.
        assertTrue(config.contains("  Fresh:\n") && config.contains("description: A plugin"), config);
        assertTrue(server.line("/plugin list").contains("\u2716 Fresh"));
    }

    // 50 visible plugins: page 1 lists 44 with Forward to page 2, which lists the other 6, with Back
    @Test
    void paging() throws IOException {
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < 50; i++) {
            entries.append(entry("P" + i, ""));
        }
        start(new String[0], entries.toString());
        String first = server.line("Owner: /plugin");
        // Slot 53 holds Forward on page 1 and slot 45 holds Back on page 2.
        assertTrue(first.contains("53: ARROW, Forward \u00bb, 2"), first);
        String second = server.line("click Owner 53");
        assertTrue(second.contains("45: ARROW, \u00ab Back, 1"), second);
        Set<String> shown = new HashSet<>();
        int count = 0;
        for (String page : new String[] {first, second}) {
            // Pulls the plugin name from each listed slot line so the pages can be compared.
            Matcher m = Pattern.compile("\n  \\d+: COMMAND, (P\\d+),").matcher(page);
            while (m.find()) {
                shown.add(m.group(1));
                count++;
            }
        }
        assertEquals(50, shown.size());
        // Fifty names and fifty slots together mean no plugin is missing or shown twice.
        assertEquals(50, count);
    }

    // max-enabled-plugins counts the installed plugins, from the start and after a removal; a
    // display name (colour codes and case aside) finds its key
    @Test
    void rules() throws IOException {
        start(new String[] {"Alpha", "wb"}, entry("Alpha", "") + entry("wb", ", name: '&6World Border'"), "max-enabled-plugins: 1");
        jar(new File("plugins/Alpha.jar"), "Alpha");
        // Restarting with Alpha.jar already installed makes the count start at one.
        server.line("end");
        server = Server.start(true);
        // "world border" finds key wb through its display name "&6World Border".
        assertTrue(server.line("/plugin install world border").contains("Maximum plugins reached!"));
        // The removal lowers the count, so the next install fits under the maximum.
        server.line("/plugin remove alpha");
        assertTrue(server.line("/plugin install WORLD BORDER").contains("WORLD BORDER installed."));
        assertTrue(new File("plugins/wb.jar").exists());
    }
}
