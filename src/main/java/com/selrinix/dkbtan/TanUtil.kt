/*
 * Helpers for the TAN screen: error and progress dialogs for TanActivity, a TAN input check, and
 * extractors that split a challenge string on fixed markers. The QR part lies between CHLGUC and
 * CHLGTEXT. The text part follows CHLGTEXT up to CHALLENGE_SEPARATOR_TANMEDUIM1, and the TAN
 * medium follows that separator.
 */
package com.selrinix.dkbtan

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.apache.commons.lang3.CharUtils
import org.apache.commons.lang3.StringUtils

/**
 * extractHbciText cuts the text before this separator, and extractTanMedium1 keeps what comes
 * after it.
 */
val CHALLENGE_SEPARATOR_TANMEDUIM1 = "|TANMEDIUM1:"
val PUSH_TAN_PATH =
    "/banking/_part_meta_attribute/statetanmethods?\$event=detailsPushTAN"
val DELETE_BINDING_PATH =
    "/DkbTransactionBanking/content/DeleteDeviceBinding/DeleteDeviceBindingProcess.xhtml?\$event=\$pageflow-start"
val CARD_LOST_PATH =
    "/DkbTransactionBanking/content/service/CardBlock/process/CardBlockProcess.xhtml?\$event=\$pageflow-start"
/**
 * extractQrCodeBase64Str drops everything before this marker.
 */
private val PNG_START = "iVBORw0KGgo"

/**
 * Uses the flag-taking overload on API 24 and newer, and the one-argument call below that.
 */
fun fromHtml(source: String): Spanned {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(source)
    }
}

/**
 * True only for one or more ASCII digits, so "" and "12a" both return false.
 */
fun checkTanFormat(tan: String): Boolean {
    val format = Regex("[0-9]+")
    return tan.matches(format) && tan.isNotEmpty()
}

/**
 * The OK button and cancelling the dialog run the same branch for errorType. Exceptions and a
 * missing push-TAN device finish with RESULT_CANCELED and a CANCEL_REASON extra. A session timeout
 * only broadcasts sessionTimeOutTriggered locally. Any other type just closes the dialog.
 */
internal fun showErrorDialog(act: TanActivity, errorText: String, errorType: String) {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        AlertDialog.Builder(act, android.R.style.Theme_Material_Light_Dialog_Alert)
    } else {
        AlertDialog.Builder(act)
    }
    val dialog = builder.setTitle(act.getString(R.string.error_title))
        .setMessage(errorText)
        .setPositiveButton(
            android.R.string.ok
        ) { _, _ ->
            if (errorType == DkbTanManager.CLIENT_EXCEPTION || errorType == DkbTanManager.EXCEPTION) {
                act.intent.putExtra("CANCEL_REASON", CancelReason.EXCEPTION)
                act.setResult(Activity.RESULT_CANCELED, act.intent)
                act.finish()
            } else if (errorType == DkbTanManager.SESSION_TIMEOUT_EXCEPTION) {
                val intent = Intent("sessionTimeOutTriggered")
                LocalBroadcastManager.getInstance(act.applicationContext).sendBroadcast(intent)
            } else if (errorType == DkbTanManager.NO_ACTIVE_PUSH_TAN_DEVICE) {
                act.intent.putExtra(
                    "CANCEL_REASON", CancelReason.NO_ACTIVE_PUSH_TAN_DEVICE
                )
                act.setResult(Activity.RESULT_CANCELED, act.intent)
                act.finish()
            }
        }
        .setIcon(R.drawable.ic_dialog_alert_holo_light).create()
    // A back press or an outside touch lands here, so this repeats the OK handling.
    dialog.setOnCancelListener { _ ->
        if (errorType == DkbTanManager.CLIENT_EXCEPTION || errorType == DkbTanManager.EXCEPTION) {
            act.intent.putExtra("CANCEL_REASON", CancelReason.EXCEPTION)
            act.setResult(Activity.RESULT_CANCELED, act.intent)
            act.finish()
        } else if (errorType == DkbTanManager.SESSION_TIMEOUT_EXCEPTION) {
            val intent = Intent("sessionTimeOutTriggered")
            LocalBroadcastManager.getInstance(act.applicationContext).sendBroadcast(intent)
        } else if (errorType == DkbTanManager.NO_ACTIVE_PUSH_TAN_DEVICE) {
            act.intent.putExtra("CANCEL_REASON", CancelReason.NO_ACTIVE_PUSH_TAN_DEVICE)
            act.setResult(Activity.RESULT_CANCELED, act.intent)
            act.finish()
        }
    }
    // The button exists only once the dialog is shown, so it is coloured in this listener.
    dialog.setOnShowListener { _ ->
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.setTextColor(act.resources.getColor(R.color.colorPrimary))
    }
    dialog.show()
}

/**
 * Adds a newline after every message, the last one included, so ["a","b"] gives "a\nb\n" and an
 * empty array gives "".
 */
internal fun getErrorText(errors: Array<String>): String {
    var text = ""
    errors.forEach {

        text += it + "\n"
    }

    return text
}

/**
 * Builds the dialog but does not show it, so the caller shows and dismisses it. The transparent
 * window leaves only the inflated layout visible.
 */
internal fun getProgressDialog(tanActivity: TanActivity): AlertDialog {
    val inflater = tanActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val builder = AlertDialog.Builder(tanActivity)
    builder.setView(inflater.inflate(R.layout.progress_dialog_layout, null))
    builder.setCancelable(false)
    val dialog = builder.create()
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    return dialog
}

/**
 * Returns the CHLGUC block from PNG_START onward, trimmed, or "" if either marker or PNG_START is
 * missing.
 */
fun extractQrCodeBase64Str(text: String): String {
    val qrBase64Str = getStringBetweenTwoChars(text, "CHLGUC", "CHLGTEXT")
    return if (qrBase64Str.isNotEmpty()) {
        val pngIndex = qrBase64Str.indexOf(PNG_START)
        if (pngIndex != -1) qrBase64Str.substring(pngIndex).trim() else ""
    } else {
        ""
    }
}

/**
 * For example, "…CHLGTEXT0123Pay now|TANMEDIUM1:x" becomes "0123Pay now" after the two cuts, then
 * "Pay now" once the digits are skipped.
 */
fun extractHbciText(text: String): String {
    var hbciText = StringUtils.substringAfter(text, "CHLGTEXT")
    if (StringUtils.contains(hbciText, CHALLENGE_SEPARATOR_TANMEDUIM1)) {
        hbciText = StringUtils.substringBefore(hbciText, CHALLENGE_SEPARATOR_TANMEDUIM1)
    }

    // skip the leading digits
    var pos = 0
    while (pos < hbciText.length && CharUtils.isAsciiNumeric(hbciText[pos])) {
        pos++
    }

    return StringUtils.substring(hbciText, pos)
}

/**
 * Returns "" when the separator is absent.
 */
fun extractTanMedium1(text: String): String {
    return StringUtils.substringAfter(text, CHALLENGE_SEPARATOR_TANMEDUIM1)
}

/**
 * The end marker is searched only after the start marker, so "aCHLGUCxyzCHLGTEXT" gives "xyz". A
 * missing marker or any exception gives "".
 */
fun getStringBetweenTwoChars(input: String, startChar: String, endChar: String): String {
    try {
        val start = input.indexOf(startChar)
        if (start != -1) {
            val end = input.indexOf(endChar, start + startChar.length)
            if (end != -1) {
                return input.substring(start + startChar.length, end)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return ""
}
