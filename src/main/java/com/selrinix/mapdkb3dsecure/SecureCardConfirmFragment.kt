/*
 * Shows a confirmed transaction's amount with currency, date and time, masked card number and
 * merchant, all read from the fragment's argument bundle. Pressing its close button finishes the
 * host activity with RESULT_OK. onAttach requires the host to implement the listener interface,
 * which SecureCardActivity does, and onDetach clears that reference.
 */
package com.selrinix.mapdkb3dsecure

import android.app.Activity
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

/**
 * Keys under which the argument bundle must hold each value for onCreateView to find it.
 */
private const val ARG_DATETIME = "paramDatetime"
private const val ARG_CURRENCY = "paramCurrency"
private const val ARG_AMOUNT = "paramAmount"
private const val ARG_MERCHANT = "paramMerchant"
private const val ARG_CREDITCARDNO = "paramCreditCardNo"

/**
 * Each field is filled from the arguments in onCreateView, so all of them are null before the view
 * exists.
 */
class SecureCardConfirmFragment : Fragment() {
    private var amount: String? = null
    private var currency: String? = null
    private var datetime: String? = null
    private var merchant: String? = null
    private var creditcardno: String? = null

    /**
     * Held only between onAttach and onDetach.
     */
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_secure_card_confirm, container, false)

        val cancelBtn: Button = view.findViewById<View>(R.id.secure_card_close_btn) as Button
        // Arguments must be set before the view is created, or this assertion throws; a missing
        // key leaves its field null, which a label then shows as the text null, for example null
        // EUR.
        val bundle = arguments!!
        amount = bundle.getString(ARG_AMOUNT)
        currency = bundle.getString(ARG_CURRENCY)
        datetime = bundle.getString(ARG_DATETIME)
        creditcardno = bundle.getString(ARG_CREDITCARDNO)
        merchant = bundle.getString(ARG_MERCHANT)

        // Closing ends the whole activity, not just this fragment, and returns the same result as
        // pressing back on this screen.
        cancelBtn.setOnClickListener {
            val intent = Intent()
            activity!!.setResult(Activity.RESULT_OK, intent)
            activity!!.finish()
        }

        (view.findViewById<View>(R.id.secure_card_confirm_amount_currency) as TextView).text =
            "$amount $currency"
        (view.findViewById<View>(R.id.secure_card_confirm_card_datetime) as TextView).text =
            datetime
        (view.findViewById<View>(R.id.secure_card_confirm_card_number) as TextView).text =
            creditcardno
        (view.findViewById<View>(R.id.secure_card_confirm_shop_name) as TextView).text =
            merchant


        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throwing here exposes a host that lacks the interface as soon as the fragment attaches.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Factory method to create a new instance of this fragment
         * with an empty arguments bundle.
         *
         * @return A new instance of fragment SecureCardConfirmFragment.
         */
        @JvmStatic
        fun newInstance(
            param1: String,
            param2: String
        ) = SecureCardConfirmFragment().apply {
            // The bundle is not null, as the assertion in onCreateView requires, but it holds none
            // of the ARG_ keys.
            arguments = Bundle().apply {
            }
        }
    }
}
