/*
 * Declares file-private string constants naming one JSON file and three preference keys, and
 * nothing else.
 */
package com.selrinix.dkbvisactc.countrycontrols

private const val COUNTRY_LIST_FILE = "country_settings.json"

private const val COUNTRY_SETTINGS_PREF_KEY = "COUNTRY_SETTINGS"

private const val LAST_COUNTRY_SHORTCODE_PREF_KEY = "LAST_COUNTRY_SHORTCODE"

private const val NOTIFICATION_ENABLED_CARDS_KEY = "NOTIFICATION_ENABLED_CARDS"
