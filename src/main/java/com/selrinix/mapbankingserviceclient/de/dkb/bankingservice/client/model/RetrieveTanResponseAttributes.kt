/*
 * TAN retrieval result holding a challenge, a sign method, an order reference, response text and
 * error strings, all nullable.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

import com.squareup.moshi.Json

/**
 * errors is an Array, so the generated equals and hashCode compare it by reference rather than by
 * its contents.
 */
data class RetrieveTanResponseAttributes (
  val challenge : kotlin.String? = null,
  val signMethod : RetrieveTanResponseAttributes.SignMethod? = null,
  val orderReference : kotlin.String? = null,
  val hbciResponse : kotlin.String? = null,
  val text : kotlin.String? = null,
  val errors : Array<kotlin.String>? = null
) {
  /**
   * Sign methods travel as numeric strings, for example JSON "913" maps to chipTan_Qr; a code not
   * listed here has no constant.
   */
  enum class SignMethod(val value: kotlin.String) {
    @Json(name = "900") iTan("900"),
    @Json(name = "910") chipTan_Manuell("910"),
    @Json(name = "911") chipTan_Flicker("911"),
    @Json(name = "913") chipTan_Qr("913"),
    @Json(name = "921") pushTan("921");
  }
}
