package com.selrinix.dkbsca.binding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.selrinix.dkbsca.R

/**
 * Shows that the SCA login succeeded without a binding; the parent closes the activity 2 s later.
 */
class ScaLoginSuccessFragment : ScaBindingResultFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_sca_login_success, container, false)
}
