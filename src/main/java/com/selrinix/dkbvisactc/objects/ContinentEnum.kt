package com.selrinix.dkbvisactc.objects

/**
 * Determines the allowed types of continent that are supported.
 */
enum class ContinentEnum {
    /**
     * CountrySettings' getValue lookups throw NoSuchElementException when its map lacks one of
     * these.
     */
    EUROPE,
    AFRICA,
    ASIA,
    AUSTRALIA,
    NORTH_AMERICA,
    SOUTH_AMERICA
}
