/*
 * Holds a push device record: deviceId is required and every other field defaults to null, so
 * callers can build partial records.
 */
package de.dallalio.bankingservice.client.model

data class PushDeviceInformation(
    val deviceId: String,
    val otp: String? = null,
    val userId: Long? = null,
    val deviceName: String? = null,
    val pushChannel: String? = null,
    val pushToken: String? = null,
    val applicationId: String? = null,
    val activeDevice: Boolean? = null,
    val defaultDevice: Boolean? = null,
    val appVersion: String? = null,
    val useCase: String? = null
)
