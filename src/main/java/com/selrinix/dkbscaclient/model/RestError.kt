/*
 * REST error body: code, message, type and details, each nullable.
 */
package com.selrinix.dkbscaclient.model

import com.squareup.moshi.Json

data class RestError(
        val code: Int? = null,
        val message: String? = null,
        val type: RestError.Type? = null,
        val details: Array<RestErrorDetail>? = null


) {
        /**
         * Moshi maps the wire strings ERROR and WARN to these constants.
         */
        enum class Type (val value: String) {
                @Json(name = "ERROR") eRROR ("ERROR"),
                @Json(name = "WARN") wARN ("WARN");
        }
}
