/*
 * Shows a screen that hosts either a wallet fragment or, once that one is retired, a
 * country-controls fragment, each limited to three showings counted in persistent storage.
 * onCreate reads the card list, host and session map from the launching Intent, picks the
 * fragment, and registers four local-broadcast receivers only when a fragment is shown; onDestroy
 * unregisters them. The receivers hold a back reference to this activity and react to
 * push-provisioning results, finish requests and wallet changes. A successful TAN result in
 * onActivityResult locks the current card page and broadcasts the card data for push provisioning,
 * whose outcome broadcast then either opens the success screen or unlocks the page.
 */
package com.selrinix.dkbsplashscreen

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.selrinix.mapcorepersistence.MapCorePersistenceManager
import com.selrinix.mapdkbgooglepay.GooglePayManager
import com.selrinix.mapdkbgooglepay.GooglePaySuccessActivity
import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model.TokenCard

import java.util.HashMap

class SplashScreenActivity : AppCompatActivity() {

    val TAG = "SplashScreenAct"

    /**
     * Opens the success screen and closes this activity; splashScreenActivity must be assigned
     * before any broadcast arrives, which onCreate does straight away.
     */
    class PushProvisioningSucceededReceiver : BroadcastReceiver() {
        lateinit var splashScreenActivity: SplashScreenActivity
        override fun onReceive(context: Context, intent: Intent) {
            with(splashScreenActivity) {
                startActivity(Intent(this, GooglePaySuccessActivity::class.java))
                finish()
            }
        }
    }

