package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

/**
 * Contains hbciResponse or errors
 * 
 * @param hbciResponse hbciToken response
 * @param errors String[]
 */
data class SubmitTanResponseAttributes(
    val hbciResponse: String? = null,
    val errors: Array<String>? = null
)
