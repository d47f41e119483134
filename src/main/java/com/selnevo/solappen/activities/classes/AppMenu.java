/*
 * Read-only holder for one menu entry. Each getter returns the constructor's value unchanged,
 * nulls included.
 */
package com.selnevo.solappen.activities.classes;

/** An entry of the start menu or the side menu, as the server lists it. */
public class AppMenu {
    private final String displayName;
    private final String name;
    private final String url;
    private final int priority;
    private final String imageUrl;

    /**
     * Arguments follow the order of the fields in a server menu entry, as AppTest.entry writes
     * them. Only displayName, name, url, priority and imageUrl are kept.
     */
    public AppMenu(String displayName, String name, String url, int priority, int disabled, String imageUrl) {
        this.displayName = displayName;
        this.name = name;
        this.url = url;
        this.priority = priority;
        this.imageUrl = imageUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getPriority() {
        return priority;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
