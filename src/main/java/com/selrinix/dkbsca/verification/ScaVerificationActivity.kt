/*
 * An Android screen that asks the user to approve or decline a pending login and hands the answer
 * to a background service. onCreate reads the host, session and server IDs, pending authorization
 * and login flag from the launching intent, registers three local broadcast receivers and shows
 * the first fragment. sendLoginVerificationResponse puts the answer and the decrypted OTP into an
 * intent, starts VerifyLoginService and shows a progress dialog. The service's success or error
 * broadcast dismisses the dialog. It then either loads a target page in the shared web view and
 * finishes, or swaps in the declined or failed fragment. Each receiver holds a back-reference set
 * in onCreate, and onDestroy unregisters all of them.
 */
package com.selrinix.dkbsca.verification

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selrinix.dkbsca.DkbScaManager
import com.selrinix.dkbsca.R
import com.selrinix.dkbsca.SingleFragmentActivity
import com.selrinix.dkbsca.services.VerifyLoginService
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry
import com.selrinix.map.core.plugins.utils.MapCoreActivityStateTracker
import com.selrinix.mapcorecryptography.MapCoreCryptoManager
import com.selrinix.webview.MapCoreWebViewPlugin

/**
 * Acts as the listener for the three fragments it can show, and all of them are placed into
 * frameLayoutContent.
 */
