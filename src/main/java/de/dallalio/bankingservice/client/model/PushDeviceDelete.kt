/*
 * Groups an otp with user, device and application ids, all nullable and defaulting to null.
 */
package de.dallalio.bankingservice.client.model

data class PushDeviceDelete(
    val otp: String? = null,
    val userId: String? = null,
    val deviceId: String? = null,
    val applicationId: String? = null
)
