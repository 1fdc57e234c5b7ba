/*
 * Pairs an optional device record with an optional outcome status, both defaulting to null.
 */
package de.dallalio.bankingservice.client.model

import com.squareup.moshi.Json

data class PushDeviceResponse(
    val entity: PushDeviceInformation? = null,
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
