/*
 * Describes one push message; every field is optional and defaults to null, so any subset may be
 * given.
 */
package de.dallalio.bankingservice.client.model

data class PushNotification(
    val otp: String? = null,
    val userId: String? = null,
    val deviceId: String? = null,
    val applicationId: String? = null,
    val title: String? = null,
    val message: String? = null,
    val pushType: String? = null,
    val onlyDefault: Boolean? = null
)
