/*
 * Push message payload whose fields are all nullable and default to null, so an instance can be
 * built with only some of them set.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model

/**
 * onlyDefault is a nullable Boolean, so null is a distinct third state from false.
 */
data class PushNotification (
  val otp : kotlin.String? = null,
  val userId : kotlin.String? = null,
  val deviceId : kotlin.String? = null,
  val applicationId : kotlin.String? = null,
  val title : kotlin.String? = null,
  val message : kotlin.String? = null,
  val pushType : kotlin.String? = null,
  val onlyDefault : kotlin.Boolean? = null
)
