/*
 * Hosts a TAN entry flow: onCreate reads the host, session map and display options from the
 * launching intent, builds a DkbTanManager with them and shows a loading screen until a
 * TanFragment replaces it. Results from the manager reach the screen as local broadcasts, and each
 * one goes to a receiver that holds a back-reference to this activity, set before the receiver is
 * registered. The flow ends in closeActivity, which sets the activity result and broadcasts
 * "tanClosedSuccessfully", or in FinishActivityReceiver, which only finishes. The window is kept
 * in portrait and marked secure.
 */
package com.selrinix.dkbtan

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selrinix.dkbtan.objects.Tan
import com.selrinix.dkbtan.objects.TanMethod
import com.selrinix.dkbtan.objects.TransactionMethod
import com.selrinix.dkbtan.receivers.ChangeChipTanMethodReceiver
import com.selrinix.dkbtan.receivers.DefaultSignMethodReceiver
import com.selrinix.dkbtan.receivers.ListTanAliasesReceiver
import com.selrinix.dkbtan.receivers.RetrieveTanReceiver
import com.selrinix.dkbtan.receivers.SubmitTanReceiver
import com.selrinix.dkbtan.receivers.TanAliasSelectionReceiver
import com.selrinix.dkbtan.receivers.ToggleChipTanMethodReceiver

class TanActivity : AppCompatActivity() {

    lateinit var tanFragment: TanFragment
    lateinit var loadingScreenFragment: LoadingScreenFragment
    /**
     * Stays null until onCreate has read the intent extras the manager is built from.
     */
    var dkbTanManager: DkbTanManager? = null
    /**
     * Both binding flags stay false unless the launching intent carries the matching extra.
     */
    var hasBinding = false
    var preallocateBinding = false
    var tan: Tan? = null
    var LOG_TAG = "TanActivity"
    var tanAliasSelectionFragment: TanAliasSelectionFragment? = null
    var defaultSignMethod = TanMethod.UNDEFINED
    /**
     * Kept as the raw string value so that an intent extra can replace it directly before the
     * manager is built.
     */
    var defaultTransactionMethod: String = TransactionMethod.UNDEFINED.value
    var tanAliases = arrayOf<String>()
    /**
     * The receivers are built with the activity but stay unusable until onCreate wires their
     * back-references, because the lateinit fields on the nested receivers throw if they are read
     * before assignment.
     */
    val defaultSignMethodReceiver = DefaultSignMethodReceiver()
    val retrieveTanReceiver = RetrieveTanReceiver()
    val toggleChipTanMethodReceiver = ToggleChipTanMethodReceiver()
    val changeChipTanMethodReceiver = ChangeChipTanMethodReceiver()
    val listTanAliasesReceiver = ListTanAliasesReceiver()
    val tanAliasSelectionReceiver = TanAliasSelectionReceiver()
    val submitTanReceiver = SubmitTanReceiver()
    val errorReceiver = ErrorReceiver()
    val sessionTimeoutReceiver = SessionTimeoutReceiver()
    val finishActivityReceiver = FinishActivityReceiver()

    val retrievedTanFromTan2GoApp = RetrievedTanFromTan2GoApp()

