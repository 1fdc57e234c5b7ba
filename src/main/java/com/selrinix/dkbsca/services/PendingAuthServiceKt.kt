@file:JvmName("PendingAuthServiceKt")

package com.selrinix.dkbsca.services

/**
 * The single action for PendingAuthService replies; the outcome travels in its extras.
 */
const val BROADCAST_PENDING_AUTH_RESULT = "com.selrinix.dkbsca.PendingAuthService.result.BROADCAST"
