/*
 * Shows the failed-verification screen in the shared result layout, with a fixed message and a
 * close link that finishes the hosting activity.
 */
package com.selrinix.dkbsca.verification

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.selrinix.dkbsca.R

/**
 * Tells that the login could not be confirmed; the link closes the verification activity.
 */
class ScaVerificationFailedFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sca_verification_result, container, false)
        // Uses the same layout as the declined screen; only the message text differs.
        view.findViewById<TextView>(R.id.sca_verification_message).setText(R.string.sca_verification_failed)
        // When the fragment is detached, activity is null and the click does nothing.
        view.findViewById<View>(R.id.sca_verification_close).setOnClickListener { activity?.finish() }
        return view
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
