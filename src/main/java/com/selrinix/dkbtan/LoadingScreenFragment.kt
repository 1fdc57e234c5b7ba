/*
 * Must be hosted by a TanActivity. onViewCreated shows a progress dialog and, on the placeholder's
 * first global layout, reads the activity's dkbTanManager.defaultSignMethod. onDestroyView
 * dismisses that dialog so it does not outlive the fragment's view.
 */
package com.selrinix.dkbtan

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * Blank loading screen holding a placeholder text view. Once its global layout is done, the
 * default sign method is requested while a progress dialog is shown.
 */
class LoadingScreenFragment : Fragment() {
    var LOG_TAG = "LoadingScreenFragment"
    var tanActivity: TanActivity? = null
    var progressDialog: AlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_loading_screen, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        tanActivity = activity as TanActivity
        progressDialog = getProgressDialog(tanActivity!!)
        progressDialog?.show()
        // The placeholder is looked up in the activity's view hierarchy, not in the fragment's
        // root view.
        val headline = tanActivity!!.findViewById<View>(R.id.placeholder) as TextView
        headline.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                (context as TanActivity).dkbTanManager!!.defaultSignMethod
                // Removing the listener after the first callback means the sign method is read
                // once per view creation; otherwise it would be read on every layout pass.
                headline.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    override fun onDestroyView() {
        // The dialog is dismissed before the view is torn down, so its window is not left attached
        // to a destroyed screen.
        progressDialog?.dismiss()
        progressDialog = null
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "LoadingScreenFragment"
        fun newInstance(): LoadingScreenFragment {
            return LoadingScreenFragment()
        }
    }
}
