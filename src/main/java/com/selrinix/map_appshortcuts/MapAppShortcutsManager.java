/*
 * Publishes a configured list of launcher shortcuts through the system ShortcutManager. The
 * constructor takes the context, an activity object whose runtime class becomes each shortcut's
 * target, and the shortcut list. addShortcuts turns each list entry into a ShortcutInfo via
 * createDynamicShortcut and hands the whole result to setDynamicShortcuts in one call.
 */
package com.selrinix.map_appshortcuts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class MapAppShortcutsManager {

  private final Context context;
  /**
   * Only the runtime class of this object is used, as the component that each shortcut intent
   * opens.
   */
  private final Object targetActivity;
  public final ShortcutManager scManager;
  public final List<MapAppShortcut> appShortcutList;

  /**
   * Constructor
   */
  public MapAppShortcutsManager(final Context context, final Object targetActivity, final List<MapAppShortcut> appShortcutList) {
    this.context = context;
    this.targetActivity = targetActivity;
    scManager = this.context.getSystemService(ShortcutManager.class);
    this.appShortcutList = appShortcutList;
  }

  /**
   * create the configured shortcuts and sets them in the scManager
   */
  public void addShortcuts() {
    final List<ShortcutInfo> shortcutInfos = new ArrayList<>();
    // add the configured shortcuts
    for (int i = 0; i < appShortcutList.size(); i++) {
      // The entry's name is passed as the shortcut id.
      shortcutInfos.add(createDynamicShortcut(
          context,
          targetActivity,
          appShortcutList.get(i).name,
          appShortcutList.get(i).shortLabel,
          appShortcutList.get(i).longLabel,
          appShortcutList.get(i).url,
          appShortcutList.get(i).icon));
    }
    // Setting dynamic shortcuts replaces every dynamic shortcut published before, so an empty
    // configured list clears them all.
    setDynamicShortcuts(shortcutInfos);
  }

  /**
   * Build a shortcut from parameters
   */
  public ShortcutInfo createDynamicShortcut(final Context context, final Object targetActivity, final String id, final String shortLabel,
      final String longLabel, final String url, Icon icon) {
    final Intent intent = new Intent(context, targetActivity.getClass());
    intent.setAction(Intent.ACTION_VIEW);
    // Normalizing lower-cases the URI scheme, so "HTTPS" and "https" URLs give the same intent
    // data.
    intent.setDataAndNormalize(Uri.parse(url));
    intent.putExtra("INTENT_NAME", "MapShortcut");

    return new ShortcutInfo.Builder(context, id)
        .setShortLabel(shortLabel)
        .setLongLabel(longLabel)
        .setIcon(icon)
        .setIntent(intent)
        .build();
  }

  /**
   * sets the dynamic shortcuts
   */
  public void setDynamicShortcuts(final List<ShortcutInfo> shortcuts) {
    scManager.setDynamicShortcuts(shortcuts);
  }

}
