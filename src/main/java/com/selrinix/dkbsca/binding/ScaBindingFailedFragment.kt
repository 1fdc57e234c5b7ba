package com.selrinix.dkbsca.binding

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.selrinix.dkbsca.R

/**
 * Shows an error message and a link that closes the binding activity
 */
class ScaBindingFailedFragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null

    fun onButtonPressed(uri: Uri) {
        if (listener != null) {
            listener!!.onFragmentInteraction(uri)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v : View = inflater.inflate(R.layout.fragment_sca_binding_failed, container, false)

        val verbindungFreischaltenLink = v.findViewById(R.id.sca_failed_link) as TextView
        // The link goes through closeActivity, so the binding-finished broadcast is sent as well.
        // The host must be ScaBindingActivity.
        verbindungFreischaltenLink.setOnClickListener {
            (context as ScaBindingActivity).closeActivity()
        }
        
        return v
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener, or attaching fails with a RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that onButtonPressed after detach does nothing.
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
