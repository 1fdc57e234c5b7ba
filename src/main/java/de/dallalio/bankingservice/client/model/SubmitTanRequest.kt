/*
 * Request submitting a signed TAN; signMethod is sent as a plain string here.
 */
package de.dallalio.bankingservice.client.model

data class SubmitTanRequest (
    val signature: String? = null,
    val signMethod: String? = null,
    val challenge: String? = null,
    val orderReference: String? = null
)
