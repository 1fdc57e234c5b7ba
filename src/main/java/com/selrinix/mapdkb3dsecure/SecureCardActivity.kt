/*
 * Hosts the card screens: on first creation it parses the transObj extra as JSON into a
 * SecureCardTransaction with Gson, then adds a SecureCardFragment built from its fields to the
 * content frame. Rotation is locked while the activity is resumed and released on pause. The back
 * button is routed by whichever fragment currently fills the frame.
 */
package com.selrinix.mapdkb3dsecure

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.gson.Gson

class SecureCardActivity : AppCompatActivity(),
    SecureCardFragment.OnFragmentInteractionListener,
    SecureCardConfirmFragment.OnFragmentInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppFullScreenTheme)
        setContentView(R.layout.activity_secure_card)
        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            val extras = this.intent.extras
            // Without extras the input is an empty string, and Gson returns null for empty or null
            // input, so no fragment is added in that case.
            val str = if (extras != null) extras.getString("transObj") else ""
            val secureCardTransaction = Gson().fromJson<SecureCardTransaction>(
                str,
                SecureCardTransaction::class.java
            )
            secureCardTransaction?.also {sct ->
                supportFragmentManager.inTransaction {
                    add(
                        R.id.frameLayoutContent,
                        SecureCardFragment.newInstance(
                            sct.id,
                            sct.amount,
                            sct.currency,
                            sct.dateTime,
                            sct.maskedCreditcardNo,
                            sct.merchant
                        ),
                        "secureCard"
                    )
                }
            }
        }

    }

    override fun onResume() {
        // NOSENSOR ignores physical rotation while the screen is in front; onPause hands
        // orientation back to the sensor.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        super.onResume()
    }

    override fun onPause() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        super.onPause()
    }

    /**
     * Runs the block on a new transaction and commits it; commit is asynchronous, so the fragment
     * is not yet in the frame when this returns.
     */
    inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
        val fragmentTransaction = beginTransaction()
        fragmentTransaction.func()
        fragmentTransaction.commit()
    }

    /**
     * On the confirmation screen, back finishes with RESULT_OK. Otherwise back acts as the cancel
     * button of the SecureCardFragment in the frame, or behaves normally when the frame is empty.
     */
    override fun onBackPressed() {
        val intent = Intent()
        (supportFragmentManager.findFragmentById(R.id.frameLayoutContent) as? SecureCardConfirmFragment)?.also {
            // Gives the same RESULT_OK and empty Intent as the confirm fragment's close button.
            setResult(Activity.RESULT_OK, intent)
            finish()
        } ?: run {
            (supportFragmentManager.findFragmentById(R.id.frameLayoutContent) as? SecureCardFragment)?.cancelBtn?.callOnClick()
                ?: super.onBackPressed()
        }
    }

    /**
     * Satisfies both fragments' listener interfaces and does nothing.
     */
    override fun onFragmentInteraction(uri: Uri) {
    }

}
