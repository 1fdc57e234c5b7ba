/*
 * Turns an error broadcast into an error dialog on VisaCtcActivity. It stops the loading toast and
 * hides the progress bar, then maps the "type" extra to a message. If a card snapshot exists it is
 * restored, and showErrorDialog then receives the message and type and decides whether the
 * activity closes.
 */
package com.selrinix.dkbvisactc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout

class ErrorReceiver : BroadcastReceiver() {
    lateinit var act:VisaCtcActivity

    private val TAG = "ErrorReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        // Cancelling the toast alone would let the toast timer show it again on the next tick, so
        // the flag is set as well.
        act.cancelToast()
        act.dismissToastCardLoading = true

        if (act.findViewById<LinearLayout>(R.id.progressBar) != null) {
            val l = act.findViewById<LinearLayout>(R.id.progressBar)
            l.visibility = View.INVISIBLE
        }

        // A missing type becomes Unknown_ERROR, which showErrorDialog treats as fatal and which
        // finishes the activity. An unrecognised non-null type keeps its own value and only gets
        // the common message.
        var extra: String? = intent.getStringExtra("type")
        val errorMsg = if (extra != null) {
            if (extra == DkbVisaCtcManager.SOCKET_TIMEOUT_EXCEPTION) {
                act.getString(R.string.socket_timeout_exception)
            } else if (extra == DkbVisaCtcManager.CLIENT_EXCEPTION) {
                act.getString(R.string.client_exception)
            } else if (extra == DkbVisaCtcManager.SYNC_ERROR) {
                act.getString(R.string.sync_exception)
            } else if (extra == DkbVisaCtcManager.NETWORK_ERROR) {
                act.getString(R.string.network_error)
            } else if (extra == DkbVisaCtcManager.NO_CARDS_ERROR) {
                "Sie verfügen über keine berechtigten Karten"
            } else {
                act.getString(R.string.common_error)
            }
        } else {
            extra = DkbVisaCtcManager.Unknown_ERROR
            act.getString(R.string.common_error)
        }

        if (act.viewPageVisaCtcAdapter.rollbackCardList.size != 0) {
            act.rollbackCardChanges()
        }

        act.showErrorDialog(act, errorMsg, extra)
    }
}
