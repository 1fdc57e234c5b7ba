/*
 * Request body carrying an optional alias, null unless the caller sets it.
 */
package de.dallalio.bankingservice.client.model

data class RetrieveTanRequest (
    val alias: String? = null
)
