package net.fenlelia.playerservers.bungee.management;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.fenlelia.playerservers.bungee.PlayerServers;
import net.fenlelia.playerservers.bungee.objects.Category;
import net.fenlelia.playerservers.bungee.objects.Template;
import net.md_5.bungee.config.Configuration;

public class TemplateManager {
    PlayerServers pl;

    /**
     * Replaced as a whole by loadTemplates and never changed in place. A reader keeps a complete
     * old list during a reload.
     */
    public Collection<Template> loadedTemplates = new ArrayList<>();
    // Categories of categories.yml, by their key
    public HashMap<String, Category> categories = new HashMap<>();

    public TemplateManager(PlayerServers pl) {
        this.pl = pl;
    }

    /**
     * Loads the categories of categories.yml, then a template for each folder in templates/
     * (in name order, so the first template stays the same).
     */
    public void loadTemplates() {
        // Filled in a local map and swapped in at the end, so readers never see a half-filled map.
        HashMap<String, Category> cats = new HashMap<>();
        Configuration section = pl.getConfigManager().categories.getSection("categories");
        for (String key : section.getKeys()) {
            // The name falls back to the key. The description may be null.
            cats.put(key, new Category(section.getString(key + ".name", key), section.getString(key + ".description")));
        }
        categories = cats;

        List<Template> templates = new ArrayList<>();
        File folder = new File(pl.getDataFolder(), "templates");
        // Creates templates/ on first run. listFiles can still give null, which loads no
        // templates.
        folder.mkdir();
        File[] children = folder.listFiles();
        if (children != null) {
            // Sorted by path, so the first template is stable. StoredPlayer.getServer uses it when
            // a player has no template set.
            Arrays.sort(children);
            for (File child : children) {
                // Plain files in templates/ are ignored.
                if (child.isDirectory()) {
                    templates.add(new Template(child));
                    pl.getUtils().log("Loaded template " + child.getName());
                }
            }
        }
        loadedTemplates = templates;
    }

    /**
     * @return the template of that folder name, or null if none
     */
    public Template getTemplate(String name) {
        for (Template template : loadedTemplates) {
            if (template.getName().equals(name)) {
                return template;
            }
        }
        return null;
    }
}
