package net.fenlelia.playerservers.bungee.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import net.fenlelia.playerservers.bungee.PlayerServers;
import net.fenlelia.playerservers.bungee.objects.Category;
import net.fenlelia.playerservers.bungee.objects.PlayerServer;
import net.fenlelia.playerservers.bungee.objects.StoredPlayer;
import net.fenlelia.playerservers.bungee.objects.Template;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Helpers for logging, chat output, messages and files, bound to one plugin instance.
 */
public class Utils {
    PlayerServers pl;

    public Utils(PlayerServers pl) {
        this.pl = pl;
    }

    /**
     * Logs the message only while the config's debug setting is on.
     */
    public void debug(String msg) {
        // The config manager can be unset while the plugin is still loading; nothing is logged
        // then.
        if (pl.getConfigManager() != null && pl.getConfigManager().debug) {
            log("[DEBUG] " + msg);
        }
    }

    public void log(String msg) {
        log(Level.INFO, msg);
    }

    public void log(Level level, String msg) {
        pl.getLogger().log(level, msg);
    }

    private String color(String msg) {
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    /**
     * Sends the message after the chat prefix, with & colour codes; "||" starts a new line.
     */
    public void sendMsg(CommandSender sender, String msg) {
        // "||" is turned into a line break before the & codes are translated, and the prefix is
        // followed by one space.
        sender.sendMessage(TextComponent.fromLegacyText(color(pl.getConfigManager().prefix + " " + msg.replace("||", "\n"))));
    }

    /**
     * Sends a title; the part after "||" is the subtitle.
     */
    public void sendTitle(ProxiedPlayer player, String msg) {
        // With a limit of 2, any further "||" stays inside the subtitle. Fade times are in ticks:
        // 10 + 60 + 10 is 80 ticks, about 4 s at 20 ticks per second.
        String[] parts = msg.split("\\|\\|", 2);
        player.sendTitle(pl.getProxy().createTitle()
                .title(TextComponent.fromLegacyText(color(parts[0])))
                .subTitle(TextComponent.fromLegacyText(color(parts.length > 1 ? parts[1] : "")))
                .fadeIn(10).stay(60).fadeOut(10));
    }

    /**
     * Gets a message of messages.yml; the key itself when it has none.
     */
    public String getMessage(String key) {
        String msg = pl.getConfigManager().msgMap.get(key);
        // Falling back to the key shows a readable placeholder instead of null when messages.yml
        // lacks an entry.
        return msg != null ? msg : key;
    }

    /**
     * Fills in the placeholders of the given objects; null ones are left alone.
     */
    public String doPlaceholders(String msg, PlayerServer server, StoredPlayer player, Template template, Category category) {
        if (server != null) msg = msg.replace("%server-name%", server.getName());
        if (player != null) msg = msg.replace("%server-owner%", player.getName());
        if (template != null) msg = msg.replace("%template-name%", template.getName());
        if (category != null) {
            msg = msg.replace("%category-name%", category.getName());
            msg = msg.replace("%category-description%", category.getDescription());
        }
        return msg;
    }

    /**
     * Sends the title "key-title" when titles are on, else the message "key", with the
     * placeholders of the stored player's server.
     */
    public void sendTorM(ProxiedPlayer player, String key, StoredPlayer sp) {
        // The stored player must have a server. Its template may be null, and then the category is
        // null as well.
        PlayerServer ps = sp.getServer();
        Template template = ps.getTemplate();
        Category category = template != null ? template.getCategory() : null;
        if (pl.getConfigManager().useTitles) {
            sendTitle(player, doPlaceholders(getMessage(key + "-title"), ps, sp, template, category));
        } else {
            sendMsg(player, doPlaceholders(getMessage(key), ps, sp, template, category));
        }
    }

    /**
     * @return true when nothing answers on the port (it is free to use)
     */
    public boolean isPortOpen(String ip, int port) {
        // Any IOException counts as free, including an unreachable host or no answer within the
        // 500 ms connect timeout.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 500);
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    public boolean copyFile(File from, File to) {
        try {
            // An existing target is overwritten. A failure is logged and reported as false.
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            log(Level.SEVERE, "Failed to copy " + from.getPath() + " to " + to.getPath() + ": " + e);
            return false;
        }
    }

    /**
     * Writes the jar's resource of the file's name to the file when it is missing.
     */
    public void copyResource(File file) {
        // An existing file is never overwritten, so edits users made to it are kept.
        if (file.exists()) {
            return;
        }
        try (InputStream in = pl.getResourceAsStream(file.getName())) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            log(Level.SEVERE, "Failed to write " + file.getPath() + ": " + e);
        }
    }

    /**
     * Deletes a file or a folder with its contents; symbolic links are removed, not followed.
     */
    public void deleteRecursively(File file) {
        File[] children;
        // A link is not entered, so a linked folder's contents outside this tree stay. listFiles
        // is null for plain files and unreadable folders.
        if (!Files.isSymbolicLink(file.toPath()) && (children = file.listFiles()) != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Children go first because a folder must be empty to be deleted. A failure is only
        // logged, so its parent's delete then fails too.
        if (!file.delete()) {
            log(Level.WARNING, "Failed to delete " + file.getPath());
        }
    }

    /**
     * Creates a symbolic link pointing to the target.
     */
    public void linkFile(File target, File link) {
        try {
            // The target is made absolute because a relative target would resolve against the
            // link's own folder. An existing link path makes this fail, and the failure is logged.
            Files.createSymbolicLink(link.toPath(), target.getAbsoluteFile().toPath());
        } catch (IOException e) {
            log(Level.SEVERE, "Failed to link " + link.getPath() + " to " + target.getPath() + ": " + e);
        }
    }

    public boolean validUUID(String uuid) {
        // matches needs the whole string to fit, and (?i) lets upper-case hex pass.
        return uuid != null && uuid.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }

    public boolean validNumber(String number) {
        try {
            // Null, text or a value outside the int range all give false; a leading sign is
            // accepted.
            Integer.parseInt(number);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Memory string to megabytes: "2G" is 2048, "512M" 512, "1024" 1024.
     */
    public int memStringToInt(String mem) {
        // Only whole numbers are read: "1.5G" or a bare "G" throws NumberFormatException.
        String value = mem.trim().toUpperCase();
        if (value.endsWith("G")) {
            return Integer.parseInt(value.substring(0, value.length() - 1)) * 1024;
        }
        if (value.endsWith("M")) {
            return Integer.parseInt(value.substring(0, value.length() - 1));
        }
        return Integer.parseInt(value);
    }
}
