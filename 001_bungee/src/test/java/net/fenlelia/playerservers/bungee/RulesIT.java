/*
 * Starts one proxy for the whole class and feeds it two files. The config.yml gets an extra
 * blocked-command regex, and the messages.yml holds one custom message and one malformed token.
 * The tests then check, through reflective calls, how the plugin compiled the blocked commands,
 * how it names backup copies, and how it merged default messages into the existing file. The
 * harness is static, so all tests share the state it leaves.
 */
package net.fenlelia.playerservers.bungee;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static net.fenlelia.playerservers.bungee.ProxyHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules that start, reload and the config files rest on, through the plugin loaded from its jar by the proxy stand-in.
 */
public class RulesIT {
    @TempDir
    static File dir;
    static ProxyHarness h;

    @BeforeAll
    static void start() throws Exception {
        h = new ProxyHarness(dir, false);
        // The replace adds "^ver(?i)sion" right after "- plugins", so the list has two entries and
        // the second carries its flag mid-pattern.
        h.write("config.yml", ProxyHarness.resource("config.yml").replace("- plugins", "- plugins\n- ^ver(?i)sion"));
        // a message the defaults also hold, and the malformed token the update rewrites
        h.write("messages.yml", "messages:\n  no-categories-found: Mine\n  banned-player: '$%layer% is banned'\n");
        h.start();
    }

    @AfterAll
    static void end() {
        h.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void blockedCommandsIgnoreCase() throws Exception {
        List<Pattern> blocked = (List<Pattern>) call(call(h.pl, "getConfigManager"), "blockedCmds");
        // "plugins" gained a leading (?i), while "^ver(?i)sion" kept its text as written.
        assertEquals("[(?i)plugins, ^ver(?i)sion]", blocked.toString());
        assertTrue(blocked.get(0).matcher("PlUgInS").matches());
        assertTrue(blocked.get(1).matcher("verSION").matches());
        // (?i) only acts after its position, so "ver" must match exactly: "verSION" passes,
        // "VERSION" fails.
        assertFalse(blocked.get(1).matcher("VERSION").matches());
        // a reload loads them in place of the old ones
        call(h.pl, "reload");
        // Two, not four, shows the reload replaced the list rather than appending to it.
        assertEquals(2, ((List<Pattern>) call(call(h.pl, "getConfigManager"), "blockedCmds")).size());
    }

    @Test
    public void backupNames() throws Exception {
        File file = h.write("notes.txt", "one");
        Object cm = call(h.pl, "getConfigManager");
        // Each backup of the same file takes the next free name: .bak, then .bak1, then .bak2.
        for (String suffix : new String[] {".bak", ".bak1", ".bak2"}) {
            assertEquals(true, call(cm, "makeBackup", file));
            assertTrue(new File(h.data, "migrationBackup/notes.txt" + suffix).exists(), suffix);
        }
        assertEquals("one", new String(Files.readAllBytes(new File(h.data, "migrationBackup/notes.txt.bak2").toPath())));
    }

    @Test
    public void messageDefaultsNeverOverwrite() throws Exception {
        String messages = h.read("messages.yml");
        assertTrue(messages.contains("no-categories-found: Mine"), messages);
        assertTrue(messages.contains("no-categories-found-title:"), messages);
        // The user's value survives, a missing default key is added, and "$%layer%" is rewritten
        // to "%player%".
        assertTrue(messages.contains("banned-player: '%player% is banned'"), messages);
    }
}
