/*
 * Request body with a single optional newSignatureMethod string, null by default.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

data class ChangeChipTanMethodRequest(

        val newSignatureMethod: String? = null
)
