/*
 * Holds optional name, address and phone fields plus an encrypted payload string, each defaulting
 * to null.
 */
package com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model

data class Opc (
    val name : String? = null,
    val postalCode : String? = null,
    val street : String? = null,
    val countryCode : String? = null,
    val city : String? = null,
    val phoneNumber : String? = null,
    val encryptedPayload : String? = null
)