    /**
     * Unlocks the card page and scrolling that disableSelectedCardAndScrolling locked before
     * provisioning started, then shows a short German error toast.
     */
    class PushProvisioningFailedReceiver : BroadcastReceiver() {
        lateinit var splashScreenActivity: SplashScreenActivity
        override fun onReceive(context: Context, intent: Intent) {
            splashScreenActivity.enableSelectedCardAndScrolling()
            Toast.makeText(context, "Es ist ein Fehler aufgetreten.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Closes the activity on a "finishActivity" local broadcast without setting a result.
     */
    class FinishActivityReceiver : BroadcastReceiver() {
        lateinit var splashScreenActivity: SplashScreenActivity
        override fun onReceive(context: Context, intent: Intent) {
            splashScreenActivity.finish()
        }
    }

    /**
     * Passes the activity itself as the dialog owner, so the wallet-updated dialog both opens on
     * and later finishes this activity.
     */
    class WalletListenerReceiver : BroadcastReceiver() {
        lateinit var splashScreenActivity: SplashScreenActivity
        override fun onReceive(context: Context, intent: Intent) {
            splashScreenActivity.showWalletUpdated(splashScreenActivity)
        }
    }

    /**
     * Each receiver instance lives as long as the activity, so registerReceivers and
     * unregisterReceivers act on the same objects.
     */
    val pushProvisioningSucceededReceiver = PushProvisioningSucceededReceiver()
    val pushProvisioningFailedReceiver = PushProvisioningFailedReceiver()

    val finishActivityReceiver = FinishActivityReceiver()
    val walletListenerReceiver = WalletListenerReceiver()

    /**
     * Request code matched in onActivityResult to recognise the TAN authentication result.
     */
    val REQUEST_TAN_AUTH = 9

    lateinit var splashScreenAdapter: SplashScreenGooglePayAdapter

    lateinit var cards: Array<TokenCard>

    /**
     * Index into cards used to build the push-provisioning broadcast; it must lie within the
     * bounds of cards when a TAN result comes back.
     */
    var currentCardPos: Int = 0

    lateinit var host: String

    lateinit var sessionAndServerID: HashMap<String, String>

    lateinit var dialogWalletUpdated: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pushProvisioningSucceededReceiver.splashScreenActivity = this
        pushProvisioningFailedReceiver.splashScreenActivity = this

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_splashscreen)

        splashScreenAdapter = SplashScreenGooglePayAdapter(this)

        // A missing extra yields an empty array rather than a failure.
        cards = if (intent.getSerializableExtra("resultCardServiceSplashScreen") != null) {
            intent.getSerializableExtra("resultCardServiceSplashScreen") as Array<TokenCard>
        } else {
            arrayOf()
        }

        host = intent.getStringExtra("host")

        // This extra must be present: a missing one makes the non-null cast fail in onCreate.
        sessionAndServerID = intent.getSerializableExtra("sessionAndServerID") as HashMap<String, String>

        val hideSplashScreenWalletKey = "hideSplashScreenWallet"
        val persistenceManager = MapCorePersistenceManager.instance(applicationContext)
        // Despite the variable name, the value read is the hide flag: the wallet fragment is
        // created only while it reads false.
        val showSplashScreenWallet = persistenceManager.lookupBoolean(hideSplashScreenWalletKey)
        var numberOfTimeFragmentRunWallet =
            persistenceManager.lookupInt(hideSplashScreenWalletKey + "Counter", 0)

        // Each creation bumps the stored counter and the third bump also stores the hide flag,
        // e.g. counter 0→1, 1→2, 2→3 with the flag set, so the next launch gets null here and
        // falls through to the country-controls branch.
        val walletFragment: Fragment? = if (!showSplashScreenWallet) {
            val newFragment = SplashScreenGooglePayFragment::class.java.newInstance()
            numberOfTimeFragmentRunWallet += 1
            MapCorePersistenceManager
                .instance(applicationContext)
                .store(hideSplashScreenWalletKey + "Counter", numberOfTimeFragmentRunWallet)
            if (numberOfTimeFragmentRunWallet == 3) {
                persistenceManager.store(hideSplashScreenWalletKey, true)
                // Disable the fragment view after it was showed 3 times
            }
            newFragment
        } else {
            // The configured number was reached, do not show the wallet fragment anymore
            null
        }

        var nextFragment = walletFragment

        // Fall back to the country controls fragment if the wallet fragment is hidden
        if (nextFragment == null) {
            // Same three-showing rule with its own keys, so country controls only appear once the
            // wallet fragment is retired, and stop once their own counter reaches 3.
            val hideSplashScreenCountryControlsKey = "hideSplashScreenCountryControls"
            val persistenceManager = MapCorePersistenceManager.instance(applicationContext)
            val showSplashScreenCountryControls = persistenceManager.lookupBoolean(hideSplashScreenCountryControlsKey)
            var numberOfTimeFragmentRunCountryControls =
                persistenceManager.lookupInt(hideSplashScreenCountryControlsKey + "Counter", 0)

            val fragment: Fragment? = if (!showSplashScreenCountryControls) {
                val newFragment = SplashScreenCountryControlsFragment::class.java.newInstance()
                numberOfTimeFragmentRunCountryControls += 1
                MapCorePersistenceManager
                    .instance(applicationContext)
                    .store(hideSplashScreenCountryControlsKey + "Counter", numberOfTimeFragmentRunCountryControls)
                if (numberOfTimeFragmentRunCountryControls == 3) {
                    persistenceManager.store(hideSplashScreenCountryControlsKey, true)
                    // Disable the fragment view after it was showed 3 times
                }
                newFragment
            } else {
                // The configured number was reached, do not show the country controls fragment anymore
                null
            }
            nextFragment = fragment
        }

        val fragment = nextFragment

        // Start the logic if any fragment needs to be shown
        if (fragment != null) {
            // Only add the fragment on first creation, not when the activity is recreated
            if (savedInstanceState == null) {
                // commitNow runs the replace synchronously, so the fragment and its views exist
                // before onCreate goes on to register the receivers.
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.frameLayoutContent, fragment)
                    .commitNow()
            }
            // These two receivers get their back reference only here, matching the fact that the
            // receivers are registered only on this path.
            finishActivityReceiver.splashScreenActivity = this
            walletListenerReceiver.splashScreenActivity = this
            registerReceivers()
        } else {
            // In case no fragment needs to be displayed, finish this activity silently without calling on closeActivity
            finish()
        }
    }

