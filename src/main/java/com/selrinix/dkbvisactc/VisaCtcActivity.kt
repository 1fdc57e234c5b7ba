package com.selrinix.dkbvisactc

/**
 * Broadcast action used to announce a wallet state update.
 */
const val BROADCAST_UPDATE_WALLET_STATE = "com.selrinix.dkbvisactc.update_google_wallet.BROADCAST"