    /**
     * Replaced wholesale by the serializable intent extra in onCreate.
     */
    var sessionAndServerID = HashMap<String, String>()
    var host = ""
    var titleText = ""
    var subtitleText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_tan)

        loadingScreenFragment = LoadingScreenFragment.newInstance()

        // Wiring has to run before registerReceivers, so that no broadcast can reach a receiver
        // whose activity reference is still unset.
        defaultSignMethodReceiver.act = this
        retrieveTanReceiver.tanActivity = this
        retrieveTanReceiver.supportFragmentManager = supportFragmentManager
        toggleChipTanMethodReceiver.act = this
        changeChipTanMethodReceiver.act = this
        listTanAliasesReceiver.act = this
        listTanAliasesReceiver.supportFragmentManager = supportFragmentManager
        tanAliasSelectionReceiver.act = this
        tanAliasSelectionReceiver.supportFragmentManager = supportFragmentManager
        errorReceiver.tanActivity = this
        sessionTimeoutReceiver.tanActivity = this
        finishActivityReceiver.tanActivity = this
        retrievedTanFromTan2GoApp.tanActivity = this

        registerReceivers()

        // The host extra is required, and a missing one throws here and aborts onCreate.
        host = intent.getStringExtra("host")!!
        // Unchecked cast, so the caller must put a HashMap<String, String> under this key, or the
        // cast fails.
        sessionAndServerID = intent.getSerializableExtra("sessionAndServerID") as HashMap<String, String>

        if (intent.hasExtra("transactionMethod")) {
            defaultTransactionMethod = intent.getStringExtra("transactionMethod")!!
        }

        // Built after the optional transaction-method override, so the manager receives the
        // intent's value when one was given and UNDEFINED's value otherwise.
        dkbTanManager = DkbTanManager(sessionAndServerID, host, this, defaultTransactionMethod)

        // Falls back to the toolbar_title resource when the caller gives no title, while the
        // subtitle simply stays empty.
        titleText = if (intent.hasExtra("titleText")) {
            intent.getStringExtra("titleText")!!
        } else {
            getString(R.string.toolbar_title)
        }

        if (intent.hasExtra("preallocateBinding")) {
            preallocateBinding = intent.getBooleanExtra("preallocateBinding", false)
        }

        if (intent.hasExtra("hasBinding")) {
            hasBinding = intent.getBooleanExtra("hasBinding", false)
        }

        if (intent.hasExtra("subtitleText")) {
            subtitleText = intent.getStringExtra("subtitleText")!!
        }

        val toolbar = findViewById<android.view.View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // The up arrow enabled here is routed through onOptionsItemSelected into onBackPressed.
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        setToolbarTitle(titleText, subtitleText)

        // commitNow attaches the loading screen synchronously, so it is in place before onCreate
        // returns and before any receiver can swap the content.
        supportFragmentManager.beginTransaction()
                .replace(R.id.frameLayoutContent, loadingScreenFragment)
                .commitNow()
    }

    /**
     * Builds a fresh TanFragment on each call and overwrites the field, so later receivers always
     * reach the newest one. With addToBackStack the transaction is committed asynchronously and
     * can be popped by back, while without it commitNow attaches the fragment at once.
     */
    fun showTanFragment(addToBackStack: Boolean) {
        hideLoadingSpinner()
        tanFragment = TanFragment.newInstance()
        if (addToBackStack) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.frameLayoutContent, tanFragment)
                    .addToBackStack(null)
                    .commit()
        } else {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.frameLayoutContent, tanFragment)
                    .commitNow()
        }
    }

    /**
     * Back on the TAN screen cancels the whole activity instead of returning to the loading
     * screen. Other fragments pop the back stack if it has entries, and only then does the default
     * behaviour finish the activity.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.frameLayoutContent)
        if (fragment is TanFragment) {
            closeActivity(false, false)
        } else if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sets the result on the activity's own launching intent, so the caller gets its original
     * extras back, and adds wasBindingProcess only on success. The close broadcast is sent in both
     * cases.
     */
    fun closeActivity(authenticationSucceeded: Boolean, wasBindingProcess: Boolean) {
        if (authenticationSucceeded) {
            intent.putExtra("wasBindingProcess", wasBindingProcess)
            setResult(Activity.RESULT_OK, intent)
        } else {
            setResult(Activity.RESULT_CANCELED, intent)
        }

        // From here the local name shadows the activity's intent, so this broadcast carries no
        // result extras.
        val intent = Intent("tanClosedSuccessfully")
        val lBM = LocalBroadcastManager.getInstance(this)
        lBM.sendBroadcast(intent)

        finish()
    }

    /**
     * The toolbar is handed to setSupportActionBar again after the text changes, as in onCreate.
     */
    fun setToolbarTitle(title: String, subtitle: String) {
        val toolbar = findViewById<android.view.View>(R.id.toolbar) as Toolbar
        toolbar.title = title
        toolbar.subtitle = subtitle
        setSupportActionBar(toolbar)
    }

    /**
     * Unregistering before super.onDestroy stops the local broadcast manager from delivering to
     * receivers that point at a destroyed activity.
     */
    override fun onDestroy() {
        unregisterReceivers()
        super.onDestroy()
    }

    /**
     * Each receiver listens for exactly one action. The last three actions are plain strings, so
     * senders must use the same literal text.
     */
    fun registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(defaultSignMethodReceiver, IntentFilter(DkbTanManager.BROADCAST_DEFAULT_SIGN_METHOD))
        LocalBroadcastManager.getInstance(this).registerReceiver(retrieveTanReceiver, IntentFilter(DkbTanManager.BROADCAST_RETRIEVE_TAN))
        LocalBroadcastManager.getInstance(this).registerReceiver(toggleChipTanMethodReceiver, IntentFilter(DkbTanManager.BROADCAST_TOGGLE_CHIP_TAN_METHOD))
        LocalBroadcastManager.getInstance(this).registerReceiver(changeChipTanMethodReceiver, IntentFilter(DkbTanManager.BROADCAST_CHANGE_CHIP_TAN_METHOD))
        LocalBroadcastManager.getInstance(this).registerReceiver(listTanAliasesReceiver, IntentFilter(DkbTanManager.BROADCAST_LIST_TAN_ALIASES))
        LocalBroadcastManager.getInstance(this).registerReceiver(submitTanReceiver, IntentFilter(DkbTanManager.BROADCAST_SUBMIT_TAN))
        LocalBroadcastManager.getInstance(this).registerReceiver(errorReceiver, IntentFilter(DkbTanManager.BROADCAST_ERROR_HANDLING))
        LocalBroadcastManager.getInstance(this).registerReceiver(retrievedTanFromTan2GoApp, IntentFilter("tanFromProviderBridge"))
        LocalBroadcastManager.getInstance(this).registerReceiver(sessionTimeoutReceiver, IntentFilter("handleSessionTimeOut"))
        LocalBroadcastManager.getInstance(this).registerReceiver(finishActivityReceiver, IntentFilter("finishActivity"))
    }

    fun unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(defaultSignMethodReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(retrieveTanReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toggleChipTanMethodReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeChipTanMethodReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(listTanAliasesReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tanAliasSelectionReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(submitTanReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(retrievedTanFromTan2GoApp)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionTimeoutReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishActivityReceiver)
    }

    /**
     * Dismisses whichever progress dialogs are currently showing on the TAN, alias-selection and
     * loading fragments. The isInitialized and null checks let it run at any stage of the flow,
     * and when no dialog is showing it does nothing.
     */
    fun hideLoadingSpinner() {
        if (this::tanFragment.isInitialized && tanFragment!!.progressDialog != null && tanFragment!!.progressDialog!!.isShowing) {
            tanFragment!!.progressDialog?.dismiss()
        }
        if (tanAliasSelectionFragment != null && tanAliasSelectionFragment!!.progressDialog != null && tanAliasSelectionFragment!!.progressDialog!!.isShowing) {
            tanAliasSelectionFragment!!.progressDialog?.dismiss()
        }

        if (this::loadingScreenFragment.isInitialized && loadingScreenFragment!!.progressDialog != null && loadingScreenFragment!!.progressDialog!!.isShowing) {
            loadingScreenFragment!!.progressDialog?.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // FLAG_SECURE is applied on both resume and pause, which keeps the window out of
        // screenshots and non-secure displays while it is in the foreground and when it goes to
        // the background.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onPause() {
        super.onPause()
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }

    class ErrorReceiver : BroadcastReceiver() {
        lateinit var tanActivity: TanActivity
        private val TAG = "ErrorReceiver"

        /**
         * Dismisses any spinner first, then maps the broadcast "type" extra to a message. An
         * unrecognised type still gets the common message but keeps its own type for the dialog,
         * while a missing type becomes Unknown_ERROR.
         */
        override fun onReceive(context: Context, intent: Intent) {
            tanActivity.hideLoadingSpinner()
            val error_type = intent.getStringExtra("type")
            val errorText: String
            var errorType: String
            if (error_type != null) {
                when (error_type) {
                    DkbTanManager.RESPONSE_ERROR -> errorText = tanActivity.getString(R.string.response_error)
                    DkbTanManager.CLIENT_EXCEPTION -> errorText = tanActivity.getString(R.string.client_exception)
                    DkbTanManager.SERVER_EXCEPTION -> errorText = tanActivity.getString(R.string.server_exception)
                    DkbTanManager.SOCKET_TIMEOUT_EXCEPTION -> errorText = tanActivity.getString(R.string.socket_timeout_exception)
                    DkbTanManager.EXCEPTION -> errorText = tanActivity.getString(R.string.exception)
                    DkbTanManager.TECHNICAL_ERROR -> {
                        // Only this error type carries a detail payload, a string array under
                        // "errors" that getErrorText turns into the message.
                        val errors = intent.getSerializableExtra("errors") as Array<String>
                        errorText = getErrorText(errors)
                    }
                    DkbTanManager.NO_ACTIVE_PUSH_TAN_DEVICE -> errorText = "Bitte schließen Sie die Verknüpfung Ihres Geträtes für TAN2go ab."
                    DkbTanManager.NETWORK_ERROR -> errorText = tanActivity.getString(R.string.network_error)
                    else -> errorText = tanActivity.getString(R.string.common_error)
                }
                errorType = error_type
            } else {
                errorText = tanActivity.getString(R.string.common_error)
                errorType = DkbTanManager.Unknown_ERROR
            }

            // Every path reaches this call, so one broadcast produces exactly one dialog.
            showErrorDialog(tanActivity, errorText, errorType)
        }
    }

    class SessionTimeoutReceiver : BroadcastReceiver() {
        lateinit var tanActivity: TanActivity

        override fun onReceive(context: Context, intent: Intent) {
            // The broadcast is handled only when the sender names this class using the same KClass
            // string form. A missing extra compares unequal, so the broadcast is ignored.
            if (intent.getStringExtra("accordingActivity").equals(TanActivity::class.toString())) {
                showErrorDialog(tanActivity, tanActivity.resources
                        .getString(R.string.session_timeout_exception),
                        DkbTanManager.SESSION_TIMEOUT_EXCEPTION)
            }
        }
    }

    class RetrievedTanFromTan2GoApp : BroadcastReceiver() {
        lateinit var tanActivity: TanActivity

        override fun onReceive(context: Context, intent: Intent) {

            //check if the string is null or empty
            if (!intent.getStringExtra("tan").isNullOrEmpty()) {
                if (tanActivity::tanFragment.isInitialized) {
                    tanActivity.tanFragment!!.tanInputField!!.setText(intent.getStringExtra("tan"))
                }
            }
        }
    }

    class FinishActivityReceiver : BroadcastReceiver() {
        lateinit var tanActivity: TanActivity

        override fun onReceive(context: Context, intent: Intent) {
            // Finishes without calling setResult or sending the close broadcast, so the caller
            // sees whatever result was set before, which is RESULT_CANCELED if none was set.
            tanActivity.hideLoadingSpinner()
            tanActivity.finish()
        }
    }
}
