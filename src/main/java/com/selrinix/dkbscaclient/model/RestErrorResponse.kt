/*
 * Wraps a RestError entity with a status; both are nullable and default to null, so a body missing
 * either key still maps.
 */
package com.selrinix.dkbscaclient.model

import com.squareup.moshi.Json

data class RestErrorResponse(
    val entity: RestError? = null,
    val status: Status? = null
) {
    enum class Status(val value: String) {
        /**
         * Moshi reads and writes this constant by the wire name SUCCESS, not by its Kotlin name.
         */
        @Json(name = "SUCCESS")
        sUCCESS("SUCCESS"),
        @Json(name = "ERROR")
        eRROR("ERROR")
    }
}
