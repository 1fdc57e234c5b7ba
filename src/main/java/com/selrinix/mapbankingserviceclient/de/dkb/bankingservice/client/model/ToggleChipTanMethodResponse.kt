package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

import com.squareup.moshi.Json

/**
 * encapsulates the toggle chipTAN method response body
 * 
 * @param status SUCCESS or ERROR
 * @param entity error message on error case
 */
data class ToggleChipTanMethodResponse(
    val entity: String? = null,
    val status: Status? = null
) {

    /**
     * SUCCESS or ERROR
     */

    enum class Status(val value: String) {
        @Json(name = "SUCCESS") sUCCESS("SUCCESS"),
        @Json(name = "ERROR") eRROR("ERROR")
    }
}
