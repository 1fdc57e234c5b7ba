/*
 * Picks how a TAN is fetched once the alias list arrives: with no alias or one alias it asks
 * dkbTanManager for a TAN at once, and with several it shows a selection screen. For the selection
 * case it first switches which receiver handles BROADCAST_RETRIEVE_TAN results.
 */
package com.selrinix.dkbtan.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selrinix.dkbtan.DkbTanManager
import com.selrinix.dkbtan.R
import com.selrinix.dkbtan.TanActivity
import com.selrinix.dkbtan.TanAliasSelectionFragment
import com.selrinix.dkbtan.objects.Tan
import com.selrinix.dkbtan.objects.TanMethod

class ListTanAliasesReceiver : BroadcastReceiver() {

    private val TAG = "ListTanAliasesReceiver"

    lateinit var act: TanActivity
    lateinit var supportFragmentManager: FragmentManager


    override fun onReceive(context: Context, intent: Intent) {
        act.tanAliases = intent.extras!!.getStringArray("tanAliases")!!

        if (act.tanAliases.size == 0) {
            // With no alias, retrieval runs with a null alias.
            act.dkbTanManager!!.retrieveTan(null)
        } else if (act.tanAliases.size == 1) {
            act.dkbTanManager!!.retrieveTan(act.tanAliases[0])
        } else {
            // The swap comes before the fragment is shown, so any later BROADCAST_RETRIEVE_TAN
            // result reaches tanAliasSelectionReceiver instead of retrieveTanReceiver.
            val instance = LocalBroadcastManager.getInstance(act)
            instance.unregisterReceiver(act.retrieveTanReceiver)

            val instance2 = LocalBroadcastManager.getInstance(act)
            instance2.registerReceiver(act.tanAliasSelectionReceiver, IntentFilter(DkbTanManager.BROADCAST_RETRIEVE_TAN))

            // act.tan holds a push TAN object before any alias is chosen.
            act.tan = Tan(TanMethod.PUSHTAN)
            act.hideLoadingSpinner()

            act.tanAliasSelectionFragment = TanAliasSelectionFragment.newInstance()
            act.tanAliasSelectionFragment!!.tanAliases = act.tanAliases
            // commitNow applies the replacement synchronously, so the fragment is in place when
            // onReceive returns.
            supportFragmentManager.beginTransaction()
                .replace(R.id.frameLayoutContent, act.tanAliasSelectionFragment!!)
                .commitNow()
        }
    }
}
