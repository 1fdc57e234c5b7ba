/*
 * Holds one transaction control identified by name and num. Only these two take part in the data
 * class's equals, hashCode and copy, while the settings below are assigned afterwards.
 */
package com.selrinix.dkbvisactc.objects

data class TransactionControl (
    val name: String,
    val num: Int) {
    var type: ModelType? = null
    var enabled :Boolean? = null
    var declineAll: Boolean? = null
    var declineThreshold: Double? = null
    /**
     * Reading this before assigning it throws UninitializedPropertyAccessException.
     */
    lateinit var declineContinents: DeclineContinents
    var alertOnDecline: Boolean? = null
    var alertThreshold: Double? = null

    enum class ModelType(val value: String) {
        /**
         * Each constant carries its string form in value.
         */
        contactless("TCT_CONTACTLESS"),
        crossBorder("TCT_CROSS_BORDER"),
        brickAndMortar("TCT_BRICK_AND_MORTAR"),
        atmWithdraw("TCT_ATM_WITHDRAW"),
        eCommerce("TCT_E_COMMERCE"),
    }

    enum class DeclineContinents(val value: String) {
        europe("EUROPE"),
        africa("AFRICA"),
        asia("ASIA"),
        northAmerica("NORTH_AMERICA"),
        southAmerica("SOUTH_AMERICA"),
        antarctica("ANTARCTICA"),
        oceania("OCEANIA"),
    }
}
