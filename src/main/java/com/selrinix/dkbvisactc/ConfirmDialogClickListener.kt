/*
 * Runs the given handler whenever a dialog button is clicked, whichever button it is.
 */
package com.selrinix.dkbvisactc

import android.content.DialogInterface

internal class ConfirmDialogClickListener(private val onConfirmDialogHandler: Runnable) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        onConfirmDialogHandler.run()
    }
}
