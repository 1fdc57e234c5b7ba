/*
 * Carries one optional alias; when it is left out, the field is null.
 */
package com.selrinix.dkbscaclient.model

data class TransactionStartRequest(
    val alias: String? = null
)
