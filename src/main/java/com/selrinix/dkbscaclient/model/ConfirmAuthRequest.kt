package com.selrinix.dkbscaclient.model

/**
 * confirm authentication request
 *
 * @param signedOtp signed OTP
 * @param authConfirmed whether the authentication is confirmed
 */
data class ConfirmAuthRequest (
    val signedOtp: String? = null,
    val authConfirmed: Boolean? = null
)
