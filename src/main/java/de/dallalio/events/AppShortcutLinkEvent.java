package de.dallalio.events;

/**
 * Carries the link of an app shortcut to a running MainActivity.
 */
public class AppShortcutLinkEvent {

    private final String url;

    public AppShortcutLinkEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