    private fun <T : Fragment> getSplashScreenFragment(
        hideSplashScreenFragmentPrefKey: String,
        fragmentClass: Class<T>
    ): Fragment? {
        val persistenceManager = MapCorePersistenceManager.instance(applicationContext)
        val showSplashScreenWallet = persistenceManager.lookupBoolean(hideSplashScreenFragmentPrefKey)
        var numberOfTimeFragmentRunWallet =
            persistenceManager.lookupInt(hideSplashScreenFragmentPrefKey + "Counter", 0)
        var fragment: Fragment? = null

        if (!showSplashScreenWallet) {
            fragment = fragmentClass.newInstance()
            numberOfTimeFragmentRunWallet += 1
            MapCorePersistenceManager
                .instance(applicationContext)
                .store(hideSplashScreenFragmentPrefKey + "Counter", numberOfTimeFragmentRunWallet)

            if (numberOfTimeFragmentRunWallet == 3) {
                // Disable the fragment view after it was showed 3 times
                persistenceManager.store(hideSplashScreenFragmentPrefKey, true)
            }
        }
        return fragment
    }

    /**
     * Reports RESULT_OK with an empty Intent before finishing, unlike the silent finish in
     * onCreate, which leaves the caller with the default RESULT_CANCELED.
     */
    fun closeActivity() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the same four instances registered in registerReceivers so none keeps a
        // reference to the destroyed activity.
        unregisterReceivers()
    }

    /**
     * Registers on the app-local LocalBroadcastManager bus; the push-provisioning actions come
     * from GooglePayManager constants, while the other two are plain action strings that senders
     * must match exactly.
     */
    fun registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(
            pushProvisioningSucceededReceiver,
            IntentFilter(GooglePayManager.BROADCAST_PUSH_PROVISIONING_SUCCEEDED)
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
            pushProvisioningFailedReceiver,
            IntentFilter(GooglePayManager.BROADCAST_PUSH_PROVISIONING_FAILED)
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

    fun unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
            pushProvisioningSucceededReceiver
        )
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
            pushProvisioningFailedReceiver
        )
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
            finishActivityReceiver
        )
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
            walletListenerReceiver
        )
    }

    fun disableSelectedCardAndScrolling() {
        val viewPager = findViewById(R.id.viewPager) as ViewPager
        // Finds the visible page by a tag equal to its Int position, so each page view must carry
        // its position as tag; a null result would make the following findViewById call fail.
        val view = viewPager.findViewWithTag<View>(viewPager.currentItem)
        val progressBarLayout = view.findViewById(R.id.progress_bar_layout) as LinearLayout
        progressBarLayout.visibility = View.VISIBLE
        val coverView = view.findViewById(R.id.card_layout) as RelativeLayout
        coverView.alpha = 0.4f

        // Returning true consumes every touch, so the pager cannot be swiped while provisioning
        // runs; enableSelectedCardAndScrolling removes this listener.
        viewPager.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(arg0: View, arg1: MotionEvent): Boolean {
                return true
            }
        })

        // Dimming the button and making it non-clickable blocks a second provisioning start while
        // one is in progress.
        val googlePayBtn = findViewById(R.id.google_pay_btn) as RelativeLayout
        googlePayBtn.alpha = 0.4f
        googlePayBtn.isClickable = false
    }

    /**
     * Exact inverse of disableSelectedCardAndScrolling; called on TAN cancel, on a TAN error and
     * on provisioning failure.
     */
    fun enableSelectedCardAndScrolling() {
        val viewPager = findViewById(R.id.viewPager) as ViewPager
        val view = viewPager.findViewWithTag<View>(viewPager.currentItem)
        val progressBarLayout = view.findViewById(R.id.progress_bar_layout) as LinearLayout
        progressBarLayout.visibility = View.INVISIBLE
        val coverView = view.findViewById(R.id.card_layout) as RelativeLayout
        coverView.alpha = 1f

        viewPager.setOnTouchListener(null)

        val googlePayBtn = findViewById(R.id.google_pay_btn) as RelativeLayout
        googlePayBtn.alpha = 1f
        googlePayBtn.isClickable = true
    }

    override fun onResume() {
        super.onResume()
        // FLAG_SECURE is set while paused and cleared when resumed, so the window content is kept
        // out of screenshots and the recent-apps preview only while it is in the background.
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onPause() {
        super.onPause()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Cancel unlocks the page, OK locks it and starts provisioning, and any other result
            // code unlocks it and shows a technical-error dialog.
            REQUEST_TAN_AUTH -> if (resultCode == Activity.RESULT_CANCELED) {
                // TAN authentication was cancelled
                enableSelectedCardAndScrolling()
            } else if (resultCode == Activity.RESULT_OK) {
                //continue to push provisioning
                disableSelectedCardAndScrolling()
                val intentStartPushProvisioning =
                    Intent("startPushProvisioning")
                // Only numbers longer than four characters get lastFourDigits, e.g. "**** 1234"
                // (length 9) yields substring(5) = "1234"; maskedCardNumber must not be null or
                // the !! throws.
                if (cards[currentCardPos].maskedCardNumber!!.length > 4) {
                    intentStartPushProvisioning.putExtra(
                        "lastFourDigits",
                        cards[currentCardPos].maskedCardNumber!!.substring(
                            cards[currentCardPos].maskedCardNumber!!.length - 4
                        )
                    )
                }
                intentStartPushProvisioning.putExtra(
                    "displayCardName",
                    cards[currentCardPos].displayName
                )
                // The broadcast carries lastFourDigits, displayCardName and ephemeralCardId to
                // whatever listens for startPushProvisioning; the outcome comes back through the
                // succeeded or failed receivers.
                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(intentStartPushProvisioning.also {
                        it.putExtra(
                            "ephemeralCardId",
                            cards[currentCardPos].ephemeralId
                        )
                    })
            } else {
                enableSelectedCardAndScrolling()
                val errorMessage = getString(R.string.common_error)
                showErrorDialog(this, errorMessage, DkbSplashScreenManager.TECHNICAL_ERROR)
            }
            else -> {
                // Any other request code goes to the default handling.
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    fun showWalletUpdated(act: Activity) {
        val builder: AlertDialog.Builder?
        builder = if (Build.VERSION.SDK_INT >= 21) {
            AlertDialog.Builder(act, android.R.style.Theme_Material_Light_Dialog_Alert)
        } else {
            AlertDialog.Builder(act)
        }
        // Repeated walletListener broadcasts while the dialog is open are ignored, so only one
        // dialog shows at a time.
        if (::dialogWalletUpdated.isInitialized && dialogWalletUpdated.isShowing) {
            return
        }
        // The positive button and the cancel listener below do the same thing, broadcasting
        // startCardControl and finishing the owning activity, so both ways out of the dialog leave
        // this screen.
        dialogWalletUpdated = builder.setTitle("Ihre Daten in Google Pay haben sich aktualisiert")
            .setMessage("Card Control wird mit aktualisierten Daten gestartet.")
            .setPositiveButton(
                "aktualisieren"
            ) { _, _ ->
                LocalBroadcastManager.getInstance(act)
                    .sendBroadcast(Intent("startCardControl"))
                // Finish this activity and start Card Control
                act.finish()
            }
            .setIcon(com.selrinix.mapdkbgooglepay.R.drawable.ic_dialog_alert_holo_light).create()

        dialogWalletUpdated.setOnCancelListener {
            LocalBroadcastManager.getInstance(act)
                .sendBroadcast(Intent("startCardControl"))
            // Finish this activity and start Card Control
            act.finish()
        }

        // The button only exists once the dialog is shown, so its colour is set in the show
        // listener rather than right after create.
        dialogWalletUpdated.setOnShowListener {
            val positiveButton =
                dialogWalletUpdated.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setTextColor(
                act.resources.getColor(
                    com.selrinix.mapdkbgooglepay.R.color.colorPrimary
                )
            )
        }
        dialogWalletUpdated.show()
    }

}
