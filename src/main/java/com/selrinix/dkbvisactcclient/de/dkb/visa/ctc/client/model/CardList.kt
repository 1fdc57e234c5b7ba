/*
 * Wraps an optional array of Card records as one list object; cards is null when absent.
 */
package com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model

data class CardList(
    val cards: Array<Card>? = null
)
