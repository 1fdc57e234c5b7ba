/*
 * Handles the result of a submitted TAN. A Tan carrying error messages marks the input field with
 * them, asks dkbTanManager for a TAN again for the same alias, re-enables the send button and
 * clears the field. Any other Tan sends the local broadcast tanCheckedSuccessfully and closes the
 * activity. tanActivity and tanInputView must be set first, and the three views are looked up
 * again on every broadcast.
 */
package com.selrinix.dkbtan.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selrinix.dkbtan.R
import com.selrinix.dkbtan.TanActivity
import com.selrinix.dkbtan.objects.Tan
import com.google.android.material.textfield.TextInputLayout

class SubmitTanReceiver : BroadcastReceiver() {

    private val TAG = "SubmitTanReceiver"

    lateinit var tanActivity: TanActivity
    lateinit var tanInputView: View
    lateinit var resources: Resources


    override fun onReceive(context: Context, intent: Intent) {
        tanActivity.hideLoadingSpinner()

        val btnOk: Button = tanInputView.findViewById(R.id.button_send)
        val input: EditText = tanInputView.findViewById(R.id.tan_input_field)
        val tanInputLayout: TextInputLayout = tanInputView.findViewById(R.id.tan_input_layout)

        val tan = intent.getSerializableExtra("tan") as Tan

        // A null errors array and an empty one both count as success.
        if (tan.errors != null && tan.errors!!.isNotEmpty()) {
            tanInputLayout.setHintTextAppearance(R.style.TanInputErrorLayout)

            tanInputLayout.error = getErrorText(tan.errors!!)
            input.requestFocus()

            tanActivity.dkbTanManager?.retrieveTan(tan.alias)
            btnOk.isEnabled = true
            btnOk?.alpha = 1f
            input?.setText("")
        } else {
            val tanSubmittedSuccessfully = Intent("tanCheckedSuccessfully")
            val instance = LocalBroadcastManager.getInstance(context)
            instance.sendBroadcast(tanSubmittedSuccessfully)
            // isDeviceBinded is false when the extra is absent.
            tanActivity.closeActivity(true, intent.getBooleanExtra("isDeviceBinded", false))
        }
    }

    /**
     * Puts a newline after every message, the last one included: ["a", "b"] gives "a\nb\n".
     */
    fun getErrorText(errors: Array<String>): String {
        var result = ""
        var i: String
        for (s in errors) {
            i = s
            i += "\n"
            result += i
        }
        return result
    }
}
