/*
 * Broadcast action name associated with the card-fetch service.
 */
package com.selrinix.dkbvisactc.services

public const val BROADCAST_GETCARDSERVICE = "com.selrinix.mapdkbvisactc.cardservice.BROADCAST"
