/*
 * Device record where only deviceId must be given; every other field is nullable and defaults to
 * null.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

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
