package com.selrinix.dkbvisactc.objects

/**
 * Allows the serialization and deserialization of settings for the Card Controls API.
 *
 * @property num The card number associated with the card.
 */
data class CardSettings(val num: Int) {

    /**
     * The id of the card.
     */
    var id: Int? = this.num

    /**
     * Toggle for allowing payment by contactless card.
     */
    var pay_contactless: Boolean? = false

    /**
     * Toggle for allowing payment in a real-world store.
     */
    var pay_in_shop: Boolean? = false

    /**
     * Toggle for allowing payment by Internet transactions.
     */
    var pay_online: Boolean? = false

    /**
     * Toggle for allowing cash withdrawals by card at an ATM.
     */
    var cash_withdrawal: Boolean? = false
}
