/*
 * Shows a confirmation screen for adding a card to Google Pay. It runs a TAN authorization first,
 * then asks for token activation over a local broadcast, and it reacts to the outcome through five
 * local broadcast receivers. onCreate reads the host, the session map and the last four card
 * digits from the launching intent, shows the masked number and wires the confirm button to
 * TanActivity. On a successful TAN result, it shows a non-cancelable spinner and sends
 * "activateToken". A registered receiver then hides the spinner and either opens
 * GooglePaySuccessActivity or shows an error dialog. Each nested receiver gets its back-reference
 * to this activity in onCreate before registration, and onDestroy unregisters them all.
 */
package com.selrinix.mapdkbgooglepay.appVerification

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selrinix.dkbtan.TanActivity
import com.selrinix.dkbtan.objects.TransactionMethod
import com.selrinix.map.networkmanager.NetworkManager
import com.selrinix.mapdkbgooglepay.GooglePayManager
import com.selrinix.mapdkbgooglepay.GooglePaySuccessActivity
import com.selrinix.mapdkbgooglepay.R
import java.util.HashMap

/**
 * The launching intent must carry "host", "sessionAndServerID" and "panLast4", because onCreate
 * dereferences them with !! or a non-null cast and throws otherwise.
 */
class GooglePayConfirmationActivity : AppCompatActivity() {
    lateinit var localBroadcastManager: LocalBroadcastManager
    var pogressDialog: AlertDialog? = null
    lateinit var dialogWalletUpdated: AlertDialog
    /**
     * The receivers are nested rather than inner classes, so each holds this activity in a
     * lateinit field assigned in onCreate; a broadcast delivered before that assignment would
     * throw on the uninitialized property.
     */
    val errorReceiver = ErrorReceiver()
    val tokenActivationSucceededReceiver = TokenActivationSucceededReceiver()
    val tokenActivationFailedReceiver = TokenActivationFailedReceiver()
    val TAG = "GooglePayConfirmAct"
    /**
     * One intent instance is reused for every network error; handleNetworkError overwrites its
     * "type" extra each time before sending it.
     */
    private val errorIntent = Intent(GooglePayManager.BROADCAST_ERROR_GOOGLE_PAY)
    val finishActivityReceiver = FinishActivityReceiver()
    val walletListenerReceiver = WalletListenerReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finishActivityReceiver.act = this

        localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)

        this.setContentView(R.layout.activity_google_pay_confirmation)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The later call to setDisplayHomeAsUpEnabled(false) overrides this one, so no up arrow is
        // shown; the screen is closed through the toolbar close item, the cancel text or back.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.setHomeButtonEnabled(false)

        //Get all variables from the previous Activity
        val host: String = intent.getStringExtra("host")!!
        val sessionAndServerID: HashMap<String, String> =
            intent.getSerializableExtra("sessionAndServerID") as HashMap<String, String>
        val panLast4: String = intent.getStringExtra("panLast4")!!

        // For panLast4 "1234" the headline reads "**** 1234"; an empty string gives "**** ****".
        val fourEnd = if (panLast4.length != 0) "**** $panLast4" else "**** ****"
        val headlineText = findViewById<TextView>(R.id.card_number)
        headlineText.text = fourEnd

        val cancleText = findViewById<TextView>(R.id.text_cancle)
        cancleText.setOnClickListener { this.finish() }
           val confirmationBtn = findViewById<Button>(R.id.button_confirm_with_tan)
        confirmationBtn.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // When offline, the error broadcast goes to this activity's own errorReceiver,
                // which shows the network_error text; that dialog does not finish the screen, so
                // the user can retry.
                if (!(NetworkManager(this@GooglePayConfirmationActivity).isInternetAvailable())) {
                    handleNetworkError(errorIntent)
                } else {
                    val intent = Intent(this@GooglePayConfirmationActivity, TanActivity::class.java)
                    intent.putExtra("titleText", "Google Pay aktivieren")
                    // The TAN screen's subtitle reuses the masked card number already displayed in
                    // the headline.
                    val headlineText = findViewById<TextView>(R.id.card_number)
                    intent.putExtra("subtitleText", headlineText.text.toString())
                    intent.putExtra("host", host)
                    intent.putExtra("sessionAndServerID", sessionAndServerID)
                    intent.putExtra("transactionMethod", TransactionMethod.GOOGLE_PAY.value)
                    // The TAN outcome comes back through onActivityResult under REQUEST_TAN_AUTH.
                    startActivityForResult(
                        intent,
                        REQUEST_TAN_AUTH
                    )
                }
            }
        })
        errorReceiver.googlePayConfirmationActivity = this
        tokenActivationSucceededReceiver.googlePayConfirmationActivity = this
        tokenActivationFailedReceiver.googlePayConfirmationActivity = this
        walletListenerReceiver.googlePayConfirmationActivity = this
        // Registration comes last so that every receiver already has its activity reference when a
        // broadcast can arrive.
        registerReceivers()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        menu?.findItem(R.id.closemenubtn)?.setVisible(true)
        // The !! requires the inflated menu to contain closemenubtn with an icon.
        val crossToolbar =  menu?.findItem(R.id.closemenubtn)!!.icon
        // The icon is wrapped before tinting and the wrapped drawable is set back on the item, so
        // the menu shows the tinted copy.
        val wrapCrossToolbar = DrawableCompat.wrap(crossToolbar)
        DrawableCompat.setTint(wrapCrossToolbar, ContextCompat.getColor(this, R.color.headlineTextColor))
        menu?.findItem(R.id.closemenubtn)?.setIcon(wrapCrossToolbar)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        if (id == R.id.closemenubtn) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both handled request codes return or finish early; super is reached only for
        // REQUEST_IN_APP_AUTH_VIA_GOOGLEPAY and unknown codes.
        when (requestCode) {
            REQUEST_TAN_AUTH -> {
                when (resultCode) {
                    Activity.RESULT_CANCELED -> {
                        // A cancelled TAN leaves the user on this screen with no message, so they
                        // can confirm again.
                        return
                    }
                    RESULT_OK -> {
                        // Success case
                        pogressDialog = getProgressDialog(this)
                        pogressDialog!!.show()
                        // The activation request is sent on the app's local bus; its outcome
                        // returns here as a token-activation succeeded, token-activation failed or
                        // error broadcast.
                        val intent = Intent("activateToken")
                        localBroadcastManager.sendBroadcast(intent)
                    }
                    else -> {
                        Toast.makeText(applicationContext, "Es ist ein Fehler aufgetreten.", Toast.LENGTH_SHORT).show()
                    }
                }
                return
            }
            // Relays the success screen's result code to this activity's caller, adding
            // "requestCode" (11) so that caller can tell where it came from; the child's own data
            // intent is discarded.
            REQUEST_IN_APP_AUTH_VIA_GOOGLEPAY -> {
                val intent = Intent()
                intent.putExtra("requestCode", requestCode)
                setResult(resultCode, intent)
                finish()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    @SuppressLint("InflateParams")
    fun getProgressDialog(activity: GooglePayConfirmationActivity): AlertDialog {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogBuilder = AlertDialog.Builder(activity)
        val dialogView = inflater.inflate(R.layout.progress_dialog_google_pay_layout, null)

        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)

        val dialog = dialogBuilder.create()
        val window = dialog.getWindow()
        // A colour of 0 makes the window background fully transparent, so only the inflated
        // progress layout is visible.
        window!!.setBackgroundDrawable(ColorDrawable(0))
        return dialog
    }

    /**
     * The five filters here must match the actions sent elsewhere: the GooglePayManager constants
     * plus the literal "finishActivity" and "walletListener".
     */
    fun registerReceivers() {
        val localBroadcastManager = LocalBroadcastManager
            .getInstance(this@GooglePayConfirmationActivity)

        localBroadcastManager.registerReceiver(tokenActivationSucceededReceiver, IntentFilter(GooglePayManager.BROADCAST_TOKEN_ACTIVATION_SUCCEEDED))
        localBroadcastManager.registerReceiver(tokenActivationFailedReceiver, IntentFilter(GooglePayManager.BROADCAST_TOKEN_ACTIVATION_FAILED))
        localBroadcastManager.registerReceiver(errorReceiver, IntentFilter(GooglePayManager.BROADCAST_ERROR_GOOGLE_PAY))
        localBroadcastManager.registerReceiver(finishActivityReceiver, IntentFilter("finishActivity"))
        localBroadcastManager.registerReceiver(walletListenerReceiver, IntentFilter("walletListener"))
    }

    /**
     * This must unregister exactly the receivers registerReceivers added, because onDestroy relies
     * on it to drop every reference the broadcast manager holds to this activity.
     */
    fun unregisterReceivers() {
        val localBroadcastManager = LocalBroadcastManager
            .getInstance(this@GooglePayConfirmationActivity)

        localBroadcastManager.unregisterReceiver(tokenActivationSucceededReceiver)
        localBroadcastManager.unregisterReceiver(tokenActivationFailedReceiver)
        localBroadcastManager.unregisterReceiver(errorReceiver)
        localBroadcastManager.unregisterReceiver(finishActivityReceiver)
        localBroadcastManager.unregisterReceiver(walletListenerReceiver)
    }

    /**
     * Maps the broadcast's "type" extra to a user message and keeps that type for the dialog. A
     * missing type becomes common_error with Unknown_ERROR, and an unrecognized type gets
     * common_error but keeps its own string.
     */
    class ErrorReceiver : BroadcastReceiver() {
        lateinit var googlePayConfirmationActivity: GooglePayConfirmationActivity
        private val TAG = "ErrorReceiver"

        override fun onReceive(context: Context, intent: Intent) {
            val type =
                intent.getStringExtra("type")
            val message: String
            val typeString: String

            if (type != null) {
                if (type == GooglePayManager.RESPONSE_ERROR) {
                    message = googlePayConfirmationActivity.getString(R.string.response_error)
                    typeString = type
                } else if (type == GooglePayManager.CLIENT_EXCEPTION) {
                    message = googlePayConfirmationActivity.getString(R.string.client_exception)
                    typeString = type
                } else if (type == GooglePayManager.SERVER_EXCEPTION) {
                    message = googlePayConfirmationActivity.getString(R.string.server_exception)
                    typeString = type
                } else if (type == GooglePayManager.SOCKET_TIMEOUT_EXCEPTION) {
                    message =
                        googlePayConfirmationActivity.getString(R.string.socket_timeout_exception)
                    typeString = type
                } else if (type == GooglePayManager.EXCEPTION) {
                    message = googlePayConfirmationActivity.getString(R.string.exception)
                    typeString = type
                } else if (type == GooglePayManager.TECHNICAL_ERROR) {
                    message = googlePayConfirmationActivity.getString(R.string.exception)
                    typeString = type
                } else if (type == GooglePayManager.NETWORK_ERROR) {
                    message =
                        googlePayConfirmationActivity.getString(R.string.network_error)
                    typeString = type
                } else {
                    message =
                        googlePayConfirmationActivity.getString(R.string.common_error)
                    typeString = type
                }
            } else {
                message =
                    googlePayConfirmationActivity.getString(R.string.common_error)
                typeString =
                     GooglePayManager.Unknown_ERROR
            }
            // The spinner is hidden first so the error dialog is not shown beneath a blocking
            // progress dialog.
            googlePayConfirmationActivity.hideLoadingSpinner()
            googlePayConfirmationActivity.showErrorDialog(
                googlePayConfirmationActivity,
                message,
                typeString
            )
        }
    }

    /**
     * Activation succeeded: after the spinner is hidden, the success screen is opened for a
     * result, which onActivityResult forwards to the caller before finishing.
     */
    class TokenActivationSucceededReceiver : BroadcastReceiver() {
        lateinit var googlePayConfirmationActivity: GooglePayConfirmationActivity

        override fun onReceive(context: Context, intent: Intent) {
            googlePayConfirmationActivity.hideLoadingSpinner()
            googlePayConfirmationActivity.startActivityForResult(
                Intent(googlePayConfirmationActivity, GooglePaySuccessActivity::class.java),
                REQUEST_IN_APP_AUTH_VIA_GOOGLEPAY
            )
        }
    }

    /**
     * Activation failed: shows a fixed message typed as CLIENT_EXCEPTION, so dismissing the dialog
     * in any way also closes this screen.
     */
    class TokenActivationFailedReceiver : BroadcastReceiver() {
        lateinit var googlePayConfirmationActivity: GooglePayConfirmationActivity
        override fun onReceive(context: Context, intent: Intent) {
            val errorMessage = "Fehler beim Hinzufügen der Karte"

            googlePayConfirmationActivity.hideLoadingSpinner()
            googlePayConfirmationActivity.showErrorDialog(
                googlePayConfirmationActivity,
                errorMessage,
                GooglePayManager.CLIENT_EXCEPTION
            )
        }
    }

    /**
     * Any "finishActivity" broadcast closes this screen without setting a result.
     */
    class FinishActivityReceiver : BroadcastReceiver() {
        lateinit var act: GooglePayConfirmationActivity

        override fun onReceive(context: Context, intent: Intent) {
            act.finish()
        }
    }

    class WalletListenerReceiver : BroadcastReceiver() {
        lateinit var googlePayConfirmationActivity: GooglePayConfirmationActivity

        /**
         * Repeated "walletListener" broadcasts do not stack dialogs, because showWalletUpdated
         * returns early while one is already showing.
         */
        override fun onReceive(context: Context, intent: Intent) {
            googlePayConfirmationActivity.showWalletUpdated(googlePayConfirmationActivity)
        }
    }

    /**
     * Both the OK button and cancelling finish the activity only for CLIENT_EXCEPTION or
     * EXCEPTION; every other type leaves the user on the confirmation screen.
     */
    fun showErrorDialog(act: GooglePayConfirmationActivity, errorText: String, errorType: String) {

        // On API 21 and above, the dialog uses the platform Material light alert theme; older
        // versions fall back to the default dialog theme.
        val builder: AlertDialog.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlertDialog.Builder(
                act,
                android.R.style.Theme_Material_Light_Dialog_Alert
            )
        } else {
            AlertDialog.Builder(act)
        }
        val dialog: AlertDialog
        dialog = builder
            .setTitle(act.getString(R.string.error_title))
            .setMessage(errorText)
            .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    if (errorType == GooglePayManager.CLIENT_EXCEPTION || errorType == GooglePayManager.EXCEPTION) {
                        act.finish()
                    }
                }
            })
            .setIcon(R.drawable.ic_dialog_alert_holo_light).create()

        dialog.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface) {
                if (errorType == GooglePayManager.CLIENT_EXCEPTION || errorType == GooglePayManager.EXCEPTION) {
                    act.finish()
                }
            }
        })

        // The button colour is applied in the show listener, once the dialog's positive button is
        // available.
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(arg0: DialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(act.resources.getColor(R.color.colorPrimary))
            }
        })

        dialog.show()
    }

    /**
     * Concatenates the entries, each followed by a newline; ["A", "B"] gives "A\nB\n", and an
     * empty array gives "".
     */
    fun getErrorText(errors: Array<String>): String {
        var errorText = ""
        for (i in errors.indices) {
            errorText += "${errors[i]}\n"
        }
        return errorText
    }

    /**
     * Tells the user their Google Pay data changed; confirming or cancelling both broadcast
     * "startCardControl" and then finish the given activity.
     */
    fun showWalletUpdated(act: Activity) {
        val builder: AlertDialog.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlertDialog.Builder(
                act,
                android.R.style.Theme_Material_Light_Dialog_Alert
            )
        } else {
            AlertDialog.Builder(act)
        }

        // The isInitialized check is needed because dialogWalletUpdated is lateinit and is unset
        // until the first wallet update.
        if (::dialogWalletUpdated.isInitialized && dialogWalletUpdated.isShowing) {
            return
        }

        dialogWalletUpdated = builder
            .setTitle("Ihre Daten in Google Pay haben sich aktualisiert")
            .setMessage("Card Control wird mit aktualisierten Daten gestartet.")
            .setPositiveButton("aktualisieren", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    LocalBroadcastManager.getInstance(act).sendBroadcast(Intent("startCardControl"))
                    act.finish()
                }
            })
            .setIcon(R.drawable.ic_dialog_alert_holo_light).create()

        dialogWalletUpdated.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface) {
                LocalBroadcastManager.getInstance(act).sendBroadcast(Intent("startCardControl"))
                act.finish()
            }
        })

        dialogWalletUpdated.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialog: DialogInterface) {
                dialogWalletUpdated.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(act.resources.getColor(R.color.colorPrimary))
            }
        })

        dialogWalletUpdated.show()
    }

    /**
     * pogressDialog stays null until a TAN succeeds, so error broadcasts that arrive before then
     * skip the dismiss.
     */
    fun hideLoadingSpinner() {
        if (pogressDialog != null && pogressDialog!!.isShowing) {
            pogressDialog?.dismiss()
        }
    }

    /**
     * Routes the offline case through the same broadcast path as server errors, so ErrorReceiver
     * alone decides the message and dialog.
     */
    private fun handleNetworkError(errorIntent: Intent) {
        val localBroadcastManager: LocalBroadcastManager =
            LocalBroadcastManager.getInstance(this)
        Log.d(TAG, "NetworkError: device is not online")
        errorIntent.putExtra("type", GooglePayManager.NETWORK_ERROR)
        localBroadcastManager.sendBroadcast(errorIntent)
    }

    /**
     * Receivers are unregistered before super.onDestroy so none can call back into a destroyed
     * activity.
     */
    override fun onDestroy() {
        unregisterReceivers()
        super.onDestroy()
    }

    /**
     * Each time the screen returns to the foreground, it is locked to portrait and FLAG_SECURE is
     * cleared, undoing what onPause set.
     */
    override fun onResume() {
        super.onResume()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onPause() {
        super.onPause()
        // hide the screen content while the activity is not in the foreground
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    /**
     * Back always reports RESULT_CANCELED with an empty intent to the caller.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent()
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    companion object {
        /**
         * These request codes tell the TAN screen's result apart from the success screen's result
         * in onActivityResult.
         */
        val REQUEST_TAN_AUTH = 8
        val REQUEST_IN_APP_AUTH_VIA_GOOGLEPAY = 11
    }
}
