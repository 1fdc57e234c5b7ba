/*
 * Shows a confirmation screen and returns RESULT_OK with an empty Intent to the caller whether the
 * user taps the confirm button or presses back. FLAG_SECURE is cleared on resume and set again on
 * pause, so the window is blocked from screenshots and the recent-apps preview only while it is
 * not in the foreground.
 */
package com.selrinix.mapdkbgooglepay

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class GooglePaySuccessActivity : AppCompatActivity() {
    val TAG = "GooglePaySuccessActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_google_pay_success)
        (findViewById<View>(R.id.button_confirm) as Button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val resultIntent = Intent()
                setResult(AppCompatActivity.RESULT_OK, resultIntent)
                finish()
            }
        })
    }

  override fun onResume() {
    super.onResume()
    // Portrait is requested on every resume, not only once in onCreate.
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
  }
  override fun onPause() {
    super.onPause()
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
  }

  override fun onBackPressed() {
    val resultIntent = Intent()
    // The result must be set before super.onBackPressed finishes the activity, or the caller would
    // not receive RESULT_OK.
    setResult(AppCompatActivity.RESULT_OK, resultIntent)
    super.onBackPressed()
    finish()
  }
}
