package com.selrinix.map_appshortcuts;

import android.graphics.drawable.Icon;

/**
 * One configured launcher shortcut: id, labels, icon and the URL it opens.
 */
public class MapAppShortcut {

  public final String name;
  public final String shortLabel;
  public final String longLabel;
  public final Icon icon;
  public final String url;

  public MapAppShortcut(final String name, final String shortLabel, final String longLabel, final Icon icon, final String url) {
    this.name = name;
    this.shortLabel = shortLabel;
    this.longLabel = longLabel;
    this.icon = icon;
    this.url = url;
  }
}
