/*
 * Wraps a RestError entity with a SUCCESS or ERROR status, the same shape as the other response
 * wrappers here.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

import com.squareup.moshi.Json

data class RestErrorResponse (
  val entity : RestError? = null,
  val status : RestErrorResponse.Status? = null
) {
  /**
   * Status is nested per response class, so it is a separate type from the other Status enums with
   * the same constants.
   */
  enum class Status(val value: String) {
    @Json(name = "SUCCESS") sUCCESS("SUCCESS"),
    @Json(name = "ERROR") eRROR("ERROR");
  }
}
