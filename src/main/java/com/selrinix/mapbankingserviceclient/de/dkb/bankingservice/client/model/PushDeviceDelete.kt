/*
 * Groups four optional strings (otp, userId, deviceId and applicationId), each defaulting to null.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

data class PushDeviceDelete(

        val otp: String? = null,

        val userId: String? = null,

        val deviceId: String? = null,

        val applicationId: String? = null
)
