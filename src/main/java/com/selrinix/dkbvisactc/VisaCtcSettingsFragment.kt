/*
 * Shows four transaction-control switches (in shop, contactless, ATM, online) for the card at pos,
 * and starts a card update when the user flips one. onViewCreated sets the toolbar title, greys
 * the switches out if an update is already running, fills them from the card's stored controls,
 * and then attaches one listener per switch. Each listener shows a spinner, disables all four
 * switches, records the new setting and starts the update service; enableControls undoes this. The
 * updateUserChanges flag is cleared while syncControls writes switch states, so those writes are
 * not treated as user input.
 */
package com.selrinix.dkbvisactc

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.selrinix.dkbvisactc.utils.startDisableControlAnimation
import com.selrinix.dkbvisactc.utils.startEnableControlAnimation
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.TransactionControl
import com.selrinix.map_custom_components.MapSwitchMultilineCell

class VisaCtcSettingsFragment : VisaCtcFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_visa_ctc_settings, container, false)
        // Returning true consumes every touch that reaches the root view, so touches on empty
        // areas do not pass through to views behind this fragment.
        v.setOnTouchListener { _, _ -> true }

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The subtitle is the masked number of the card at pos in the pager adapter's card list.
        act.setToolbarTitle(getString(R.string.titleSettingsPageVisaCtc),
                act.viewPageVisaCtcAdapter.cards[pos].maskedCardNumber)

        // When an update is already in progress as the view is built, the switches start disabled
        // and unclickable.
        if (act.dkbVisaCtcManager.isUpdateRunning()) {
            disableControls()
        }

        // With a null delay the sync is still posted to a Handler, so it runs after the current
        // message rather than inline.
        syncControls(null)

        /**
         * Click listener on brick & mortar switch. Update brick & mortar option.
         */
        initOnTouchEventForView(this.view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_in_shop))
        // The listener acts only while updateUserChanges is true, so the isChecked writes in
        // syncControls do not start an update. The value sent is the negated switch state,
        // matching syncControls, which sets isChecked to !declineAll: checking the switch sends
        // false, and unchecking it sends true.
        this.view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_in_shop).switchCell.switchSettingsCell.setOnCheckedChangeListener { _, isChecked ->
            if (updateUserChanges) {
                showSpinner(this.view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_in_shop).switchCell)
                // All four cells are disabled, not just the one tapped, and they stay that way
                // until enableControls runs.
                disableControls()
                act.dkbVisaCtcManager.setBrickAndMortar(pos, !isChecked)
                act.dkbVisaCtcManager.startUpdateCardService()
            }
        }

        /**
         * Click listener on contactless switch. Update contactless option.
         */
        initOnTouchEventForView(this.view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_contactless))
        this.view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_contactless).switchCell.switchSettingsCell.setOnCheckedChangeListener { _, isChecked ->
            if (updateUserChanges) {
                showSpinner(this.view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_contactless).switchCell)
                disableControls()
                // The same negation applies here: unchecking contactless sends true.
                act.dkbVisaCtcManager.setContactless(pos, !isChecked)
                act.dkbVisaCtcManager.startUpdateCardService()
            }
        }

        /**
         * Click listener on atm switch. Update atm option.
         */
        initOnTouchEventForView(this.view!!.findViewById<MapSwitchMultilineCell>(R.id.atm_payment))
        this.view!!.findViewById<MapSwitchMultilineCell>(R.id.atm_payment).switchCell.switchSettingsCell.setOnCheckedChangeListener { _, isChecked ->
            if (updateUserChanges) {
                showSpinner(this.view!!.findViewById<MapSwitchMultilineCell>(R.id.atm_payment).switchCell)
                disableControls()
                act.dkbVisaCtcManager.setATMWithdrawal(pos, !isChecked)
                act.dkbVisaCtcManager.startUpdateCardService()
            }
        }

        /**
         * Click listener on ecommerce switch. Update ecommerce option.
         */
        initOnTouchEventForView(this.view!!.findViewById<MapSwitchMultilineCell>(R.id.online_payment))
        this.view!!.findViewById<MapSwitchMultilineCell>(R.id.online_payment).switchCell.switchSettingsCell.setOnCheckedChangeListener { _, isChecked ->
            if (updateUserChanges) {
                showSpinner(this.view!!.findViewById<MapSwitchMultilineCell>(R.id.online_payment).switchCell)
                disableControls()
                act.dkbVisaCtcManager.setECommerce(pos, !isChecked)
                act.dkbVisaCtcManager.startUpdateCardService()
            }
        }

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Fades out all four switch cells and makes them unclickable. The spinner shown by a listener
     * stays visible until enableControls hides it.
     */
    override fun disableControls() {
        startDisableControlAnimation(view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_in_shop))
        startDisableControlAnimation(view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_contactless))
        startDisableControlAnimation(view!!.findViewById<MapSwitchMultilineCell>(R.id.atm_payment))
        startDisableControlAnimation(view!!.findViewById<MapSwitchMultilineCell>(R.id.online_payment))
        view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_in_shop).setClickable(false)
        view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_contactless).setClickable(false)
        view!!.findViewById<MapSwitchMultilineCell>(R.id.atm_payment).setClickable(false)
        view!!.findViewById<MapSwitchMultilineCell>(R.id.online_payment).setClickable(false)
    }

    /**
     * Reverses disableControls for all four cells and also hides the spinner on each of them,
     * whichever switch started the update.
     */
    override fun enableControls() {
        startEnableControlAnimation(view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_in_shop))
        startEnableControlAnimation(view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_contactless))
        startEnableControlAnimation(view!!.findViewById<MapSwitchMultilineCell>(R.id.atm_payment))
        startEnableControlAnimation(view!!.findViewById<MapSwitchMultilineCell>(R.id.online_payment))
        view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_in_shop).setClickable(true)
        view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_contactless).setClickable(true)
        view!!.findViewById<MapSwitchMultilineCell>(R.id.atm_payment).setClickable(true)
        view!!.findViewById<MapSwitchMultilineCell>(R.id.online_payment).setClickable(true)
        hideSpinner(view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_in_shop).switchCell)
        hideSpinner(view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_contactless).switchCell)
        hideSpinner(view!!.findViewById<MapSwitchMultilineCell>(R.id.atm_payment).switchCell)
        hideSpinner(view!!.findViewById<MapSwitchMultilineCell>(R.id.online_payment).switchCell)
    }

    /**
     * The no-argument Handler posts to the calling thread's looper. For example, a null delay
     * becomes 0, and a delay of 500 runs the sync half a second later.
     */
    override fun syncControls(delay: Long?, afterSyncRunnable: Runnable?) {
        val actualDelay = delay ?: 0L
        Handler().postDelayed(Runnable {
            // Exceptions from the !! lookups below are caught and ignored; once one is thrown, the
            // statements after it do not run.
            try {
                // Sync all settings switch buttons with real settings of current card
                // First, disable logic with preference changes to prevent side-effects
                updateUserChanges = false
                // The card's controls are read when the runnable runs, not when syncControls is
                // called, so changes to the card list made during the delay are picked up.
                val controls = act.viewPageVisaCtcAdapter.cards[pos].transactionControls!!
                for (control in controls) {
                    // Each entry sets the switch for its own type. Types not listed here leave the
                    // switches unchanged, and if a type appears twice, the last entry wins.
                    when (control.type) {
                        TransactionControl.Type.CONTACTLESS -> view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_contactless).switchCell.switchSettingsCell.isChecked = !control.declineAll!!
                        TransactionControl.Type.E_COMMERCE -> view!!.findViewById<MapSwitchMultilineCell>(R.id.online_payment).switchCell.switchSettingsCell.isChecked =  !control.declineAll!!
                        TransactionControl.Type.ATM_WITHDRAW -> view!!.findViewById<MapSwitchMultilineCell>(R.id.atm_payment).switchCell.switchSettingsCell.isChecked =  !control.declineAll!!
                        TransactionControl.Type.BRICK_AND_MORTAR -> view!!.findViewById<MapSwitchMultilineCell>(R.id.pay_in_shop).switchCell.switchSettingsCell.isChecked =  !control.declineAll!!
                        else -> {}
                    }
                }
                // ... switch logic on again
                updateUserChanges = true
            } catch (e: Exception) {}
        }, actualDelay)
    }

    companion object {

        /**
         * Stores the card position in the fragment's arguments under "selectedCardPos"; the Int is
         * boxed and stored with putSerializable.
         */
        @JvmStatic
        fun newInstance(cardPosition: Int): VisaCtcSettingsFragment {
            val fragment = VisaCtcSettingsFragment()
            val args = Bundle()
            args.putSerializable("selectedCardPos", cardPosition)
            fragment.arguments = args
            return fragment
        }
    }
}
