/*
 * Error detail with a numeric code, a message text and a severity of ERROR or WARN; all three may
 * be null.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

import com.squareup.moshi.Json

data class RestError (
  val code : kotlin.Int? = null,
  val message : kotlin.String? = null,
  val type : RestError.Type? = null
) {
  enum class Type(val value: kotlin.String) {
    @Json(name = "ERROR") eRROR("ERROR"),
    @Json(name = "WARN") wARN("WARN");
  }
}
