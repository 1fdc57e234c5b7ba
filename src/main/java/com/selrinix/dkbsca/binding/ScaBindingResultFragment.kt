/*
 * Base class for result screens. It requires the host to implement OnFragmentInteractionListener,
 * and when the fragment attaches it schedules the host to close. Two seconds later it finishes the
 * activity and sends a local scaBindingFinished broadcast.
 */
package com.selrinix.dkbsca.binding

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

abstract class ScaBindingResultFragment : Fragment() {

    private var listener: OnFragmentInteractionListener? = null
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        // Close the hosting activity shortly after the result is shown
        Handler().postDelayed({
            // If the fragment has already been detached, activity is null and finish is skipped.
            // The broadcast is still sent, using the context captured in onAttach.
            activity?.finish()
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                Intent("com.selrinix.dkbsca.scaBindingFinished.BROADCAST")
            )
        }, 2000)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
