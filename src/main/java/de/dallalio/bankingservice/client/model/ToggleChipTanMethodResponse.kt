/*
 * Response to toggling the chipTAN method; entity is a bare string rather than an attributes
 * object.
 */
package de.dallalio.bankingservice.client.model

import com.squareup.moshi.Json

data class ToggleChipTanMethodResponse (
    val entity: String? = null,
    val status: Status? = null
) {
    enum class Status(val value: String) {
        @Json(name = "SUCCESS") sUCCESS("SUCCESS"),
        @Json(name = "ERROR") eRROR("ERROR")

    }
}
