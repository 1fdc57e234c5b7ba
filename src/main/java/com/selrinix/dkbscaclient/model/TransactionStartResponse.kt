/*
 * Returns a transaction id, an order reference and a text, each nullable and defaulting to null.
 */
package com.selrinix.dkbscaclient.model

data class TransactionStartResponse(
    val transactionId: String? = null,
    val orderReference: String? = null,
    val text: String? = null
)
