/*
 * Card list response read from JSON: the cards and a status, each null when not present.
 */
package com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model

import com.squareup.moshi.Json
import java.io.Serializable

data class ListCardsResponse (
    val entity : Array<TokenCard>? = null,
    val status : Status? = null
) : Serializable {
    enum class Status(val value: String) {
        @Json(name = "SUCCESS")
        sUCCESS("SUCCESS"),
        @Json(name = "ERROR")
        eRROR("ERROR")
    }
}
