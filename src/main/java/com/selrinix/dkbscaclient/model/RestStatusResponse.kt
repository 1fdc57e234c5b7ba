/*
 * Pairs a plain string entity with a status flag; both are nullable and default to null.
 */
package com.selrinix.dkbscaclient.model

import com.squareup.moshi.Json

data class RestStatusResponse(
    val entity: String? = null,
    val status: Status? = null
) {
    enum class Status(val value: String) {
        @Json(name = "SUCCESS")
        sUCCESS("SUCCESS"),
        @Json(name = "ERROR")
        eRROR("ERROR")
    }
}
