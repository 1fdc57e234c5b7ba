/*
 * Action strings that BindDeviceService broadcasts locally; receivers filter on these to tell the
 * outcomes apart.
 */
@file:JvmName("BindDeviceServiceKt")

package com.selrinix.dkbsca.services

const val BROADCAST_BIND_DEVICE_SUCCESS = "com.selrinix.dkbsca.BindDeviceService.success.BROADCAST"

const val BROADCAST_BIND_DEVICE_ERROR = "com.selrinix.dkbsca.BindDeviceService.error.BROADCAST"
