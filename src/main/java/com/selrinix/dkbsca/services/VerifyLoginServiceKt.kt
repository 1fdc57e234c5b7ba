/*
 * Actions that VerifyLoginService broadcasts locally; both carry the authConfirmed extra copied
 * from the request.
 */
@file:JvmName("VerifyLoginServiceKt")

package com.selrinix.dkbsca.services

const val BROADCAST_VERIFY_LOGIN_SUCCESS = "com.selrinix.dkbsca.VerifyLoginService.success.BROADCAST"

const val BROADCAST_VERIFY_LOGIN_ERROR = "com.selrinix.dkbsca.VerifyLoginService.error.BROADCAST"
