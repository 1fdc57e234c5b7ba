package com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model

import com.squareup.moshi.Json

/**
 * Wraps a RestError in entity, with a status; either may be null.
 */
data class RestErrorResponse(
    val entity: RestError? = null,
    val status: Status? = null
) {
    
    /**
     * Response status.
     */
    enum class Status(val value: String) {
        /**
         * Status code for success requests
         */
        @Json(name = "SUCCESS") SUCCESS("SUCCESS"),
        /**
         * Status code for error requests
         */
        @Json(name = "ERROR") ERROR("ERROR");
    }

}
