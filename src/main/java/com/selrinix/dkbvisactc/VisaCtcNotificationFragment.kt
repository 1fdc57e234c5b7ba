/*
 * Each alert listener funnels into change, which snapshots the cards for rollback, lets the
 * manager edit them, disables the controls and starts the update service.
 * UpdateCardServiceStateReceiver later re-enables and resyncs the controls, and ErrorReceiver
 * restores the snapshot on failure. syncControls writes card state back into the controls with
 * updateUserChanges off, so the listeners send nothing. The country switch sits outside this flow:
 * its state comes from the location services manager, and its listener is detached while the
 * switch is set.
 */
package com.selrinix.dkbvisactc

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.selrinix.dkbvisactc.utils.debug
import com.selrinix.dkbvisactc.utils.startDisableControlAnimation
import com.selrinix.dkbvisactc.utils.startEnableControlAnimation
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.Card
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.TransactionControl
import com.selrinix.map_custom_components.MapEditTextCell
import com.selrinix.map_custom_components.MapSwitchMultilineCell
import com.selrinix.mapcorepersistence.MapCorePersistenceManager

private const val LOCATION_DEPENDENT_NOTIFICATIONS_HINT_PREF_KEY = "LOCATION_DEPENDENT_NOTIFICATIONS_HINT"
private const val ENABLE_COUNTRY_CHANGE_NOTIFICATIONS = "enableCountryChangeNotifications"
private const val TAG = "VisaCtcNotifsFragment"

/**
 * Notification settings of one card: payment alerts with their threshold, ATM alerts and
 * country-change notifications. Each alert change is PUT like the other card settings.
 */
class VisaCtcNotificationFragment : VisaCtcFragment() {

