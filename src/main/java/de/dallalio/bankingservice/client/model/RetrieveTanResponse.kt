/*
 * Response wrapping TAN retrieval attributes with a status; both stay null when absent from the
 * JSON.
 */
package de.dallalio.bankingservice.client.model

import com.squareup.moshi.Json

data class RetrieveTanResponse (
    val entity: RetrieveTanResponseAttributes? = null,
    val status: Status? = null
) {
    enum class Status(val value: String) {
         @Json(name = "SUCCESS") sUCCESS("SUCCESS"),
         @Json(name = "ERROR") eRROR("ERROR")

    }
}
