/*
 * Holds one category's display name and description; TemplateManager builds these from
 * categories.yml and uses the key when no name is set.
 */
package net.fenlelia.playerservers.bungee.objects;

/**
 * A template category of categories.yml.
 */
public class Category {
    private String name;
    private String description;

    public Category(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
