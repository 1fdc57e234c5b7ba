/*
 * Shows confirm and decline buttons for a pending login. Either button calls answer, which
 * disables both and passes the choice to the hosting ScaVerificationActivity. newInstance stores
 * the host and a session-and-server-id map in the arguments bundle.
 */
package com.selrinix.dkbsca.verification

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.selrinix.dkbsca.R
import java.util.HashMap

/**
 * Keys under which newInstance stores its arguments in the bundle.
 */
private const val ARG_HOST = "paramHost"
private const val ARG_SESSIONANDSERVERID = "paramSessionAndServerId"

/**
 * Asks the user to confirm or decline the pending login; the answer is signed and sent by
 * ScaVerificationActivity.sendLoginVerificationResponse.
 */
class ScaVerificationFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sca_verification, container, false)
        // Confirm passes true and decline passes false.
        view.findViewById<View>(R.id.sca_verification_confirm).setOnClickListener { answer(view, true) }
        view.findViewById<View>(R.id.sca_verification_decline).setOnClickListener { answer(view, false) }
        return view
    }

    /**
     * Must be hosted by ScaVerificationActivity; any other host, or a detached fragment, makes the
     * cast throw.
     */
    private fun answer(view: View, confirmed: Boolean) {
        // Both buttons are disabled, so one request is sent per pending login.
        view.findViewById<View>(R.id.sca_verification_confirm).isEnabled = false
        view.findViewById<View>(R.id.sca_verification_decline).isEnabled = false
        (activity as ScaVerificationActivity).sendLoginVerificationResponse(confirmed)
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        @JvmStatic
        fun newInstance(host: String, sessionAndServerID: HashMap<String, String>) =
            ScaVerificationFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_HOST, host)
                    // HashMap is Serializable, so the map can go into the bundle as it is.
                    putSerializable(ARG_SESSIONANDSERVERID, sessionAndServerID)
                }
            }
    }
}
