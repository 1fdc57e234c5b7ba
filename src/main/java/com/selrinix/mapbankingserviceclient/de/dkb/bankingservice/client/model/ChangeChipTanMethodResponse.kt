/*
 * Response holding an optional string entity and a status that Moshi reads from the JSON strings
 * SUCCESS or ERROR.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

import com.squareup.moshi.Json

data class ChangeChipTanMethodResponse(

        val entity: String? = null,

        val status: Status? = null
) {
    /**
    * 
    * Values: SUCCESS,ERROR
    */
    enum class Status(val value: String){
        @Json(name = "SUCCESS")sUCCESS("SUCCESS"),
        @Json(name = "ERROR")eRROR("ERROR");
    }
}
