/*
 * Response whose entity is a nullable Boolean, so callers must handle three cases: true, false, or
 * null when unset.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

import com.squareup.moshi.Json

data class PreviewPermissionResponse(

        val entity: Boolean? = null,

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
