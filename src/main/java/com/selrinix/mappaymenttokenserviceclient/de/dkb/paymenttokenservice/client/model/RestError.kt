/*
 * Models one error entry with an optional numeric code, a message and a severity type.
 */
package com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model

import com.squareup.moshi.Json

data class RestError (
    val code : Int? = null,
    val message : String? = null,
    val type : Type? = null
) {
    enum class Type(val value: String) {
        @Json(name = "ERROR")
        eRROR("ERROR"),

        @Json(name = "WARN")
        wARN("WARN")
    }
}
