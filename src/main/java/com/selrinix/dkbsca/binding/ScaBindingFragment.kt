/*
 * Shows a screen that starts TanActivity in one of two modes, chosen by the optional flag in the
 * fragment arguments. In optional mode the screen shows a start button and a close button.
 * Otherwise it shows a login button, which also forwards the preallocateBinding and hasBinding
 * flags. newInstance packs five values into the arguments Bundle, onCreate reads them back into
 * fields, and onCreateView wires the buttons from those fields. Each button disables and dims
 * itself when tapped, and onResume enables both again when the user comes back. The host must be a
 * ScaBindingActivity that implements OnFragmentInteractionListener.
 */
package com.selrinix.dkbsca.binding

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selrinix.dkbsca.R
import com.selrinix.dkbtan.TanActivity
import com.selrinix.dkbtan.objects.TransactionMethod

import java.io.Serializable
import java.util.HashMap

private const val ARG_OPT = "paramOptional"
private const val ARG_HOST = "paramHost"
private const val ARG_SESSIONANDSERVERID = "paramSessionAndServerId"
private const val ARG_PREALLOCATE_BINDING = "preallocateBinding"
private const val ARG_HAS_BINDING = "hasBinding"

class ScaBindingFragment() : Fragment() {
    private var optional: Boolean? = null
    private var host: String? = null
    private var sessionandserverid: HashMap<String, String>? = null
    private var preallocateBinding: Boolean? = null
    private var hasBinding: Boolean? = null
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments every field stays null, so the screen falls back to the login path and
        // sends null extras.
        arguments?.let {
            // getBoolean returns false when the key is absent, so a Bundle missing a flag reads as
            // false, not null.
            optional = it.getBoolean(ARG_OPT)
            host = it.getString(ARG_HOST)
            // newInstance accepts any Serializable, but the value is read back here as a HashMap,
            // so callers must store a HashMap under this key.
            sessionandserverid = it.getSerializable(ARG_SESSIONANDSERVERID) as HashMap<String, String>
            preallocateBinding = it.getBoolean(ARG_PREALLOCATE_BINDING)
            hasBinding = it.getBoolean(ARG_HAS_BINDING)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_sca_binding, container, false)
        // Only true selects optional mode; false or null both lead to the login button below.
        if (optional == true) {
            val startBtn = view.findViewById<Button>(R.id.button_start_sca_binding)
            startBtn.visibility = View.VISIBLE
            val closeButton = view.findViewById<TextView>(R.id.close_button)
            closeButton.visibility = View.VISIBLE
            startBtn.setOnClickListener {
                // Dimming to 0.4 alpha and disabling the button stops a second launch while
                // TanActivity opens; onResume restores both settings.
                startBtn.isEnabled = false
                startBtn.alpha = 0.4f
                // The launch goes through ScaBindingActivity's startActivityForResult with its
                // TAN_Request_Code, so the result reaches the activity and not this fragment.
                val intent = Intent(activity, TanActivity::class.java)
                intent.putExtra("titleText", " ")
                intent.putExtra("host", host)
                // The cast to Serializable selects the putExtra overload for Serializable values,
                // so the map travels as one extra.
                intent.putExtra("sessionAndServerID", sessionandserverid as java.io.Serializable?)
                // Only the transaction method differs between the two branches, apart from the two
                // binding flags, which only the login path adds.
                intent.putExtra("transactionMethod", TransactionMethod.SCA_BINDING_OPT.value)
                (context as ScaBindingActivity).startActivityForResult(
                    intent,
                    (context as ScaBindingActivity).TAN_Request_Code
                )
            }
            // closeActivity sends the same finished broadcast as ScaBindingResultFragment, once, so
            // receivers see one signal whether the user closes or completes binding.
            closeButton.setOnClickListener {
                // The cast throws ClassCastException if the fragment sits in any activity other
                // than ScaBindingActivity.
                val context = this@ScaBindingFragment.context as ScaBindingActivity
                context.closeActivity()
            }
        } else {
            val loginButton = view.findViewById<Button>(R.id.button_start_sca_login)
            loginButton.visibility = View.VISIBLE
            loginButton.setOnClickListener {
                loginButton.isEnabled = false
                loginButton.alpha = 0.4f
                val intent = Intent(activity, TanActivity::class.java)
                intent.putExtra("titleText", " ")
                intent.putExtra("host", host)
                intent.putExtra("sessionAndServerID", sessionandserverid as java.io.Serializable?)
                intent.putExtra(
                    "transactionMethod",
                    TransactionMethod.SCA_BINDING.value
                )
                // The boxed Boolean is stored as a Serializable extra, not as a primitive boolean
                // extra, so a null field is passed through as null.
                intent.putExtra("preallocateBinding", preallocateBinding as java.io.Serializable?)
                intent.putExtra("hasBinding", hasBinding as java.io.Serializable?)
                (context as ScaBindingActivity).startActivityForResult(
                    intent,
                    (context as ScaBindingActivity).TAN_Request_Code
                )
            }
        }
        return view
    }

    /**
     * This does nothing while the fragment is detached, because the listener is null then.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a context that does not implement the listener fails at once, so later
        // callbacks can rely on it.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        @JvmStatic
        fun newInstance(
            paramOpt: Boolean,
            paramHost: String,
            paramSessionAndServerId: Serializable,
            preallocateBinding: Boolean,
            hasBinding: Boolean
        ) =
            ScaBindingFragment().apply {
                // These keys must match the ones onCreate reads. The arguments Bundle is restored
                // when the fragment is recreated, so values passed this way survive, unlike
                // constructor parameters.
                arguments = Bundle().apply {
                    putBoolean(ARG_OPT, paramOpt)
                    putString(ARG_HOST, paramHost)
                    putSerializable(ARG_SESSIONANDSERVERID, paramSessionAndServerId)
                    putBoolean(ARG_PREALLOCATE_BINDING, preallocateBinding)
                    putBoolean(ARG_HAS_BINDING, hasBinding)
                }
            }
    }

    override fun onResume() {
        super.onResume()
        // Both buttons are reset no matter which mode is active, so whichever one was disabled on
        // tap works again after TanActivity returns.
        val buttonScaBinding: Button = activity!!.findViewById(R.id.button_start_sca_binding)
        buttonScaBinding?.isEnabled = true
        buttonScaBinding?.alpha = 1.0f
        val buttonScaLogin: Button = activity!!.findViewById(R.id.button_start_sca_login)
        buttonScaLogin?.isEnabled = true
        buttonScaLogin?.alpha = 1.0f
    }
}
