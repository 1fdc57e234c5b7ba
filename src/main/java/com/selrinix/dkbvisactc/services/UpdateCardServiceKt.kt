/*
 * Update broadcast names, plus the intent extra keys that the services read their inputs under.
 */
package com.selrinix.dkbvisactc.services

public const val BROADCAST_UPDATED_ACTION = "com.selrinix.dkbvisactc.services.UpdateCardService.BROADCAST"
public const val EXTENDED_DATA_STATUS = "com.selrinix.dkbvisactc.services.UpdateCardService.STATUS"

public const val keyhost = "host"
public const val keysessionAndServerID = "sessionAndServerID"
public const val keycards = "cards"
