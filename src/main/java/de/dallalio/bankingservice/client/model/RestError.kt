/*
 * Models an error with an optional code, message and type, each null unless given.
 */
package de.dallalio.bankingservice.client.model

import com.squareup.moshi.Json

data class RestError(
    val code: kotlin.Int? = null,
    val message: kotlin.String? = null,
    /*  Error types. */
    val type: Type? = null
)
{

    /**
    *  Error types.
    *
    * Values: eRROR,wARN
    */
    enum class Type(val value: kotlin.String){
        @Json(name = "ERROR") eRROR("ERROR"),
        @Json(name = "WARN") wARN("WARN");
    }



}
