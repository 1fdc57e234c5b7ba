/*
 * Response to a TAN submission, holding attributes and a status parsed from SUCCESS or ERROR
 * strings.
 */
package de.dallalio.bankingservice.client.model

import com.squareup.moshi.Json

data class SubmitTanResponse (
    val entity: SubmitTanResponseAttributes? = null,
    val status: Status? = null
) {
    enum class Status(val value: String) {
        @Json(name = "SUCCESS") sUCCESS("SUCCESS"),
        @Json(name = "ERROR") eRROR("ERROR")

    }
}
