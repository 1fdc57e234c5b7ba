package com.selrinix.dkbvisactc.countrycontrols

import android.content.Context

import com.selrinix.dkbvisactc.objects.Continent
import com.selrinix.dkbvisactc.objects.ContinentEnum
import com.selrinix.dkbvisactc.objects.Country
import com.selrinix.dkbvisactc.objects.CountrySettings
import com.selrinix.mapcorefilemanager.MapCoreFileManager
import com.selrinix.mapcorepersistence.MapCorePersistenceManager
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.util.EnumMap

/**
 * This is the handler for persistence of data connected to country change notifications.
 */
class LocationPersistenceHandler(val context: Context) {

    /**
     * Instance variable for [CountrySettings].
     */
    private var countrySettings: CountrySettings? = null

    /**
     * The persistence handler used by this class.
     */
    private val persistenceHandler = MapCorePersistenceManager.instance(context)

    /**
     * Stores the information that the notification should be shown for the specified card. This information is persisted
     * to read it during app uptime.
     */
    fun storeCardAsEnabled(cardNumber: String) {
        // A HashSet ignores duplicates, so enabling a card twice keeps a single entry. A copy is
        // changed, not the looked-up set.
        val storedEnabledCards = persistenceHandler.lookupStringSet("NOTIFICATION_ENABLED_CARDS")
        val newEnabledCards = HashSet(storedEnabledCards)
        newEnabledCards.add(cardNumber)
        persistenceHandler.store("NOTIFICATION_ENABLED_CARDS", newEnabledCards)
    }

    /**
     * Removes the information that the notification should be shown for the card. This information is persisted to read
     * it during app uptime.
     */
    fun removeCardAsEnabled(cardNumber: String) {
        val storedEnabledCards = persistenceHandler.lookupStringSet("NOTIFICATION_ENABLED_CARDS")
        val newEnabledCards = HashSet(storedEnabledCards)
        // Removing a card that is not enabled leaves the stored set unchanged.
        newEnabledCards.remove(cardNumber)
        persistenceHandler.store("NOTIFICATION_ENABLED_CARDS", newEnabledCards)
    }

    /**
     * @return whether or not location updates are enabled for the specified card during the app's uptime
     */
    fun isCardEnabled(cardNumber: String): Boolean {
        val storedEnabledCards = persistenceHandler.lookupStringSet("NOTIFICATION_ENABLED_CARDS")
        return storedEnabledCards.contains(cardNumber)
    }

    /**
     * @return whether location updates are requested for at least one card during the app's uptime.
     */
    fun isAtLeastOneCardEnabled(): Boolean {
        val storedEnabledCards = persistenceHandler.lookupStringSet("NOTIFICATION_ENABLED_CARDS")
        return storedEnabledCards.isNotEmpty()
    }

    /**
     * @return [Set] with all card numbers for which location updates are enabled
     */
    fun getEnabledCards(): Set<String> {
        return persistenceHandler.lookupStringSet("NOTIFICATION_ENABLED_CARDS")
    }

    /**
     * @return the last country shortcode that has been stored, or an empty String if there is none
     */
    fun getLastCountryShortcode(): String {
        // An empty string means no country was recorded yet; the receiver then only stores the
        // first country and sends no notification.
        return persistenceHandler.lookupString("LAST_COUNTRY_SHORTCODE", "")
    }

    /**
     * Stores the specified country shortcode.
     *
     * @param countryCode [String] with the country shortcode
     */
    fun storeLastCountryShortcode(countryCode: String) {
        persistenceHandler.store("LAST_COUNTRY_SHORTCODE", countryCode)
    }

    /**
     * Returns the country settings for the specified card. If they have previously been stored, they will be loaded
     * and re-instated.
     *
     * @param cardNumber [String] with the card number for which the country settings should be retrieved
     */
    fun getCountrySettings(cardNumber: String) : CountrySettings {
        // Only the settings of the last requested card are cached. A call for another card reloads
        // and replaces them, so alternating cards reloads each time.
        var countrySettings = countrySettings
        if (countrySettings == null || countrySettings.cardNumber != cardNumber) {
            countrySettings = loadCountrySettings(cardNumber)
        }
        this.countrySettings = countrySettings
        return countrySettings
    }

    /**
     * Loads the country settings from the persistence manager or, if none are stored, builds them from the
     * country_settings.json asset.
     *
     * @param cardNumber [String] with the card number for which the country settings should be retrieved
     * @return the country settings loaded from the persistence or mapped from the asset structure
     */
    private fun loadCountrySettings(cardNumber: String): CountrySettings {
        // A null result means nothing is stored for this card yet, and defaults are built from the
        // asset.
        val storedSettingsString = persistenceHandler.lookupString(getConcatenatedCountrySettingsKey(cardNumber))
        val newSettings: CountrySettings
        if (storedSettingsString != null) {
            newSettings = GsonBuilder().create().fromJson(storedSettingsString, CountrySettings::class.java)
        } else {
            val referenceCountryJson = MapCoreFileManager.instance(context).readAssetFileAsString("country_settings.json")
            val continents = GsonBuilder().create().fromJson<List<Continent>>(
                referenceCountryJson,
                object : TypeToken<List<Continent>>() {}.type
            )
            // The asset must list continents in exactly this order: Africa, Asia, Australia,
            // Europe, North America, South America. Fewer than six entries throws
            // IndexOutOfBoundsException.
            val settingsQuickAccess = EnumMap<ContinentEnum, List<Country>>(ContinentEnum::class.java)
            settingsQuickAccess[ContinentEnum.AFRICA] = continents[0].countries
            settingsQuickAccess[ContinentEnum.ASIA] = continents[1].countries
            settingsQuickAccess[ContinentEnum.AUSTRALIA] = continents[2].countries
            settingsQuickAccess[ContinentEnum.EUROPE] = continents[3].countries
            settingsQuickAccess[ContinentEnum.NORTH_AMERICA] = continents[4].countries
            settingsQuickAccess[ContinentEnum.SOUTH_AMERICA] = continents[5].countries
            newSettings = CountrySettings(
                cardNumber,
                settingsQuickAccess
            )
        }
        // Set on both paths, so settings read from stored JSON and settings built from the asset
        // both refer back to this handler.
        newSettings.persistenceHandler = this
        return newSettings
    }

    /**
     * Stores the country settings.
     *
     * @param countrySettings [CountrySettings] with the settings to store
     */
    fun storeCountrySettings(countrySettings: CountrySettings) {
        // Written under the same per-card key that loadCountrySettings reads.
        persistenceHandler.store(getConcatenatedCountrySettingsKey(countrySettings.cardNumber), GsonBuilder().create().toJson(countrySettings))
    }

    /**
     * For example, card "1234" gives the key "COUNTRY_SETTINGS_1234".
     */
    private fun getConcatenatedCountrySettingsKey(cardNumber: String): String {
        return "COUNTRY_SETTINGS_$cardNumber"
    }
}
