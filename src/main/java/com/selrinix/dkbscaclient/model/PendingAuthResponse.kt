/*
 * Wraps pending authentications with a status; either may be absent.
 */
package com.selrinix.dkbscaclient.model

import com.squareup.moshi.Json

data class PendingAuthResponse(
        val entity: Array<PendingAuth>? = null,
        val status: PendingAuthResponse.Status? = null
) {
        enum class Status(val value: String){
                @Json(name = "SUCCESS") sUCCESS("SUCCESS"),
                @Json(name = "ERROR") eRROR("ERROR");
        }
}
