/*
 * Wraps a RestError with an outcome status, in the same entity-plus-status shape as
 * PushDeviceResponse.
 */
package de.dallalio.bankingservice.client.model

import com.squareup.moshi.Json

data class RestErrorResponse(
    val entity: RestError? = null,
    val status: Status? = null
)
{

    /**
    * Values: sUCCESS,eRROR
    */
    enum class Status(val value: kotlin.String){
        @Json(name = "SUCCESS") sUCCESS("SUCCESS"),
        @Json(name = "ERROR") eRROR("ERROR");
    }



}
