/*
 * Holds the details of one payment token and its device as an immutable value; every property is
 * nullable and defaults to null, so any subset can be constructed by name.
 */
package com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model

import java.io.Serializable

import org.threeten.bp.LocalDateTime

/**
 * Serializable lets instances travel through Java serialization, and data class equality compares
 * all fourteen properties.
 */
data class TokenDetails(

    val token: String? = null,

    val activationDate: LocalDateTime? = null,

    val deviceId: String? = null,

    val deviceName: String? = null,

    val tokenReferenceID: String? = null,

    val entityOfLastAction: String? = null,

    val lastTokenStatusUpdatedTime: LocalDateTime? = null,

    val deviceManufacturer: String? = null,

    val tokenExpiration: LocalDateTime? = null,

    val tokenRequestorID: Long? = null,

    val tokenState: String? = null,

    val deviceModel: String? = null,

    val deviceBrand: String? = null,

    val incentive: String? = null

) : Serializable
