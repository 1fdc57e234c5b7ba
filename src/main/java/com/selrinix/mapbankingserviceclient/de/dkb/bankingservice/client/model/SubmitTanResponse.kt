package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

import com.squareup.moshi.Json

/**
 * Contains status and entity
 * 
 * @param status SUCCESS or ERROR
 * @param entity attributes (hbciResponse / errors attributes)
 */
data class SubmitTanResponse(
    val entity: SubmitTanResponseAttributes? = null,
    val status: Status? = null
) {

    /**
     * Values: SUCCESS,ERROR
     */

    enum class Status(val value: String) {
        @Json(name = "SUCCESS") sUCCESS("SUCCESS"),
        @Json(name = "ERROR") eRROR("ERROR")
    }
}
