/*
 * Mutable value object for one parsed shortcut's title, subtitle and link; DkbAppShortcutHelper
 * creates it from JSON and later reads its title and link.
 */
package de.dallalio.appshortcuts;

/**
 * Holds the title, subtitle and link of a single app shortcut.
 */

public class DkbAppShortcut {

    public String localizedTitle;
    public String localizedSubtitle;
    public String link;

    public DkbAppShortcut(String localizedTitle, String localizedSubtitle, String link) {

        this.localizedTitle = localizedTitle;
        this.localizedSubtitle = localizedSubtitle;
        this.link = link;
    }

    public String getLocalizedTitle() {
        return localizedTitle;
    }

    public String getLocalizedSubtitle() {
        return localizedSubtitle;
    }

    public String getLink() {
        return link;
    }

    /**
     * Only the link has a setter; title and subtitle are set once in the constructor.
     */
    public void setLink(String link) {
        this.link = link;
    }
}
