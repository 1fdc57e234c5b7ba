/*
 * Forwards a card wallet-state lookup to the payment manager held by the current main activity.
 * Each start command reads three string extras from its intent and passes them on only when all of
 * them, the activity and its manager are non-null. Otherwise it does nothing.
 */
package de.dallalio.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

import de.dallalio.MainActivity

class GetCardWalletStateService : Service() {
    companion object {
        private const val TAG = "GetCardWalletStateService"
    }

    private var isRunning = false

    override fun onCreate() {
        isRunning = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val ephemeralCardId = intent?.getStringExtra("ephemeralCardId")
        val requestorActionReceiverName = intent?.getStringExtra("requestorActionReceiverName")
        val hostUrl = intent?.getStringExtra("hostUrl")
        val mainActivity = MainActivity.getInstance()
        if (mainActivity != null) {
            if (mainActivity.googlePayManager != null) {
                if (ephemeralCardId != null) {
                    if (requestorActionReceiverName != null) {
                        if (hostUrl != null) {
                            mainActivity.googlePayManager.getCardWalletStateAccordingEphemeralCardID(ephemeralCardId, requestorActionReceiverName, hostUrl)
                        }
                    }
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. A restart may
        // deliver a null intent, which the null checks above turn into a no-op.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        isRunning = false
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }


}
