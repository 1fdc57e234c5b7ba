/*
 * Shows a "wallet updated" alert on the activity stored in visaCtcActivity whenever a broadcast
 * arrives. Confirming or cancelling the dialog does the same thing: it sends the local broadcast
 * "startCardControl" and finishes that activity.
 */
package com.selrinix.dkbvisactc

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selrinix.mapdkbgooglepay.R

class WalletListenerReceiver : BroadcastReceiver() {

    /**
     * Must be assigned before the first broadcast is delivered, or reading this lateinit property
     * in onReceive throws.
     */
    lateinit var visaCtcActivity : VisaCtcActivity
    lateinit var dialogWalletUpdated: AlertDialog

    override fun onReceive(context: Context, intent: Intent) {
        showWalletUpdated(visaCtcActivity)
    }

    fun showWalletUpdated(act: Activity) {

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) AlertDialog.Builder(
            act,
            android.R.style.Theme_Material_Light_Dialog_Alert
        ) else AlertDialog.Builder(act)

        // A new dialog is built only when none exists or the last one is no longer visible, so
        // repeated broadcasts never stack dialogs.
        if (!this::dialogWalletUpdated.isInitialized || !dialogWalletUpdated.isShowing) {
            dialogWalletUpdated = builder.setTitle("Ihre Daten in Google Pay haben sich aktualisiert")
                .setMessage("Card Control wird mit aktualisierten Daten gestartet.")
                .setPositiveButton("aktualisieren") { dialog, which ->
                    LocalBroadcastManager.getInstance(act).sendBroadcast(Intent("startCardControl"))
                    act.finish()
                }
                .setIcon(R.drawable.ic_dialog_alert_holo_light).create()

            dialogWalletUpdated.setOnCancelListener{
                LocalBroadcastManager.getInstance(act).sendBroadcast(Intent("startCardControl"))
                act.finish()
            }

            // Button colour is applied on show because getButton returns null until the dialog has
            // been shown.
            dialogWalletUpdated.setOnShowListener {
                dialogWalletUpdated.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(act.resources.getColor(R.color.colorPrimary))
            }

            dialogWalletUpdated.show()
        }
    }
}
