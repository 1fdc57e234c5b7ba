/*
 * Pairs a tan with a transaction id, both optional strings defaulting to null.
 */
package com.selrinix.dkbscaclient.model

data class TransactionConfirmation(
    val tan: String? = null,
    val transactionId: String? = null
)
