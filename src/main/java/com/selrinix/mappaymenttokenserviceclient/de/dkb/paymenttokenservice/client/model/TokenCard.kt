/*
 * Describes a card with its token details, display name, masked number, holder, expiry timestamp,
 * ephemeral id and card art.
 */
package com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model

import java.io.Serializable
import org.threeten.bp.LocalDateTime

/**
 * Under Java serialization, each non-null field value, including the TokenDetails array, must
 * itself be serializable.
 */
data class TokenCard (
    val tokenDetails : Array<TokenDetails>? = null,
    val displayName : String? = null,
    val maskedCardNumber : String? = null,
    val holderName : String? = null,
    val expriryDate : LocalDateTime? = null,
    val ephemeralId : String? = null,
    val cardArt : String? = null
) : Serializable