class ScaVerificationActivity : SingleFragmentActivity(),
    ScaVerificationFragment.OnFragmentInteractionListener,
    ScaVerificationFailedFragment.OnFragmentInteractionListener,
    ScaVerificationDeclinedFragment.OnFragmentInteractionListener {

    internal lateinit var localBroadcastManager: LocalBroadcastManager
    var progressDialog: AlertDialog? = null
    var userLoggedIn: Boolean = false
    /**
     * Set only in onCreate, so sendLoginVerificationResponse must not run before onCreate has
     * finished.
     */
    lateinit var pendingAuth: DkbScaManager.PendingAuthWrapper
    /**
     * Replaced in onCreate by the intent's map, which is then passed both to the first fragment
     * and to the service.
     */
    var sessionAndServerID = HashMap<String, String>()
    var host: String = ""
    internal var activityName = ScaVerificationActivity::class.java.toString()
    internal var mActivityState: MapCoreActivityStateTracker =
        MapCoreActivityStateTracker.getInstance(activityName, false)
    var scaVerificationRequestSuccessReceiver = ScaVerificationSuccess()
    var scaVerificationRequestFailedReceiver = ScaVerificationFailed()
    val finishActivityReceiver = FinishActivityReceiver()

    /**
     * Finishes the activity on a "finishActivity" broadcast, and activity must be assigned before
     * any broadcast arrives or the lateinit access throws.
     */
    class FinishActivityReceiver : BroadcastReceiver() {
        lateinit var activity: ScaVerificationActivity
        override fun onReceive(context: Context, intent: Intent) {
            activity.finish()
        }
    }

    // region Setup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivityState.setChangeState(activityName, true)
        // The !! throws if the launching intent has no "host" extra, which stops onCreate before
        // any receiver is registered.
        host = intent.getStringExtra("host")!!
        // A missing extra yields null, and the cast to a non-null HashMap then throws.
        sessionAndServerID =
                intent.getSerializableExtra("sessionAndServerID") as HashMap<String, String>

        pendingAuth = intent.getSerializableExtra("pendingAuth") as DkbScaManager.PendingAuthWrapper
        userLoggedIn = intent.getBooleanExtra("userLoggedIn", false)

        // The back-references are set before registration because every onReceive reads the
        // lateinit field.
        scaVerificationRequestSuccessReceiver.setActivity(this)
        scaVerificationRequestFailedReceiver.setActivity(this)
        finishActivityReceiver.activity = this
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(
            scaVerificationRequestSuccessReceiver,
            IntentFilter("com.selrinix.dkbsca.VerifyLoginService.success.BROADCAST")
        )
        localBroadcastManager.registerReceiver(
            scaVerificationRequestFailedReceiver,
            IntentFilter("com.selrinix.dkbsca.VerifyLoginService.error.BROADCAST")
        )
        localBroadcastManager.registerReceiver(
            finishActivityReceiver,
            IntentFilter("finishActivity")
        )

        setContentView(R.layout.activity_sca_push_verification)
        setTheme(R.style.AppFullScreenTheme)

        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val builder = AlertDialog.Builder(this)
        builder.setView(inflater.inflate(com.selrinix.dkbtan.R.layout.progress_dialog_layout, null))
        builder.setCancelable(false)
        progressDialog = builder.create()
        // The transparent window background leaves only the inflated layout visible, and
        // setCancelable(false) means only the receivers can close the dialog.
        progressDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        handleFragmentAction(
            ScaVerificationFragment.newInstance(host, sessionAndServerID),
            R.id.frameLayoutContent,
            SingleFragmentActivity.FragmentAction.REPLACE
        )
    }

    /**
     * A confirmation of true means approve and false means decline, and the value reaches the
     * service as "authConfirmed".
     */
    fun sendLoginVerificationResponse(confirmation: Boolean) {
        val intent = Intent(this, VerifyLoginService::class.java)
        intent.putExtra("sessionAndServerID", sessionAndServerID)
        intent.putExtra("host", host)
        val rsaManager = MapCoreCryptoManager.rsaCryptoInstance()
        // The private key is loaded by the alias stored with the pending authorization, and the
        // decrypted encOtp is sent under "signedOtp".
        val privateKey = rsaManager.loadKey(pendingAuth.keyAlias)
        intent.putExtra(
            "signedOtp",
            rsaManager.decrypt(pendingAuth.encOtp, privateKey, true)
        )
        intent.putExtra("authConfirmed", confirmation)
        intent.putExtra("authId", pendingAuth.authId)
        // The dialog is shown before the service starts and is dismissed only by the success or
        // failure receiver.
        progressDialog?.show()
        startService(intent)
    }

    class ScaVerificationSuccess : BroadcastReceiver() {
        lateinit var act: ScaVerificationActivity
        override fun onReceive(context: Context?, intent: Intent?) {
            act.progressDialog?.dismiss()
            // A null intent or a missing extra counts as declined and leads to the declined
            // fragment.
            if (intent?.getBooleanExtra("authConfirmed", false) == true) {
                // The cast throws if the global registry holds no MapCoreWebViewPlugin under that
                // name.
                val webView = (MapCorePluginRegistry.instance()
                    .lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME) as MapCoreWebViewPlugin).webView
                // The URL is plain string concatenation of host and the resource string, so any
                // separator must already be in one of them.
                webView.loadUrl(act.host + act.resources.getString(R.string.sca_verification_success_target_url))
                act.finish()

            } else {
                act.handleFragmentAction(
                    ScaVerificationDeclinedFragment.newInstance(act.userLoggedIn),
                    R.id.frameLayoutContent,
                    SingleFragmentActivity.FragmentAction.REPLACE
                )
            }
        }

        fun setActivity(scaVerificationActivity: ScaVerificationActivity) {
            this.act = scaVerificationActivity

        }
    }

    class ScaVerificationFailed : BroadcastReceiver() {
        lateinit var act: ScaVerificationActivity

        /**
         * Any error broadcast shows the failed fragment, and the intent's contents are ignored.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            act.progressDialog?.dismiss()
            act.handleFragmentAction(
                ScaVerificationFailedFragment(),
                R.id.frameLayoutContent,
                SingleFragmentActivity.FragmentAction.REPLACE
            )
        }

        fun setActivity(scaVerificationActivity: ScaVerificationActivity) {
            this.act = scaVerificationActivity
        }
    }

    /**
     * Begins a transaction, applies func to it, then commits it.
     */
    inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
        val fragmentTransaction = beginTransaction()
        fragmentTransaction.func()
        fragmentTransaction.commit()
    }

    override fun onFragmentInteraction(uri: Uri) {}


    // endregion

    // region Ending

    override fun onDestroy() {
        mActivityState.setChangeState(activityName, false)
        // The receivers are unregistered from the same manager they were registered on, so no
        // broadcast reaches a destroyed activity.
        localBroadcastManager.unregisterReceiver(scaVerificationRequestSuccessReceiver)
        localBroadcastManager.unregisterReceiver(scaVerificationRequestFailedReceiver)
        localBroadcastManager.unregisterReceiver(
            finishActivityReceiver
        )
        super.onDestroy()
    }

    /**
     * The back press is swallowed, so the screen can only be left through the fragments, a service
     * result or the "finishActivity" broadcast.
     */
    override fun onBackPressed() {
        // disable back button
    }
    // endregion
}
