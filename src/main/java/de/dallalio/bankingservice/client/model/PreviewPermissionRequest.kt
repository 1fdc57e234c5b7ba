/*
 * Carries a single optional name, null when not set.
 */
package de.dallalio.bankingservice.client.model

data class PreviewPermissionRequest(
    val name: String? = null
)
