/*
 * Response carrying a nullable array of strings as entity and a SUCCESS or ERROR status; both
 * default to null.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

import com.squareup.moshi.Json

data class ListTanAliasesResponse(

        val entity: Array<String>? = null,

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
