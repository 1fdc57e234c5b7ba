/*
 * Request body carrying only an optional alias, which is null by default.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

data class RetrieveTanRequest (
  val alias: kotlin.String? = null
)
