/*
 * Shows the declined-login screen. The message depends on a logged-in flag that newInstance puts
 * in the arguments, and the close link finishes the hosting activity.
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

private const val ARG_USER_LOGGED_IN = "userLoggedIn"

/**
 * Tells that the login was declined (a logged-in user keeps the current session); the link
 * closes the verification activity.
 */
class ScaVerificationDeclinedFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sca_verification_result, container, false)
        // A missing argument bundle or missing flag counts as false and selects the general
        // declined text.
        view.findViewById<TextView>(R.id.sca_verification_message).setText(
            if (arguments?.getBoolean(ARG_USER_LOGGED_IN) == true) R.string.sca_verification_declined_logged_in
            else R.string.sca_verification_declined)
        // When the fragment is detached, activity is null and the click does nothing.
        view.findViewById<View>(R.id.sca_verification_close).setOnClickListener { activity?.finish() }
        return view
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        @JvmStatic
        fun newInstance(userLoggedIn: Boolean) = ScaVerificationDeclinedFragment().apply {
            // Keeping the flag in the arguments bundle lets it survive when the framework
            // recreates the fragment.
            arguments = Bundle().apply { putBoolean(ARG_USER_LOGGED_IN, userLoggedIn) }
        }
    }
}
