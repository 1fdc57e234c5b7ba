package com.selrinix.dkbvisactc.objects

import com.selrinix.dkbvisactc.countrycontrols.LocationPersistenceHandler

/**
 * Stores information about countries that are enabled or disabled and indicates which ones to total count.
 *
 * @param cardNumber The card number that allows the provider to identify the correct card.
 * @param continentMap A ContinentEnum keyed map of the countries of each continent.
 *
 */
class CountrySettings(
        val cardNumber: String,
        private val continentMap: Map<ContinentEnum, List<Country>>
) {

    /**
     * The [LocationPersistenceHandler] instance used to store these settings.
     *
     * @see [LocationPersistenceHandler.storeCountrySettings]
     */
    @Transient // Will not be saved.
    lateinit var persistenceHandler: LocationPersistenceHandler

    /**
     * Returns the country list that matches the continent enum.
     *
     * @param continent
     * @return Country List
     */
    fun getCountryList(continent: ContinentEnum) = this.continentMap.getValue(continent)

    /**
     * Compiles country inactive country ISO-3 country codes into a single string array.
     *
     * @return A String[] of the ISO-3 country codes of all disabled countries.
     */
    fun getDeactivatedCountries(): Array<String> {
        // Countries are collected in map iteration order, and a country listed under two
        // continents appears twice. An empty map gives an empty array.
        return this.continentMap.values
                .map { continentList -> continentList.filter { !it.enabled } }
                .map { continentList -> continentList.map { it.iso3CountryCode } }
                .flatten()
                .toTypedArray()
    }

    /**
     * Returns the country from its ISO-2 country code.
     *
     * @param countryCode The two letter ISO-2 country code of the country.
     * @return The country with the corresponding country ISO-2 code, or null if the country does not exist.
     */
    fun getCountry(countryCode: String): Country? {
        // The first match wins, and the match is an exact, case-sensitive string comparison.
        for ((_, countries) in this.continentMap) {
            for (country in countries) {
                if (country.iso2CountryCode == countryCode) {
                    return country
                }
            }
        }

        return null
    }

    /**
     * Enables every country except those whose ISO-3 code is in the given array, then saves the settings.
     *
     * @param deactivatedCountries Nullable array of ISO-3 country codes.
     *
     */
    fun updateDeactivatedCountries(deactivatedCountries: Array<String>?) {
        // Check if parameter is null.
        // If yes, we enable all countries (Reset countries).

        if (deactivatedCountries != null)
        {
            // For each country.
            for (continent in continentMap)
            {
                // Codes that match no country are ignored. An empty array enables every country,
                // the same as null.
                for (country in continent.value)
                {
                    // Enabled = country is not in list
                    country.enabled = !deactivatedCountries.contains(country.iso3CountryCode)
                }
            }
        }
        else
        {
            for (continent in continentMap)
            {
                for (country in continent.value)
                {
                    country.enabled = true
                }
            }
        }

        // persistenceHandler is @Transient and lateinit, so it must be assigned again after
        // deserialization, or this call throws UninitializedPropertyAccessException.
        persistenceHandler.storeCountrySettings(this) // Save country settings.
    }

    /**
     * Returns the total number of countries within the hashmap.
     *
     * @return The total number of countries within the hashmap.
     */
    fun countryCount(): Int {
        // This counts every country, disabled ones included.
        return this.continentMap.values.sumOf { it.count() }
    }

    /**
     * Returns the total number of countries within the specified continent hashmap.
     *
     * @param continent The continent to return the count of.
     * @return The total number of countries within a continent.
     */
    fun countryCount(continent: ContinentEnum): Int = this.continentMap.getValue(continent).count()

    /**
     * Returns the total number of activated countries within the hashmap.
     *
     * @return The total number of activated countries within the hashmap.
     */
    fun activatedCountryCount(): Int { // Iterate through every list in the map and sum its enabled countries.
        return this.continentMap.values.sumOf { list -> list.filter {it.enabled  } .count() }
    }

    /**
     * Returns the number of enabled countries within an continent enabled hashmap.
     *
     * @param continent The continent to return the amount of enabled countries in.
     * @return The number of enabled countries within a continent hashmap.
     */
    fun activatedCountryCount(continent: ContinentEnum): Int {
        // getValue throws for a continent missing from the map, whereas toggleCountry and
        // toggleContinent skip it silently.
        return this.continentMap
                .getValue(continent)
                .count {it.enabled}
    }

    /**
     * Toggles the location setting of the current preference within the hashmap.
     *
     * @param position The position of the country within the list.
     * @param continent The continent key.
     * @param isEnabled Whether the country preference is enabled or not.
     */
    fun toggleCountry(position: Int, continent: ContinentEnum, isEnabled: Boolean) {
        // A missing continent is skipped, but an out-of-range position throws
        // IndexOutOfBoundsException before anything is saved.
        this.continentMap[continent]?.get(position)?.enabled = isEnabled
        // The settings are stored even when the continent is missing and nothing changed.
        this.persistenceHandler.storeCountrySettings(this) // Save country settings.
    }

    /**
     * Toggles all locations of the current identifier to the current setting state.
     *
     * @param continent The identifier for the continent (e.g. Asian countries).
     * @param isEnabled Whether all the country preferences are enabled or disabled.
     */
    fun toggleContinent(continent: ContinentEnum, isEnabled: Boolean) {
        // A missing continent leaves every country untouched, yet the settings are still stored
        // below.
        this.continentMap[continent]?.forEach { it.enabled = isEnabled }
        this.persistenceHandler.storeCountrySettings(this) // Save country settings.
    }
}
