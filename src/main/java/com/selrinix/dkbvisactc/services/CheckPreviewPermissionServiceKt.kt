/*
 * Broadcast action names for the preview-permission check, one for the normal result and one for
 * errors.
 */
package com.selrinix.dkbvisactc.services

public const val BROADCAST_PREVIEWPERMISSION_ACTION = "com.selrinix.dkbvisactc.previewpermissionservice.BROADCAST"
public const val BROADCAST_PREVIEWPERMISSION_ERROR = "com.selrinix.dkbvisactc.previewpermissionservice.error.BROADCAST"
