/*
 * Turns a received broadcast into a biometric prompt on the main activity. The dialog type and
 * fingerprint callback are copied from the broadcast into a new intent marked as a fingerprint
 * intent, which is passed with the callback to the activity's prompt method.
 */
package de.dallalio.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.selrinix.mapfingerprint.MapFingerprintPlugin
import com.selrinix.mapfingerprint.callback.MapFingerprintCallbackModel

import de.dallalio.MainActivity

class SetFingerprintCallbackReceiver:BroadcastReceiver() {

    private val TAG = "SetFingerprintReceiver"

    /**
     * This must be assigned before a broadcast arrives. If it is unset, the access throws inside
     * the try block and the error is only logged.
     */
    lateinit var act:MainActivity

    override fun onReceive(context: Context, intent: Intent) {

        try {
            val tmpIntent = Intent()

            // A missing extras bundle or an extra of the wrong type throws here, so no prompt is
            // shown.
            tmpIntent.putExtra("\$DialogType", intent.extras!!.get("\$DialogType") as MapFingerprintPlugin.DIALOG)
            tmpIntent.putExtra("\$MapFingerprintIntent", true)
            tmpIntent.putExtra("\$MapFingerprintCallback", intent.extras!!.get("\$MapFingerprintCallback") as MapFingerprintCallbackModel?)
            tmpIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            tmpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            act.showBiometricPrompt(context, intent.extras!!.get("\$MapFingerprintCallback") as MapFingerprintCallbackModel?, tmpIntent)

        } catch (throwable: Throwable) {
            // Failures while forwarding the callback are logged
            Log.e(TAG, "Could not forward fingerprint callback", throwable)
        }

    }
}
