/*
 * Builds one radio button per entry in tanAliases and keeps the select button dimmed and disabled
 * until an alias is checked. On click, it passes the checked button's text to
 * dkbTanManager.retrieveTan while a progress dialog is shown. tanAliases must be assigned before
 * onViewCreated, and the host must be a TanActivity.
 */
package com.selrinix.dkbtan

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Show list of existing tan alias devices.
 */
class TanAliasSelectionFragment : Fragment() {
    var LOG_TAG = "TanAliasSelectionFragment"
    var selectButton: Button? = null
    var radioGroup: RadioGroup? = null
    var tanActivity: TanActivity? = null
    /**
     * Must be non-null by the time onViewCreated runs, or the loop over it throws.
     */
    var tanAliases: Array<String>? = null
    var progressDialog: AlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_tan_alias_selection, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tanActivity = activity as TanActivity
        progressDialog = getProgressDialog(tanActivity!!)
        radioGroup = view.findViewById<View>(R.id.tan_alias_radio_group) as RadioGroup
        // Button ids are assigned as list indices in order, so three aliases get ids 0, 1 and 2;
        // the click handler later resolves the checked id back to a button.
        var id = 0
        for (tanAlias in tanAliases!!) {
            val rb = RadioButton(tanActivity)
            // This height is in pixels, not density-independent units.
            rb.height = 120
            // buttonTintList exists only from API 21, so older devices keep the default tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) rb.buttonTintList = ColorStateList
                .valueOf(ContextCompat.getColor(tanActivity!!, R.color.colorPrimary))
            rb.text = tanAlias
            rb.id = id++
            radioGroup?.addView(rb)
        }
        radioGroupOnCheckedChangeListener()
        selectButton = view.findViewById(R.id.button_select)
        // The dimmed alpha goes with the disabled state until the checked-change listener restores
        // both.
        selectButton?.alpha = 0.4f
        selectButton?.isEnabled = false
        selectButtonAddOnClickListener(tanActivity!!)
    }

    fun selectButtonAddOnClickListener(tanActivity: TanActivity) {
        if (selectButton != null) {
            selectButton!!.setOnClickListener {
                // Disabling on click blocks repeated retrieveTan calls until another checked
                // change re-enables the button.
                selectButton?.isEnabled = false
                selectButton?.alpha = 0.4f
                val selectedId = radioGroup?.checkedRadioButtonId
                // The button is enabled only after a check, so checkedRadioButtonId is not -1
                // here. The lookup goes through the activity's view hierarchy.
                val radioButton: RadioButton = tanActivity.findViewById(selectedId!!)
                progressDialog?.show()
                tanActivity.dkbTanManager!!.retrieveTan(radioButton.text.toString())
            }
        }
    }

    /**
     * Any checked change, including one to a different alias, fully enables the select button.
     */
    fun radioGroupOnCheckedChangeListener() {
        if (radioGroup != null) {
            radioGroup!!.setOnCheckedChangeListener { radioGroup, id ->
                selectButton?.alpha = 1.0f
                selectButton?.isEnabled = true
            }
        }
    }

    companion object {
        private const val TAG = "TanAliasSelectionFragment"
        fun newInstance(): TanAliasSelectionFragment {
            return TanAliasSelectionFragment()
        }
    }
}
