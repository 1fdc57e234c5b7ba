/*
 * Shows a card's details and lets the user confirm adding it to a wallet after a TAN check, then
 * reports the outcome. onCreate reads the launching intent's extras into views and fields, and the
 * confirm button starts TanActivity for a result, or broadcasts a network error when offline. A
 * successful TAN result shows a blocking spinner and sends a local "startPushProvisioning"
 * broadcast carrying the stored card fields. The outcome comes back only as local broadcasts,
 * handled by nested receivers that hold a back-reference to this activity. Those references are
 * set in onCreate before registerReceivers, and onDestroy unregisters the receivers. The dialog
 * fields keep a second error or wallet dialog from stacking on one already showing.
 */
package com.selrinix.mapdkbgooglepay.pushProvisioning

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selrinix.dkbtan.TanActivity
import com.selrinix.dkbtan.objects.TransactionMethod
import com.selrinix.map.networkmanager.NetworkManager
import com.selrinix.mapdkbgooglepay.GooglePayManager
import com.selrinix.mapdkbgooglepay.GooglePayManager.Companion.BROADCAST_ERROR_GOOGLE_PAY
import com.selrinix.mapdkbgooglepay.GooglePayManager.Companion.BROADCAST_PUSH_PROVISIONING_FAILED
import com.selrinix.mapdkbgooglepay.GooglePayManager.Companion.BROADCAST_PUSH_PROVISIONING_SUCCEEDED
import com.selrinix.mapdkbgooglepay.GooglePayManager.Companion.CLIENT_EXCEPTION
import com.selrinix.mapdkbgooglepay.GooglePayManager.Companion.EXCEPTION
import com.selrinix.mapdkbgooglepay.GooglePayManager.Companion.NETWORK_ERROR
import com.selrinix.mapdkbgooglepay.GooglePayManager.Companion.RESPONSE_ERROR
import com.selrinix.mapdkbgooglepay.GooglePayManager.Companion.SERVER_EXCEPTION
import com.selrinix.mapdkbgooglepay.GooglePayManager.Companion.SOCKET_TIMEOUT_EXCEPTION
import com.selrinix.mapdkbgooglepay.GooglePayManager.Companion.TECHNICAL_ERROR
import com.selrinix.mapdkbgooglepay.GooglePayManager.Companion.Unknown_ERROR
import com.selrinix.mapdkbgooglepay.GooglePaySuccessActivity
import com.selrinix.mapdkbgooglepay.R

class PushProvisioningConfirmationActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate from the application context; onActivityResult sends the start
     * broadcast through it, so it is set before any TAN result can arrive.
     */
    internal lateinit var localBroadcastManager: LocalBroadcastManager
    /**
     * Current error dialog; showErrorDialog checks whether it is still showing so a second error
     * does not open on top of it.
     */
    var dialog: AlertDialog? = null
    /**
     * Stays unset until the first wallet-update broadcast, so showWalletUpdated checks
     * isInitialized before reading it.
     */
    lateinit var dialogWalletUpdated: AlertDialog
    /**
     * Created on a successful TAN result; hideLoadingSpinner and onDestroy dismiss it, and both
     * tolerate it still being null.
     */
    var progressDialog: AlertDialog? = null
    /**
     * Each receiver is created with the activity and gets its back-reference in onCreate; its
     * lateinit field throws if onReceive runs before that.
     */
    val errorReceiver = ErrorReceiver()
    val pushProvisioningSucceededReceiver = PushProvisioningSucceededReceiver()
    val pushProvisioningFailedReceiver = PushProvisioningFailedReceiver()
    val walletListenerReceiver = WalletListenerReceiver()
    val TAG = "PushProvConfirmAct"

    // Create a new intent to broadcast error
    private val errorIntent = Intent(BROADCAST_ERROR_GOOGLE_PAY)

    /**
     * Card fields read from the launching intent and forwarded unchanged in the
     * "startPushProvisioning" broadcast.
     */
    var ephemeralCardId = ""
    var displayCardName = ""
    var lastFourDigits = ""

    /**
     * Any local "finishActivity" broadcast closes this screen, whatever else is in progress.
     */
    val finishActivityReceiver = FinishActivityReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back-references are set before registerReceivers runs at the end of onCreate, so no
        // receiver can fire with its lateinit field unset.
        finishActivityReceiver.act = this
        walletListenerReceiver.pushProvisioningConfirmationActivity = this
        localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)

        setContentView(R.layout.activity_push_provisioning_confirmation)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        // Not null here because setSupportActionBar was just called with the toolbar.
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        val toolbarTitle = getString(R.string.push_provisioning_toolbar_title)
        val cardNumberString = intent.getStringExtra("cardNumber")
        setToolbarTitleAndSubtitle(toolbarTitle, cardNumberString)

        val host = intent.getStringExtra("host")
        // The launching intent must carry this map; a missing extra makes the cast throw. It is
        // only passed through to TanActivity.
        val sessionAndServerID = intent.getSerializableExtra("sessionAndServerID") as HashMap<String, String>
        val cardNumber = intent.getStringExtra("cardNumber")
        // A card without ephemeral id or with a short masked number sends no such extra: empty then.
        ephemeralCardId = intent.getStringExtra("ephemeralCardId") ?: ""
        displayCardName = intent.getStringExtra("displayCardName") ?: ""
        lastFourDigits = intent.getStringExtra("lastFourDigits") ?: ""

        val cardNumberTextView = findViewById<TextView>(R.id.card_number_push_prov)
        cardNumberTextView.text = cardNumber

        val cardValidTillDateTextView = findViewById<TextView>(R.id.card_valid_till_date_push_prov)
        cardValidTillDateTextView.text = intent.getStringExtra("cardValidTillDate")

        val cardholderName = findViewById<TextView>(R.id.cardholder_name_push_prov)
        cardholderName.text = intent.getStringExtra("cardholderName")

        val buttonConfirmWithTan = findViewById<Button>(R.id.button_confirm_with_tan_push_prov)
        // Connectivity is checked on each tap. Online opens the TAN screen; offline broadcasts an
        // error that this activity's own ErrorReceiver turns into the network-error dialog.
        buttonConfirmWithTan.setOnClickListener {
            val networkManager = NetworkManager(this)
            if (networkManager.isInternetAvailable) {
                val i = Intent(this, TanActivity::class.java)
                i.putExtra("titleText", "Google Pay aktivieren")
                i.putExtra("subtitleText", cardNumber)
                i.putExtra("host", host)
                i.putExtra("sessionAndServerID", sessionAndServerID)
                i.putExtra("transactionMethod", TransactionMethod.GOOGLE_PAY.value)

                // The TAN outcome returns to onActivityResult under REQUEST_TAN_AUTH (9).
                startActivityForResult(i, REQUEST_TAN_AUTH)
            } else {
                handleNetworkError(errorIntent)
            }
        }

        errorReceiver.pushProvisioningConfirmationActivity = this
        pushProvisioningSucceededReceiver.pushProvisioningConfirmationActivity = this
        pushProvisioningFailedReceiver.pushProvisioningConfirmationActivity = this

        // Receivers stay registered from here until onDestroy, so broadcasts are handled even
        // while the activity is paused behind the TAN screen.
        registerReceivers()
    }

    /**
     * Only REQUEST_TAN_AUTH is handled here. RESULT_OK starts provisioning, RESULT_CANCELED does
     * nothing, and any other code shows a short error toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_TAN_AUTH) {
            if (resultCode == RESULT_OK) {

                // The spinner cannot be cancelled. It stays until the succeeded or failed receiver
                // calls hideLoadingSpinner, or until onDestroy.
                progressDialog = getProgressDialog(this)
                progressDialog!!.show()

                // This screen learns the outcome only through the actions registered in
                // registerReceivers.
                val startCardControl = Intent("startPushProvisioning")
                startCardControl.putExtra("displayCardName",displayCardName)
                startCardControl.putExtra("lastFourDigits",lastFourDigits)
                startCardControl.putExtra("ephemeralCardId", ephemeralCardId)
                localBroadcastManager.sendBroadcast(startCardControl)
            } else if (resultCode == RESULT_CANCELED) {
                // The user backed out of the TAN step; no message is shown and the screen stays
                // open for another try.
                return
            } else {
                Toast.makeText(applicationContext, "Es ist ein Fehler aufgetreten.", Toast.LENGTH_SHORT).show()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Builds a new dialog on every call and also stores it in progressDialog, so the assignment in
     * onActivityResult holds the same object. The transparent window background leaves only the
     * inflated layout visible.
     */
    fun getProgressDialog(activity: PushProvisioningConfirmationActivity): AlertDialog {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val builder = AlertDialog.Builder(activity as Context)
        builder.setView(inflater.inflate(R.layout.progress_dialog_google_pay_layout, null))
        builder.setCancelable(false)
        progressDialog = builder.create()
        progressDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return progressDialog!!
    }

    /**
     * Registers five actions through LocalBroadcastManager, so only broadcasts sent inside this
     * app process reach the receivers.
     */
    fun registerReceivers() {

        LocalBroadcastManager.getInstance(this).registerReceiver(
            pushProvisioningSucceededReceiver,
            IntentFilter(BROADCAST_PUSH_PROVISIONING_SUCCEEDED)
        )

        LocalBroadcastManager.getInstance(this).registerReceiver(
            pushProvisioningFailedReceiver,
            IntentFilter(BROADCAST_PUSH_PROVISIONING_FAILED)
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
            errorReceiver,
            IntentFilter(BROADCAST_ERROR_GOOGLE_PAY)
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
            finishActivityReceiver,
            IntentFilter("finishActivity")
        )

        LocalBroadcastManager.getInstance(this).registerReceiver(
            walletListenerReceiver,
            IntentFilter("walletListener")
        )
    }

    /**
     * Must mirror registerReceivers; a receiver left registered would keep receiving broadcasts
     * for a destroyed activity.
     */
    fun unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushProvisioningSucceededReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushProvisioningFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishActivityReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(walletListenerReceiver);
    }

    /**
     * If an error dialog is already showing, the new error is dropped and the first one stays. For
     * CLIENT_EXCEPTION or EXCEPTION, both the OK button and cancelling close the screen; any other
     * type leaves the user here to retry.
     */
    fun showErrorDialog(errorText: String, errorType: String) {

        val builder: AlertDialog.Builder

        // Uses the Material light alert theme on API 21 and above, and the default dialog theme
        // below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
        } else {
            builder = AlertDialog.Builder(this)
        }
        if (dialog != null) {
            if (dialog!!.isShowing) return
        }

        dialog = builder.setTitle(getString(R.string.error_title))
            .setMessage(errorText)
            .setPositiveButton(android.R.string.ok) { _, _ ->

                if(errorType == GooglePayManager.CLIENT_EXCEPTION || errorType == GooglePayManager.EXCEPTION ){
                    this.finish()
                }
            }
            .setIcon(R.drawable.ic_dialog_alert_holo_light)
            .create()

        dialog!!.setOnCancelListener {
            if(errorType == GooglePayManager.CLIENT_EXCEPTION || errorType == GooglePayManager.EXCEPTION ){
                this.finish()
            }
        }

        // Colours the OK button in the show listener because getButton returns the button only
        // once the dialog is shown.
        dialog!!.setOnShowListener{
            dialog!!.getButton (AlertDialog.BUTTON_POSITIVE)
                .setTextColor(
                resources.getColor(R.color.colorPrimary))
        }
        dialog!!.show()
    }
    /**
     * Appends a newline after every entry, so ["a", "b"] gives "a\nb\n" and an empty array gives
     * "".
     */
    fun getErrorText (errors: Array<String>):String{
        var errorString = ""
        for (msg in errors){
            errorString += msg+"\n"
        }
        return errorString
    }

    /**
     * Does nothing if the spinner was never created or is already dismissed.
     */
    fun hideLoadingSpinner() {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) progressDialog!!.dismiss()
        }
    }
    /**
     * Maps the broadcast's "type" extra to a message and passes the raw type on, so
     * showErrorDialog decides whether the screen closes. TECHNICAL_ERROR and EXCEPTION share one
     * text, but only EXCEPTION finishes the activity.
     */
    class ErrorReceiver : BroadcastReceiver() {

        lateinit var pushProvisioningConfirmationActivity: PushProvisioningConfirmationActivity
        private val TAG = "ErrorReceiver"

        override fun onReceive(context: Context, intent: Intent) {

            // A broadcast without a type shows the common error as Unknown_ERROR, which leaves the
            // screen open.
            val errorType = intent.getStringExtra("type") ?: run {
                pushProvisioningConfirmationActivity.showErrorDialog(pushProvisioningConfirmationActivity.getString(R.string.common_error), Unknown_ERROR)
                return
            }
            val msg = if (errorType == RESPONSE_ERROR) {
                pushProvisioningConfirmationActivity.getString(R.string.response_error)
            } else if (errorType == CLIENT_EXCEPTION) {
                pushProvisioningConfirmationActivity.getString(R.string.client_exception)
            } else if (errorType == SERVER_EXCEPTION) {
                pushProvisioningConfirmationActivity.getString(R.string.server_exception)
            } else if (errorType == SOCKET_TIMEOUT_EXCEPTION) {
                pushProvisioningConfirmationActivity.getString(R.string.socket_timeout_exception)
            } else if (errorType == EXCEPTION) {
                pushProvisioningConfirmationActivity.getString(R.string.exception)
            } else if (errorType == TECHNICAL_ERROR) {
                pushProvisioningConfirmationActivity.getString(R.string.exception)
            } else if (errorType == NETWORK_ERROR) {
                pushProvisioningConfirmationActivity.getString(R.string.network_error)
            } else {
                pushProvisioningConfirmationActivity.getString(R.string.common_error)

            }
            pushProvisioningConfirmationActivity.showErrorDialog(msg, errorType)
        }
    }

    /**
     * Hides the spinner, opens the success screen, then finishes so Back from the success screen
     * does not return here.
     */
    class PushProvisioningSucceededReceiver : BroadcastReceiver() {
        lateinit var pushProvisioningConfirmationActivity: PushProvisioningConfirmationActivity
        override fun onReceive(context: Context, intent: Intent) {

            pushProvisioningConfirmationActivity.hideLoadingSpinner()
            val startPushProvisioningSuccessActivity = Intent(pushProvisioningConfirmationActivity, GooglePaySuccessActivity::class.java)
            pushProvisioningConfirmationActivity.startActivity(startPushProvisioningSuccessActivity)
            pushProvisioningConfirmationActivity.finish()
        }
    }

    /**
     * Uses a fixed message with CLIENT_EXCEPTION, so dismissing the dialog closes this screen.
     */
    class PushProvisioningFailedReceiver : BroadcastReceiver() {
        lateinit var pushProvisioningConfirmationActivity: PushProvisioningConfirmationActivity
        override fun onReceive(context: Context, intent: Intent) {
            pushProvisioningConfirmationActivity.hideLoadingSpinner()
            pushProvisioningConfirmationActivity.showErrorDialog("Fehler beim Hinzufügen der Karte",CLIENT_EXCEPTION)
        }
    }

    /**
     * The toolbar's Up arrow closes the screen like Back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return if (id == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Reuses the shared errorIntent, so each call overwrites its "type" extra. The broadcast
     * reaches this activity's ErrorReceiver, which shows the network-error text and leaves the
     * screen open.
     */
    private fun handleNetworkError(errorIntent: Intent) {
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        Log.d(TAG, "NetworkError: device is not online")
        errorIntent.putExtra("type",NETWORK_ERROR)

        localBroadcastManager.sendBroadcast(errorIntent)

    }
    class FinishActivityReceiver : BroadcastReceiver() {
        lateinit var act: PushProvisioningConfirmationActivity
        override fun onReceive(context: Context, intent: Intent) {
            act.finish()
        }
    }
    /**
     * Unregistering stops receivers that hold this activity from acting on it after destruction;
     * any open dialog is dismissed so its window does not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceivers()
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
    }
    /**
     * Looks the toolbar up again, sets both texts, and re-installs it as the action bar so they
     * appear.
     */
    fun setToolbarTitleAndSubtitle(toolbarTitle: String, cardNumberString: String) {
        val toolbar =  findViewById(R.id.toolbar) as Toolbar
        toolbar.title = toolbarTitle
        toolbar.subtitle = cardNumberString
        setSupportActionBar(toolbar)
    }

    /**
     * A local "walletListener" broadcast opens the wallet-update dialog on the attached activity.
     */
    class WalletListenerReceiver : BroadcastReceiver() {
        lateinit var pushProvisioningConfirmationActivity: PushProvisioningConfirmationActivity
        override fun onReceive(context: Context, intent: Intent) {
            pushProvisioningConfirmationActivity.showWalletUpdated(pushProvisioningConfirmationActivity)
        }
    }
    /**
     * Locks portrait and clears FLAG_SECURE while in the foreground; onPause sets it again, which
     * keeps the window's content out of the recent-apps preview.
     */
    override fun onResume() {
        super.onResume()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
    override fun onPause() {
        super.onPause()
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }
    /**
     * Only one update dialog shows at a time. Both the button and cancelling send
     * "startCardControl" and finish act, the activity passed in by WalletListenerReceiver.
     */
    fun showWalletUpdated(act: Activity) {
        val builder: AlertDialog.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = AlertDialog.Builder(act, android.R.style.Theme_Material_Light_Dialog_Alert)
        } else {
            builder = AlertDialog.Builder(act)
        }

        // Reading an unset lateinit throws, so the showing-check runs only after the first dialog
        // was created.
        if (this::dialogWalletUpdated.isInitialized){
            if (dialogWalletUpdated.isShowing) return
        }


        dialogWalletUpdated = builder.setTitle("Ihre Daten in Google Pay haben sich aktualisiert")
            .setMessage("Card Control wird mit aktualisierten Daten gestartet.")
            .setPositiveButton("aktualisieren") { _, _ ->
                val startCardControl = Intent("startCardControl")
                LocalBroadcastManager.getInstance(act).sendBroadcast(startCardControl)
                act.finish()
            }
            .setIcon(R.drawable.ic_dialog_alert_holo_light)
            .create()

        dialogWalletUpdated.setOnCancelListener {
            val startCardControl = Intent("startCardControl")
            LocalBroadcastManager.getInstance(act).sendBroadcast(startCardControl)
            act.finish()
        }

        dialogWalletUpdated.setOnShowListener {
            dialogWalletUpdated
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(act.resources.getColor(R.color.colorPrimary))
        }

        dialogWalletUpdated.show()
    }

    /**
     * Request code 9 for the TAN screen; the private setter means only this class can change it.
     */
    companion object {
        var REQUEST_TAN_AUTH = 9
            private set
    }
}
