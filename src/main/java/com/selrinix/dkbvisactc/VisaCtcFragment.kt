/*
 * Base for the card-detail screens. It reads the card index from its arguments, binds to
 * VisaCtcActivity once the view exists, and switches the toolbar to back-arrow mode without the
 * close button. Subclasses implement syncControls, enableControls and disableControls, which the
 * activity and the receivers call to reflect card updates. updateUserChanges lets subclasses tell
 * user edits from programmatic ones.
 */
package com.selrinix.dkbvisactc

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import com.selrinix.map.networkmanager.NetworkManager
import com.selrinix.map_custom_components.MapSwitchMultilineCellView

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [VisaCtcFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 *
 */
abstract class VisaCtcFragment : Fragment() {
    /**
     * Index into the adapter's cards, taken from the ARG_PARAM1 argument; it stays 0 when there
     * are no arguments.
     */
    protected var pos: Int = 0

    protected var listener: OnFragmentInteractionListener? = null
    lateinit var act: VisaCtcActivity

    /**
     * While false, control changes come from syncing rather than the user, and subclasses skip
     * sending them. A touch-down sets it back to true.
     */
    protected var updateUserChanges = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            pos = it.getInt(ARG_PARAM1)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        act = activity as VisaCtcActivity

        // The check runs on the context, but the listener stored is the activity cast above; a
        // host that is not a listener throws.
        if (context is OnFragmentInteractionListener) {
            listener = act
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        act.showBackButton()
        act.hideCloseButton()
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    override fun onDetach() {
        // Resets the adapter's subtitles for this card when the screen goes away.
        act.viewPageVisaCtcAdapter.initSubtitles(pos)
        super.onDetach()
        listener = null
    }

    abstract fun syncControls(delay: Long?, afterSyncRunnable: Runnable? = null)

    abstract fun enableControls()

    abstract fun disableControls()

    protected fun showSpinner(switchCell: MapSwitchMultilineCellView) {
        switchCell.progessbarRightSettingsCell.visibility = View.VISIBLE
        switchCell.switchSettingsCell.visibility = View.INVISIBLE
    }

    protected fun hideSpinner(switchCell: MapSwitchMultilineCellView) {
        switchCell.progessbarRightSettingsCell.visibility = View.INVISIBLE
        switchCell.switchSettingsCell.visibility = View.VISIBLE
    }

    /**
     * On release without internet, the network error is reported through the manager and true is
     * returned. This consumes the touch, so the control does not toggle. With internet, false lets
     * the view handle the touch normally.
     */
    protected fun initOnTouchEventForView(v: View) {
        v.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, m: MotionEvent): Boolean {
                if (m.action == MotionEvent.ACTION_DOWN) {
                    updateUserChanges = true
                } else if (m.action == MotionEvent.ACTION_UP) {
                    val intent = Intent(DkbVisaCtcManager.BROADCAST_ERROR_HANDLING)

                    if (!NetworkManager(context).isInternetAvailable())
                        act.dkbVisaCtcManager.handleNetworkError(intent)

                    return !NetworkManager(context).isInternetAvailable()
                }

                return false
            }
        })
    }

    companion object {
        // the fragment initialization parameters
        const val ARG_PARAM1 = "selectedCardPos"
    }
}