    /**
     * Created on first use and reused each time setNotificationCountryChangeSwitch reattaches it.
     */
    private val countryChangeListener by lazy { CountryChangeNotificationListener(this) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_visa_ctc_notification, container, false)
        // Consumes all touches so they do not reach the start page underneath, since this screen
        // is added over it rather than replacing it.
        v.setOnTouchListener { _, _ -> true }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        act.setToolbarTitle(getString(R.string.titleNotificationPageVisaCtc), act.viewPageVisaCtcAdapter.cards[pos].maskedCardNumber)
        // If an update is still running, the controls stay off until the receiver enables them.
        if (act.dkbVisaCtcManager.isUpdateRunning()) disableControls()
        val manager = act.dkbVisaCtcManager
        switchCell(R.id.payment_notification).switchSettingsCell.setOnCheckedChangeListener { _, isChecked ->
            change(R.id.payment_notification) {
                if (isChecked) manager.activateCCPayment(true, threshold().text.toString().toDoubleOrNull(), it, pos)
                else manager.deactivateCCPayment(it, pos)
            }
        }
        switchCell(R.id.atm_notification).switchSettingsCell.setOnCheckedChangeListener { _, isChecked ->
            change(R.id.atm_notification) { manager.activateCashWithdrawal(isChecked, it, pos) }
        }
        // Sends the typed threshold as a string. If a NumberFormatException comes back, the card
        // snapshot is restored and the controls are re-enabled and resynced at once. Returning
        // false leaves the editor action to its default handling.
        threshold().setOnEditorActionListener { v, _, _ ->
            try {
                val amount = v.text.toString()
                change(R.id.payment_notification) { manager.updateCCPaymentAlertThreshold(amount, it, pos) }
            } catch (e: NumberFormatException) {
                debug(TAG, "threshold is not a number")
                act.rollbackCardChanges()
                enableControls()
                syncControls(0)
            }
            false
        }
        initOnTouchEventForView(requireView().findViewById(R.id.payment_notification))
        initOnTouchEventForView(requireView().findViewById(R.id.atm_notification))
        // With the flag set, the runnable checks the country switch after the first sync.
        // syncControls has just reattached countryChangeListener through
        // setNotificationCountryChangeSwitch, so this change reaches the listener like a user
        // toggle.
        val enable = arguments?.getBoolean(ENABLE_COUNTRY_CHANGE_NOTIFICATIONS) ?: false
        syncControls(null, if (enable) Runnable { switchCell(R.id.country_change_notification).switchSettingsCell.isChecked = true } else null)
    }

    /**
     * The inner switch cell of the MapSwitchMultilineCell with that id.
     */
    private fun switchCell(id: Int) = requireView().findViewById<MapSwitchMultilineCell>(id).switchCell

    private fun threshold() = requireView().findViewById<MapEditTextCell>(R.id.payment_threshold).editTextCell.editTextSettingsCell

    /** A user change: snapshot for rollback, spinner, controls off, edit the cards, PUT. */
    private fun change(id: Int, edit: (Array<Card>) -> Unit) {
        // During syncControls the flag is false, so setting switches in code sends nothing.
        if (!updateUserChanges) return
        // The snapshot is taken before the edit, so a rollback restores the state as it was before
        // this change.
        act.dkbVisaCtcManager.updateRollbackCardList(act)
        edit(act.viewPageVisaCtcAdapter.cards)
        showSpinner(switchCell(id))
        disableControls()
        act.dkbVisaCtcManager.startUpdateCardService()
    }

    /**
     * Views that disableControls and enableControls animate and make unclickable or clickable
     * again; the country switch is among them.
     */
    private val ids = intArrayOf(R.id.payment_notification, R.id.payment_threshold, R.id.atm_notification, R.id.country_change_notification)

    override fun disableControls() {
        ids.forEach { startDisableControlAnimation(requireView().findViewById(it)); requireView().findViewById<View>(it).isClickable = false }
    }

    override fun enableControls() {
        ids.forEach { startEnableControlAnimation(requireView().findViewById(it)); requireView().findViewById<View>(it).isClickable = true }
        // Only the two alert switches can show a spinner, set by change.
        hideSpinner(switchCell(R.id.payment_notification))
        hideSpinner(switchCell(R.id.atm_notification))
    }

    /**
     * Runs on the main thread after delay ms, or 0 when delay is null. Payment state comes from
     * the first BRICK_AND_MORTAR transaction control: the switch is checked only when
     * alertOnDecline is true, and the threshold is empty when no such control exists. An exception
     * anywhere skips the remaining steps, including afterSyncRunnable.
     */
    override fun syncControls(delay: Long?, afterSyncRunnable: Runnable?) {
        Handler().postDelayed({
            try {
                updateUserChanges = false
                val cards = act.viewPageVisaCtcAdapter.cards
                // transactionControls must be non-null; a null list throws and ends the sync
                // through the catch.
                val payment = cards[pos].transactionControls!!.firstOrNull { it.type == TransactionControl.Type.BRICK_AND_MORTAR }
                switchCell(R.id.payment_notification).switchSettingsCell.isChecked = payment?.alertOnDecline == true
                threshold().setText(payment?.alertThreshold?.toString() ?: "")
                switchCell(R.id.atm_notification).switchSettingsCell.isChecked = act.dkbVisaCtcManager.isATMWithdrawalActivated(cards, pos)
                // Country state is keyed by getCurrentCardNumber, which is the card selected on
                // the start page.
                setNotificationCountryChangeSwitch(act.locationServicesManager.areCountryChangeNotificationsEnabled(act.getCurrentCardNumber()))
                updateUserChanges = true
                afterSyncRunnable?.run()
            } catch (e: Exception) {
            }
        }, delay ?: 0L)
    }

    /** Sets the country-change switch without starting or stopping location updates. */
    fun setNotificationCountryChangeSwitch(checked: Boolean) {
        val s = switchCell(R.id.country_change_notification).switchSettingsCell
        // Detaching the listener first keeps the isChecked change from reaching
        // countryChangeListener.
        s.setOnCheckedChangeListener(null)
        s.isChecked = checked
        s.setOnCheckedChangeListener(countryChangeListener)
    }

    /** Explains the background location use; confirming stores that it was shown and runs the change. */
    fun showLocationDependentNotificationsHint(runnable: Runnable) {
        // Cancel puts the switch back to the stored country state. setCancelable(false) means the
        // dialog closes only through one of its two buttons.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.titleNotificationPageVisaCtc)
            .setMessage(R.string.cc_location_hint_message)
            .setPositiveButton(android.R.string.ok, ConfirmDialogClickListener(Runnable {
                MapCorePersistenceManager.instance(context).store(LOCATION_DEPENDENT_NOTIFICATIONS_HINT_PREF_KEY, true)
                runnable.run()
            }))
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                setNotificationCountryChangeSwitch(act.locationServicesManager.areCountryChangeNotificationsEnabled(act.getCurrentCardNumber()))
            }
            .setCancelable(false)
            .show()
    }

    companion object {
        @JvmStatic
        fun newInstance(cardPos: Int, enableCountryChangeNotifications: Boolean = false) = VisaCtcNotificationFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_PARAM1, cardPos)
                putBoolean(ENABLE_COUNTRY_CHANGE_NOTIFICATIONS, enableCountryChangeNotifications)
            }
        }
    }
}
