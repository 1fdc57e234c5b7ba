/*
 * One pending authentication entry, holding an encrypted OTP and key alias.
 */
package com.selrinix.dkbscaclient.model

data class PendingAuth(
        val authId: String? = null,

        /* Encrypted OTP */
        val encOtp: String? = null,
        val keyAlias: String? = null
)
