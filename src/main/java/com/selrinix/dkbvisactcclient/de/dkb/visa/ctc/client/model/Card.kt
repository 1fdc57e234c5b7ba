/*
 * Holds one card as a data record. Only maskedCardNumber must be given, and transactionControls
 * and cardBlocked can be reassigned in place.
 */
package com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model

import java.io.Serializable

/**
 * Implements java.io.Serializable, so each property type, TransactionControl included, must be
 * serializable too.
 */
data class Card(
    val id: Long? = null,
    val ephemeralId: String? = null,
    val maskedCardNumber: String,
    val cardName: String? = null,
    val validTillDate: String? = null,
    var transactionControls: Array<TransactionControl>? = null,
    var cardBlocked: Boolean? = null,
    val notificationsEnabled: Boolean? = null,
    val virgin: Boolean? = null,
    val cardArt: String? = null,
    val tagesgeld: Boolean = false
) : Serializable
