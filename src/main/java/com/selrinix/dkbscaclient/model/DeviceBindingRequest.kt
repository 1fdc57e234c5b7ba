/*
 * Device-binding payload; every field is nullable and defaults to null when omitted.
 */
package com.selrinix.dkbscaclient.model

data class DeviceBindingRequest(
    val keyAlias: String? = null,
    val publicKey: String? = null,
    val instId: String? = null,
    val deviceName: String? = null,
    val deviceId: String? = null
)
