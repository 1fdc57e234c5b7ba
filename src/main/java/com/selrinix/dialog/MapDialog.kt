/*
 * Shows two kinds of AlertDialog on the given context. One is a two-button confirmation that
 * reports true for the positive button and false for the negative; the other is a one-button
 * notice that reports true. Each call builds a new dialog and stores it in the dialog field,
 * replacing any earlier reference without dismissing that dialog.
 */
package com.selrinix.dialog

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

class MapDialog(private val context: Context) {
    var dialog: AlertDialog? = null
    fun confirm(
        title: String? = "TITLE",
        message: String? = "MESSAGE",
        cancel: String? = "Abbrechen",
        s: String? = "OK",
        result: (Boolean) -> Unit
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        // A null button label falls back to its default text, but a null title or message goes
        // straight to the builder.
        builder.setPositiveButton(
            s ?: "OK"
        ) { dialog, which -> result(true) }
        builder.setNegativeButton(
            cancel ?: "Abbrechen"
        ) { dialog, which -> result(false) }
        dialog = builder.create()
        dialog?.show()
    }

    fun notify(
        title: String? = "TITLE",
        message: String? = "MESSAGE",
        result: (Boolean) -> Unit
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(
            "OK"
        ) { dialog, which -> result(true) }
        // A back press or outside touch dismisses the dialog without calling any button listener,
        // so result is not invoked in that case.
        dialog = builder.create()
        dialog?.show()
    }
}
