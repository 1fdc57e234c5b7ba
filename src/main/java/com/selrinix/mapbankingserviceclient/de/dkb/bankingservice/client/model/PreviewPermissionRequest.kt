/*
 * Request body with a single optional name string, null by default.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

data class PreviewPermissionRequest(

        val name: String? = null
)
