/*
 * Holds a reply whose entity is a nullable Boolean, so null stays distinct from false, plus a
 * status.
 */
package de.dallalio.bankingservice.client.model

import com.squareup.moshi.Json

data class PreviewPermissionResponse(
    val entity: Boolean? = null,
    val status: Status? = null
) {
    enum class Status(val value: String) {
        @Json(name = "SUCCESS") sUCCESS("SUCCESS"),
        @Json(name = "ERROR") eRROR("ERROR")
    }
}
