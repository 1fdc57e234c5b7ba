/*
 * Nullable bank response and error list returned after a TAN submission.
 */
package de.dallalio.bankingservice.client.model

data class SubmitTanResponseAttributes (
    val hbciResponse: String? = null,
    val errors: Array<String>? = null
)
