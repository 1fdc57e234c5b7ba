/*
 * Response wrapper pairing a PushDeviceInformation entity with a SUCCESS or ERROR status for
 * Moshi; either field is null when not supplied.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

import com.squareup.moshi.Json

data class PushDeviceResponse (
  val entity : PushDeviceInformation? = null,
  val status : PushDeviceResponse.Status? = null
) {
  enum class Status(val value: String) {
    @Json(name = "SUCCESS") sUCCESS("SUCCESS"),
    @Json(name = "ERROR") eRROR("ERROR");
  }
}
