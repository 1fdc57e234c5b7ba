package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

/**
 * encapsulates the submit TAN request body 
 * 
 * @param challenge challenge (PhotoTAN: image, MobileTAN: text message)
 * @param orderReference orderReference (only for MobileTAN)
 * @param signature PhotoTAN: TAN-Generator response; MobileTAN: TAN
 */
data class SubmitTanRequest(
    val signature: String? = null,
    val signMethod: String? = null,
    val challenge: String? = null,
    val orderReference: String? = null
)
