package com.selrinix.dkbvisactc.objects

/**
 * Represents a single country.
 *
 * @param name The name of the country.
 * @param welcomeText The welcome text of the country.
 * @param iso2CountryCode The ISO-2 country code of the country.
 * @param iso3CountryCode The ISO-3 country code of the country.
 * @param enabled Indicates whether the user has enabled this country for payment or not.
 *
 */
class Country(
        val name: String,
        val welcomeText: String,
        val iso2CountryCode: String,
        val iso3CountryCode: String,
        var enabled: Boolean
) {

    /**
     * Indicates if a Country is in a state change waiting mode (e.g. switch animation)
     */
    @Transient
    var isInStateChange: Boolean = false

    /**
     * Creates an emoji of the country flag in colour based on the current countries ISO-2 country code.
     *
     * @return A country flag emoji.
     */
    fun getFlagEmoji() = String(Character.toChars(Character.codePointAt(this.iso2CountryCode, 0) - 0x41 + 0x1F1E6)) +
            String(Character.toChars(Character.codePointAt(this.iso2CountryCode, 1) - 0x41 + 0x1F1E6))
}
