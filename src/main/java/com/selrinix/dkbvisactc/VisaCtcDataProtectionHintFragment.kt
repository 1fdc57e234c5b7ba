/*
 * Full-screen hint that handleDataProtectionHint shows once, with the toolbar hidden. Its button
 * removes the fragment and shows the toolbar again, and LinkMovementMethod makes links in the
 * message text tappable.
 */
package com.selrinix.dkbvisactc

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

class VisaCtcDataProtectionHintFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_data_protection_hint, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Button>(R.id.button).setOnClickListener {

            (activity as VisaCtcActivity).supportFragmentManager.beginTransaction().remove(this)
                .commit()

            // Visibility is restored here because handleDataProtectionHint set the toolbar to GONE
            // before adding this fragment.
            val tb = (activity as VisaCtcActivity).findViewById<Toolbar>(R.id.toolbar)
            tb.visibility = View.VISIBLE
        }

        val selectableTextView = requireView().findViewById<TextView>(R.id.message)
        selectableTextView.movementMethod = LinkMovementMethod.getInstance()
    }
}
