/*
 * Carries activation data, encrypted pass bytes and an ephemeral public key, all optional.
 */
package com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model

data class PaymentPassDataEntity (
    val activationData : String? = null,
    val encryptedPassData : ByteArray? = null,
    val ephemeralPublicKey : ByteArray? = null
)
