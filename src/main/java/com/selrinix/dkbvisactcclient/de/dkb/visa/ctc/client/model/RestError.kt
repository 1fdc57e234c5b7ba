/*
 * Describes one error returned by a service call as an optional numeric code, a message and a
 * severity type.
 */
package com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model

import com.squareup.moshi.Json

data class RestError(
    val code: Int? = null,
    val message: String? = null,
    val type: Type? = null
) {
    
    enum class Type(val value: String) {
        /**
         * Error message type.
         */
        @Json(name = "ERROR") ERROR("ERROR"),
        /**
         * Warning message type.
         */
        @Json(name = "WARN") WARN("WARN");
    }

}
