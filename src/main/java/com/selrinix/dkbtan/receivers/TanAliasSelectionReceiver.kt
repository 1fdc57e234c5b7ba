package com.selrinix.dkbtan.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.fragment.app.FragmentManager

import com.selrinix.dkbtan.R
import com.selrinix.dkbtan.TanActivity
import com.selrinix.dkbtan.TanFragment
import com.selrinix.dkbtan.objects.Tan

class TanAliasSelectionReceiver : BroadcastReceiver() {

    private val TAG = "TanAliasSelectionRcv"

    lateinit var act: TanActivity
    lateinit var supportFragmentManager: FragmentManager


    override fun onReceive(context: Context, intent: Intent) {
        // act.tan is updated on every broadcast, even when no fragment change follows.
        act.tan = intent.getSerializableExtra("tan") as Tan

        val currentFragment = supportFragmentManager.findFragmentById(R.id.frameLayoutContent)
        // Shows the TAN screen only once; a later result (a new order after a wrong TAN) is
        // rendered in the shown TanFragment.
        if (currentFragment !is TanFragment) {
            act.showTanFragment(true)
        } else {
            currentFragment.renderDescription()
        }
    }
}
