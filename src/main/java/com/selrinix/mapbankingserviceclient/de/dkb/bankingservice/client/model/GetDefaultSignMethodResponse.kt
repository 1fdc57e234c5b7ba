/*
 * Same shape as the other responses: an optional string entity plus a status, and both default to
 * null.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

import com.squareup.moshi.Json

data class GetDefaultSignMethodResponse(

        val entity: String? = null,

        val status: Status? = null
) {
    /**
    * 
    * Values: SUCCESS,ERROR
    */
    enum class Status(val value: String){
        /**
         * The Json annotation maps the upper-case wire string to this lower-first constant name.
         */
        @Json(name = "SUCCESS")sUCCESS("SUCCESS"),
        @Json(name = "ERROR")eRROR("ERROR");
    }
}
