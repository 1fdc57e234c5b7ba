/*
 * Models the rules a card applies to one kind of transaction. It records whether the rule is on,
 * whether to decline everything or only above a threshold, when to alert, and which countries to
 * decline. Moshi reads the enum constants from JSON names through @Json. The class is Serializable
 * so it can travel inside a serialized Card.
 */
package com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * declineAll, alertOnDecline, alertThreshold and declineCountries are var, so they can be edited
 * in place while type, enabled and declineThreshold stay fixed. declineCountries starts as an
 * empty array, not null, when the constructor omits it.
 */
data class TransactionControl(
    val type: Type? = null,
    val enabled: Boolean? = null,
    var declineAll: Boolean? = null,
    var alertOnDecline: Boolean? = null,
    var alertThreshold: Double? = null,
    val declineThreshold: Double? = null,
    var declineCountries: Array<String>? = arrayOf()
) : Serializable {
    enum class Type(val value: String) {
        /**
         * Contactless transaction
         */
        @Json(name = "TCT_CONTACTLESS") CONTACTLESS("TCT_CONTACTLESS"),
        /**
         * Cross border transaction
         */
        @Json(name = "TCT_CROSS_BORDER") CROSS_BORDER("TCT_CROSS_BORDER"),
        /**
         * Transaction under a physical presence of the card
         */
        @Json(name = "TCT_BRICK_AND_MORTAR") BRICK_AND_MORTAR("TCT_BRICK_AND_MORTAR"),
        /**
         * ATM Withdraw transaction
         */
        @Json(name = "TCT_ATM_WITHDRAW") ATM_WITHDRAW("TCT_ATM_WITHDRAW"),
        /**
         * E-COMMERCE transaction
         */
        @Json(name = "TCT_E_COMMERCE") E_COMMERCE("TCT_E_COMMERCE");
    }

    enum class DeclineContinents(val value: String) {
        /**
         * Bulgaria, UK, ...
         */
        @Json(name = "EUROPE") EUROPE("EUROPE"),
        /**
         * Nigeria, Kenya, Ghana, ...
         */
        @Json(name = "AFRICA") AFRICA("AFRICA"),
        /**
         * China, India, Philippines, ...
         */
        @Json(name = "ASIA") ASIA("ASIA"),
        /**
         * USA, Canada, Barbados, ...
         */
        @Json(name = "NORTH_AMERICA") NORTH_AMERICA("NORTH_AMERICA"),
        /**
         * Brazil, Chile, Colombia, ...
         */
        @Json(name = "SOUTH_AMERICA") SOUTH_AMERICA("SOUTH_AMERICA"),
        /**
         * Has no example list like the other constants but maps the same way.
         */
        @Json(name = "ANTARCTICA") ANTARCTICA("ANTARCTICA"),
        /**
         * Australia, New Zealand, ...
         */
        @Json(name = "OCEANIA") OCEANIA("OCEANIA");
    }
}
