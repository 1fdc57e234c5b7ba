/*
 * Holds a string array entity plus a status, both null by default; the generated equals compares
 * the array by reference.
 */
package de.dallalio.bankingservice.client.model

import com.squareup.moshi.Json

data class ListTanAliasesResponse(
    val entity: Array<String>? = null,
    val status: Status? = null
) {
    enum class Status(val value: String) {
        @Json(name = "SUCCESS") sUCCESS("SUCCESS"),
        @Json(name = "ERROR") eRROR("ERROR")
    }
}
