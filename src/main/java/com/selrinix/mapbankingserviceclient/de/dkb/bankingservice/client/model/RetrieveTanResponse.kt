/*
 * Response wrapper around RetrieveTanResponseAttributes plus a SUCCESS or ERROR status; both
 * fields are nullable.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

import com.squareup.moshi.Json

data class RetrieveTanResponse (
  val entity : RetrieveTanResponseAttributes? = null,
  val status : RetrieveTanResponse.Status? = null
) {
  enum class Status(val value: String) {
    @Json(name = "SUCCESS") sUCCESS("SUCCESS"),
    @Json(name = "ERROR") eRROR("ERROR");
  }
}
