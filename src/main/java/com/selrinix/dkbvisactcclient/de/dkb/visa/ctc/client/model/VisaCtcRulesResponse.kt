/*
 * Moshi-mapped response carrying an optional CardList entity and a status read from JSON SUCCESS
 * or ERROR.
 */
package com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model

import com.squareup.moshi.Json

data class VisaCtcRulesResponse(
    val entity: CardList? = null,
    val status: Status? = null
) {
    enum class Status(val value: String) {
        @Json(name = "SUCCESS") sUCCESS("SUCCESS"),
        @Json(name = "ERROR") eRROR("ERROR")
    }
}
