/*
 * Updates the elements around the card pager for the selected card and shows error dialogs for the
 * splash activity. handleViewElements shows or collapses the tab dots and selection hint depending
 * on the card count. It then rebinds the add button to the card at the given position. Tapping the
 * button checks connectivity and either shows a network error or starts the TAN activity for a
 * result, passing host and session data. showErrorDialog finishes the activity for client and
 * general exceptions and also broadcasts "sessionTimeOutTriggered" locally for session timeouts.
 * Types matching none of these constants only dismiss the dialog.
 */
package com.selrinix.dkbsplashscreen

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selrinix.dkbtan.DkbTanManager
import com.selrinix.dkbtan.TanActivity
import com.selrinix.dkbtan.objects.TransactionMethod
import com.selrinix.map.networkmanager.NetworkManager
import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model.TokenCard
import com.google.android.material.tabs.TabLayout

import java.io.Serializable

fun handleViewElements(act: SplashScreenActivity, cards: Array<TokenCard>, position: Int) {
    val tabLayout: TabLayout = act.findViewById(R.id.tab_layout)
    val descriptionSelection: TextView = act.findViewById(R.id.description_selection)
    val description: TextView = act.findViewById(R.id.description)

    description.visibility = View.VISIBLE

    // The tab dots and the selection hint appear only when there is more than one card to choose
    // from.
    if (cards.size > 1) {
        tabLayout.visibility = View.VISIBLE
        descriptionSelection.visibility = View.VISIBLE
    } else {
        // INVISIBLE still reserves layout space, so with a single card the tabs and hint are
        // shrunk to 1 px height to close the gap.
        tabLayout.visibility = View.INVISIBLE
        tabLayout.setSelectedTabIndicatorHeight(0)
        var layoutParamsViewPager: RelativeLayout.LayoutParams? = null
        layoutParamsViewPager = tabLayout.getLayoutParams() as RelativeLayout.LayoutParams
        layoutParamsViewPager.height = 1
        tabLayout.setLayoutParams(layoutParamsViewPager)


        descriptionSelection.visibility = View.INVISIBLE
        descriptionSelection.height = 1
    }

    // The position must lie within cards. The listener below captures this card, and setting it
    // replaces any listener bound by an earlier call.
    val selectedCard = cards[position]
    descriptionSelection.setText(R.string.dkb_card_description_selection)
    description.setText(R.string.dkb_card_description)

    val addButton: RelativeLayout = act.findViewById(R.id.google_pay_btn)
    addButton.visibility = View.VISIBLE
    addButton.setOnClickListener(View.OnClickListener {
        // Selection and scrolling are locked while the add flow runs, and only the offline branch
        // unlocks them here.
        act.disableSelectedCardAndScrolling()

        if (!NetworkManager(act).isInternetAvailable()) {
            act.enableSelectedCardAndScrolling()
            showErrorDialog(
                act,
                act.getString(R.string.network_error),
                DkbSplashScreenManager.NETWORK_ERROR
            )
            return@OnClickListener
        }

        val intent = Intent(act, TanActivity::class.java)
        intent.putExtra("titleText", "Google Pay aktivieren")
        intent.putExtra("subtitleText", selectedCard.maskedCardNumber)
        intent.putExtra("host", act.host)
        intent.putExtra("sessionAndServerID", act.sessionAndServerID as Serializable)
        intent.putExtra("transactionMethod", TransactionMethod.GOOGLE_PAY.value)
        // The TAN result returns to the activity under REQUEST_TAN_AUTH.
        act.startActivityForResult(intent, act.REQUEST_TAN_AUTH)

    })
}

fun showErrorDialog(act: SplashScreenActivity, errorText: String, errorType: String) {
    val dialog: AlertDialog
    val builder: AlertDialog.Builder
    // The material alert theme needs API 21 or newer; older devices get the default dialog theme.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        builder = AlertDialog.Builder(
            act,
            android.R.style.Theme_Material_Light_Dialog_Alert
        )
    } else {
        builder = AlertDialog.Builder(act)
    }
    dialog = builder.setTitle(act.getString(com.selrinix.dkbtan.R.string.error_title))
        .setMessage(errorText)
        .setPositiveButton(
            android.R.string.ok
        ) { dialog, which ->
            if (errorType == DkbTanManager.CLIENT_EXCEPTION || errorType == DkbTanManager.EXCEPTION) {
                act.finish()
            }
            if (errorType == DkbTanManager.SESSION_TIMEOUT_EXCEPTION) {
                val intent = Intent("sessionTimeOutTriggered")
                LocalBroadcastManager.getInstance(act.applicationContext).sendBroadcast(intent)
                act.finish()
            }
        }
        .setIcon(
            com.selrinix.dkbtan.R.drawable.ic_dialog_alert_holo_light
        )
        .create()

    // Cancelling with back or an outside tap applies the same finish and broadcast rules as the OK
    // button.
    dialog.setOnCancelListener { dialog ->
        if (errorType == DkbTanManager.CLIENT_EXCEPTION || errorType == DkbTanManager.EXCEPTION) {
            act.finish()
        } else if (errorType == DkbTanManager.SESSION_TIMEOUT_EXCEPTION) {
            val intent = Intent("sessionTimeOutTriggered")
            LocalBroadcastManager.getInstance(act.applicationContext).sendBroadcast(intent)
            act.finish()
        }
    }
    // The positive button exists only once the dialog is shown, so its text colour is set here.
    dialog.setOnShowListener {
        val pbutton: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        pbutton.setTextColor(
            act.getResources()
                .getColor(com.selrinix.dkbtan.R.color.colorPrimary)
        )
    }
    dialog.show()
}
