/*
 * Bundles a transaction confirmation and a device-binding request into one body; either may be
 * null.
 */
package com.selrinix.dkbscaclient.model

data class ScaLoginRequest(
    val confirmation: TransactionConfirmation? = null,
    val deviceBinding: DeviceBindingRequest? = null
)
