/*
 * Nullable attributes returned by TAN retrieval, from challenge and sign method to order reference
 * and errors.
 */
package de.dallalio.bankingservice.client.model

import com.squareup.moshi.Json

data class RetrieveTanResponseAttributes (
    val challenge: String? = null,
    val signMethod: SignMethod? = null,
    val orderReference: String? = null,
    val hbciResponse: String? = null,
    val text: String? = null,
    val errors: Array<String>? = null
) {
    /**
     * Moshi maps each listed JSON code to its constant; an unlisted code fails parsing.
     */
    enum class SignMethod(val value: String) {
        @Json(name = "900") iTan("900"),
        @Json(name = "910") chipTan_Manuell("910"),
        @Json(name = "911") chipTan_Flicker("911"),
        @Json(name = "921") pushTan("921"),
    }
}
