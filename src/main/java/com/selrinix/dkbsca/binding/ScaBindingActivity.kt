/*
 * Runs the device binding flow for SCA inside a single-fragment host. onCreate requests push token
 * registration, reads the launch extras, builds a DkbScaManager and shows ScaBindingFragment. It
 * then registers three local broadcast receivers and broadcasts the web view's current cookies.
 * After that, binding service broadcasts and results returned with request code 431 swap the
 * content fragment to a success or failure page, or finish the activity. The receivers reach back
 * into the activity through a reference set in onCreate, and onDestroy unregisters them.
 */
package com.selrinix.dkbsca.binding

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selrinix.dkbsca.DkbScaManager
import com.selrinix.dkbsca.R
import com.selrinix.dkbsca.SingleFragmentActivity
import com.selrinix.dkbtan.CancelReason
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry
import com.selrinix.webview.MapCoreWebViewPlugin
import java.io.Serializable

/**
 * Activity to handle the binding process of devices. Contains fragments to interact with the user
 * and shows the binding state.
 */

class ScaBindingActivity : SingleFragmentActivity(),
    ScaBindingFragment.OnFragmentInteractionListener,
    ScaBindingResultFragment.OnFragmentInteractionListener,
    ScaBindingFailedFragment.OnFragmentInteractionListener {

    /**
     * Activity is optional and can be skipped
     */
    var optional = false
    /**
     * These two flags, like optional, come only from launch extras and are passed on unchanged to
     * ScaBindingFragment.newInstance.
     */
    var preallocateBinding = false
    var hasBinding = false
    /**
     * onActivityResult handles a result only when its request code equals this value; any other
     * code goes straight to super.
     */
    val TAN_Request_Code = 431
    /**
     * The empty default is replaced in onCreate by the "sessionAndServerID" extra, which feeds
     * both DkbScaManager and the first fragment.
     */
    var sessionAndServerID = HashMap<String, String>()
    var host = ""
    lateinit var dkbScaManager: DkbScaManager
    private lateinit var localBroadcastManager: LocalBroadcastManager
    /**
     * Each receiver's activity field is lateinit and is set only in onCreate, so onReceive running
     * before that would throw UninitializedPropertyAccessException.
     */
    var bindDeviceSuccessReceiver: BindDeviceSuccessReceiver = BindDeviceSuccessReceiver()
    var bindDeviceFailedReceiver: BindDeviceFailedReceiver = BindDeviceFailedReceiver()
    val finishActivityReceiver: FinishActivityReceiver = FinishActivityReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sca_binding)
        setTheme(R.style.AppFullScreenTheme)

        registerPush()

        // Missing boolean extras default to false, but "host" is forced with !! and
        // "sessionAndServerID" is cast to a non-null map, so launching without either extra makes
        // onCreate throw.
        optional = intent.getBooleanExtra("optional", false)
        preallocateBinding = intent.getBooleanExtra("preallocateBinding", false)
        hasBinding = intent.getBooleanExtra("hasBinding", false)
        host = intent.getStringExtra("host")!!
        sessionAndServerID = intent.getSerializableExtra("sessionAndServerID") as HashMap<String, String>
        dkbScaManager = DkbScaManager(sessionAndServerID, host, this)

        handleFragmentAction(
            ScaBindingFragment.newInstance(
                optional, host, sessionAndServerID, preallocateBinding, hasBinding
            ), R.id.frameLayoutContent, FragmentAction.REPLACE)

        // The activity references are set before registration so that no broadcast can arrive at a
        // receiver whose field is still uninitialised.
        bindDeviceSuccessReceiver.setActivity(this)
        bindDeviceFailedReceiver.setActivity(this)
        finishActivityReceiver.activity = this
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(
            bindDeviceSuccessReceiver, IntentFilter("com.selrinix.dkbsca.BindDeviceService.success.BROADCAST"))
        localBroadcastManager.registerReceiver(
            bindDeviceFailedReceiver, IntentFilter("com.selrinix.dkbsca.BindDeviceService.error.BROADCAST"))
        localBroadcastManager.registerReceiver(
            finishActivityReceiver, IntentFilter("finishActivity")
        )

        // broadcast the current session cookies of the web view
        val clxPlugin = MapCorePluginRegistry.instance().lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME)
                as MapCoreWebViewPlugin
        // getCookie returns the cookie string for the URL the plugin's web view currently holds,
        // or null if there is none; the result is sent as the "cookie" extra either way.
        val cookies = CookieManager.getInstance().getCookie(clxPlugin.webView.getUrl());
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(
            Intent("writeCurrentSessionCookies").putExtra("cookie", cookies)
        )
    }

    /**
     * RESULT_OK chooses a success page, RESULT_CANCELED maps the cancel reason, and any other code
     * throws into the catch below, which shows the failure page.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            if (requestCode == TAN_Request_Code) {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // A null intent or a missing "wasBindingProcess" extra counts as false, so
                        // such a result shows the login success page.
                        if(data != null && data.getBooleanExtra("wasBindingProcess", false)) {
                            handleFragmentAction(
                                ScaBindingSuccessFragment(),
                                R.id.frameLayoutContent, FragmentAction.REPLACE
                            )
                        }
                        else {
                            handleFragmentAction(
                                ScaLoginSuccessFragment(),
                                R.id.frameLayoutContent, FragmentAction.REPLACE
                            )
                        }
                        // Returning here skips super.onActivityResult; every other path reaches
                        // it.
                        return
                    }
                    Activity.RESULT_CANCELED -> {
                        // If data is null or carries no CANCEL_REASON, the let block is skipped
                        // and the activity stays on its current fragment.
                        val cancelReason = data?.getSerializableExtra("CANCEL_REASON")
                        cancelReason?.let {
                            if (cancelReason == CancelReason.EXCEPTION) {
                                showErrorFragment()
                            }
                            else if(cancelReason == CancelReason.REDIRECT) {
                                finish()
                            }
                            else if(cancelReason == CancelReason.NO_ACTIVE_PUSH_TAN_DEVICE) {
                                finishAndShowUrlToActivateTanDevice()
                            }
                            else {
                                closeActivity()
                            }
                        }
                    }
                    else ->
                        throw IllegalArgumentException("Could not process result code " + resultCode + ".")
                }
            }
        }
        catch (e: Exception) {
            // This also catches anything thrown while switching fragments or finishing, so every
            // failure above ends on the binding failed page before super runs.
            showErrorFragment()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * shows the binding failed page.
     */
    private fun showErrorFragment() {
        handleFragmentAction(
            ScaBindingFailedFragment(),
            R.id.frameLayoutContent,
            FragmentAction.REPLACE
        )
    }

    /**
     * show page to activate a tan verbindung
     */
    private fun finishAndShowUrlToActivateTanDevice() {
        val clxPlugin = (MapCorePluginRegistry.instance().lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME) as MapCoreWebViewPlugin)
        // The page URL is the host string followed directly by the string resource, with no
        // separator added, and the web view loads it before this activity finishes.
        clxPlugin.webView.loadUrl(host + getString(R.string.tan_verbindung_freischalten_url))
        finish()
    }

    /**
     * broadcasts that the SCA binding has finished, then finishes the activity
     */
    fun closeActivity() {
        // The broadcast carries no extras and is sent before finish, so listeners learn only that
        // the flow ended, not how.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.selrinix.dkbsca.scaBindingFinished.BROADCAST"))
        finish()
    }

    /**
     * The back button is disabled during the binding process.
     */
    override fun onBackPressed() {
    }
    /**
     * All three receivers registered in onCreate are removed here, which also ends their hold on
     * this activity.
     */
    override fun onDestroy() {
        localBroadcastManager.unregisterReceiver(bindDeviceSuccessReceiver)
        localBroadcastManager.unregisterReceiver(bindDeviceFailedReceiver)
        localBroadcastManager.unregisterReceiver(finishActivityReceiver)
        super.onDestroy()
    }

    /**
     * requests the push token registration for the SCA use case
     */
    private fun registerPush() {
        // The "useCase" extra "SCA" tells whichever receiver handles "registerToken" which
        // registration to perform.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
            Intent("registerToken").putExtra("useCase", "SCA")
        )
    }

    /**
     * Handles the binding service's success broadcast by replacing the content with
     * ScaBindingSuccessFragment, the same page a RESULT_OK binding result shows.
     */
    class BindDeviceSuccessReceiver() : BroadcastReceiver() {
        private lateinit var act : ScaBindingActivity
        override fun onReceive(context: Context?, intent: Intent?) {
            act.handleFragmentAction(
                ScaBindingSuccessFragment(), R.id.frameLayoutContent,
                FragmentAction.REPLACE
            )
        }
        fun setActivity(scaBindingActivity : ScaBindingActivity) {
            act = scaBindingActivity
        }
    }

    /**
     * Handles the binding service's error broadcast by showing the same failed page as
     * showErrorFragment.
     */
    class BindDeviceFailedReceiver() : BroadcastReceiver() {
        private lateinit var act : ScaBindingActivity
        override fun onReceive(context: Context?, intent: Intent?) {
            act.handleFragmentAction(
                ScaBindingFailedFragment(), R.id.frameLayoutContent,
                FragmentAction.REPLACE
            )
        }
        fun setActivity(scaBindingActivity : ScaBindingActivity) {
            act = scaBindingActivity
        }
    }

    class FinishActivityReceiver() : BroadcastReceiver() {
        lateinit var activity: ScaBindingActivity
        /**
         * The parameters are declared non-null, unlike in the other two receivers, and only
         * finish() is called.
         */
        override fun onReceive(context: Context, intent: Intent) {
            activity.finish()
        }
    }

    /**
     * This one override serves the listener callback for all three fragment interfaces, and any
     * interaction reported through it is ignored.
     */
    override fun onFragmentInteraction(uri: Uri) {
    }
}
