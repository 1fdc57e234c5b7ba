package com.selrinix.dkbvisactc.objects

/**
 * Defines a continent by a name and a list of countries that reside within that continent.
 *
 * @param name The name of the ContinentEnum using ContinentEnum.toString().
 * @param countries The list of countries that are associated with this ContinentEnum.
 */
class Continent(
        val name: String,
        val countries: List<Country> = listOf()
)
