/*
 * Shows a card transaction's details so the user can approve or reject it, and passes the choice
 * and the outcome through local broadcasts. newInstance packs six strings into the arguments
 * bundle, onCreate copies them into fields, and onCreateView writes them into text views and wires
 * two buttons. Confirm sends an authenticateTransaction broadcast with confirmed true. Cancel
 * first asks in a dialog, then sends the same broadcast with confirmed false and closes the
 * activity as cancelled. The receiver, registered in onAttach and removed in onDetach, waits for
 * transactionResult and then either shows an error dialog that closes the activity or swaps in
 * SecureCardConfirmFragment with the same six values.
 */
package com.selrinix.mapdkb3dsecure

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selrinix.mapcorepersistence.MapCorePersistenceManager

/**
 * Bundle keys used both when writing arguments, in newInstance and in the success branch, and when
 * reading them in onCreate, so both sides use the same names.
 */
private const val ARG_ID = "id"
private const val ARG_AMOUNT = "paramAmount"
private const val ARG_CURRENCY = "paramCurrency"
private const val ARG_DATETIME = "paramDatetime"
private const val ARG_CREDITCARDNO = "paramCreditCardNo"
private const val ARG_MERCHANT = "paramMerchant"

/**
 * A simple [Fragment] subclass.
 * Use the [SecureCardFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class SecureCardFragment : Fragment() {
    /**
     * All six stay null if the fragment was created without arguments; the text views then show
     * empty text and the broadcasts carry a null authID.
     */
    private var id: String? = null
    private var amount: String? = null
    private var currency: String? = null
    private var datetime: String? = null
    private var creditcardno: String? = null
    private var merchant: String? = null
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Assigned in onCreateView, so reading it before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cancelBtn: Button
    /**
     * Assigned in onAttach; onDetach relies on that to unregister the receiver.
     */
    private lateinit var localBroadcastManager: LocalBroadcastManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            id = it.getString(ARG_ID)
            amount = it.getString(ARG_AMOUNT)
            currency = it.getString(ARG_CURRENCY)
            datetime = it.getString(ARG_DATETIME)
            creditcardno = it.getString(ARG_CREDITCARDNO)
            merchant = it.getString(ARG_MERCHANT)
        }
    }

    /**
     * Handles the transactionResult broadcast, and runs only between registration in onAttach and
     * removal in onDetach.
     */
    private val transactionResult = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A missing succeeded extra reads as false, so it takes the error path.
            val succeeded = intent!!.getBooleanExtra("succeeded", false)
            if (succeeded == false) {
                val builder = AlertDialog.Builder(this@SecureCardFragment.context!!)
                        .setTitle(getString(R.string.secure_card_error_dialog_titel))
                        .setMessage(getString(R.string.secure_card_error_dialog_text))
                        .setCancelable(false)

                        // Set up the buttons
                        .setPositiveButton("Zurück zum Banking",
                                DialogInterface.OnClickListener { di, i ->
                                    val resultIntent = Intent()
                                    // Reports RESULT_CANCELED with an empty intent to the caller
                                    // of the activity, then closes it; the dialog is not
                                    // cancelable, so this button is the only way out.
                                    activity!!.setResult(Activity.RESULT_CANCELED, resultIntent)
                                    activity!!.finish()
                                }).show()
            } else {

                // On success, the same six values go to the confirmation screen in a fresh
                // arguments bundle.
                val secureCardConfirmFragment = SecureCardConfirmFragment()

                // Pass the transaction details to the confirmation fragment
                val bundle = Bundle().apply {
                    putString(ARG_ID, id)
                    putString(ARG_AMOUNT, amount)
                    putString(ARG_CURRENCY, currency)
                    putString(ARG_DATETIME, datetime)
                    putString(ARG_CREDITCARDNO, creditcardno)
                    putString(ARG_MERCHANT, merchant)
                }

                secureCardConfirmFragment.arguments = bundle

                // Replaces whatever sits in frameLayoutContent, so the host layout must contain
                // that container; addToBackStack lets Back return to this fragment.
                val fragmentManager = fragmentManager!!
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                fragmentTransaction.replace(R.id.frameLayoutContent, secureCardConfirmFragment)
                fragmentTransaction.addToBackStack(null)
                // commitAllowingStateLoss lets the swap run even if the broadcast arrives after
                // the activity has saved its state, though the change may then not be restored.
                fragmentTransaction.commitAllowingStateLoss()
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView =  inflater.inflate(R.layout.fragment_secure_card, container, false)

        // Both buttons must exist in fragment_secure_card, or the calls made on them afterwards
        // fail with a NullPointerException.
        val confirmBtn = rootView.findViewById<Button>(R.id.secure_card_confirm_btn)
        cancelBtn = rootView.findViewById<Button>(R.id.secure_card_cancel_btn)

        val sumView = rootView.findViewById<TextView>(R.id.secure_card_amount)
        // Values are shown exactly as passed, with no formatting; amount and currency sit in
        // separate views.
        sumView.text=amount

        val currencyView = rootView.findViewById<TextView>(R.id.secure_card_currency)
        currencyView.text=currency

        val datetimeView = rootView.findViewById<TextView>(R.id.secure_card_datetime)
        datetimeView.text=datetime

        val creditcardnoView = rootView.findViewById<TextView>(R.id.secure_card_number)
        creditcardnoView.text=creditcardno

        val merchantView = rootView.findViewById<TextView>(R.id.secure_card_shop_name)
        merchantView.text=merchant

        // Cancel asks first: Zurück only closes the dialog, while OK reports the rejection and
        // ends the activity.
        cancelBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {

                // Setup yes/no dialog
                val builder = AlertDialog.Builder(context!!)
                        .setTitle(getString(R.string.secure_card_cancel_dialog_titel))
                        .setMessage(getString(R.string.secure_card_cancel_dialog_text))
                        // Set up the buttons
                        .setPositiveButton("OK", DialogInterface.OnClickListener { di, i ->
                            val localBroadcastManager = LocalBroadcastManager.getInstance(context!!)
                            // Same action name as the confirm path, told apart by confirmed=false;
                            // authID carries the id from the arguments.
                            val authenticateSender = Intent("authenticateTransaction").putExtra("authID", id).putExtra("confirmed", false)
                            localBroadcastManager.sendBroadcast(authenticateSender)
                            val resultIntent = Intent()
                            activity!!.setResult(Activity.RESULT_CANCELED, resultIntent)
                            // Unlike confirm, rejection does not wait for transactionResult; the
                            // activity finishes right after sending.
                            activity!!.finish()
                        })
                        .setNegativeButton("Zurück", null).show()
            }
        });

        confirmBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                val localBroadcastManager = LocalBroadcastManager.getInstance(context!!)
                // Confirm only sends the request and leaves the screen as it is; the next step is
                // chosen when transactionResult reaches the receiver.
                val authenticateSender = Intent("authenticateTransaction").putExtra("authID", id).putExtra("confirmed", true)
                localBroadcastManager.sendBroadcast(authenticateSender)
            }
        });

        return rootView
    }

    /**
     * onAttach requires the host context to implement this.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Removes the persisted transObj entry each time the fragment attaches, before the
        // receiver is registered.
        MapCorePersistenceManager.instance(activity!!.applicationContext).remove("transObj")
        localBroadcastManager = LocalBroadcastManager.getInstance(context)
        // Registering here and unregistering in onDetach tie result handling to the attached
        // lifetime.
        localBroadcastManager.registerReceiver(transactionResult, IntentFilter("transactionResult"))

        // A host without the interface fails at once with a RuntimeException naming the context.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Pairs with the registerReceiver call in onAttach, so no result is handled after
        // detaching.
        localBroadcastManager.unregisterReceiver(transactionResult)
        listener = null
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param id Transaction id.
         * @param amount Transaction amount.
         * @param currency Transaction currency.
         * @param dateTime Transaction date and time.
         * @param maskedCreditcardNo Masked credit card number.
         * @param merchant Merchant name.
         * @return A new instance of fragment SecureCardFragment.
         */
        @JvmStatic
        fun newInstance(id: String, amount: String, currency: String, dateTime: String, maskedCreditcardNo: String, merchant: String) =
                SecureCardFragment().apply {
                    // Each value is stored under its ARG_ key and read back in onCreate, also when
                    // the system recreates the fragment.
                    arguments = Bundle().apply {
                        putString(ARG_ID, id)
                        putString(ARG_AMOUNT, amount)
                        putString(ARG_CURRENCY, currency)
                        putString(ARG_DATETIME, dateTime)
                        // The masked number is stored under the credit card key and later shown
                        // unchanged in secure_card_number.
                        putString(ARG_CREDITCARDNO, maskedCreditcardNo)
                        putString(ARG_MERCHANT, merchant)
                    }
                }
    }
}
