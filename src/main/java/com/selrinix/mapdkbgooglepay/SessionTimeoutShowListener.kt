package com.selrinix.mapdkbgooglepay

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

import kotlin.jvm.internal.Ref

/**
 * Colors the positive button of the session timeout dialog once it is shown.
 */
class SessionTimeoutShowListener internal constructor(private val dialog: Ref.ObjectRef<*>, private val act: Activity) : DialogInterface.OnShowListener {
    /**
     * getButton returns null until the dialog is shown, so the color is set here. The Ref lets
     * this listener exist before the dialog is assigned.
     */
    override fun onShow(arg0: DialogInterface) {
        (dialog.element as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(act.resources.getColor(R.color.colorPrimary))

    }
}
