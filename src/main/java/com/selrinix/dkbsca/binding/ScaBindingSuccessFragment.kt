package com.selrinix.dkbsca.binding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.selrinix.dkbsca.R

/**
 * Shows that the device is now bound; the parent closes the binding activity 2 s later.
 */
class ScaBindingSuccessFragment : ScaBindingResultFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_sca_binding_success, container, false)
}
