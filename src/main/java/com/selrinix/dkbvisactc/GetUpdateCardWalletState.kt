/*
 * Receives a broadcast carrying a card's ephemeral id and Google Pay wallet state. It stores that
 * state in the adapter's per-card status map, then redraws the Google Pay cells of the page
 * currently shown in the ViewPager. The stored status of the displayed card picks which cell is
 * visible: add to Google Pay, active, or the unknown cell in a loading or error form. A checked
 * temporary-lock switch also dims and disables the add and active cells. All shared state is
 * reached through the lateinit act field, and any exception during the update is caught and
 * logged.
 */
package com.selrinix.dkbvisactc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.RelativeLayout
import androidx.viewpager.widget.ViewPager
import com.selrinix.dkbvisactc.utils.debug
import com.selrinix.map_custom_components.MapSwitchCell
import com.selrinix.map_custom_components.MapTextViewLoadingIndicatorCell

/* Empfängt den Wallet-Status einer Karte und aktualisiert die GooglePay-Zellen der aktuell angezeigten Karte */
class GetUpdateCardWalletState : BroadcastReceiver() {
    /**
     * Must be assigned before the first broadcast arrives; until then any access throws
     * UninitializedPropertyAccessException, which the catch block at the end swallows, so nothing
     * is stored or shown.
     */
    lateinit var act: VisaCtcActivity

    /* onReceive Methode übergibt die zu bearbeitende Karte und den Status, welcher von GooglePay zurückgegeben wurde */
    override fun onReceive(context: Context, intent: Intent) {

        // A broadcast without this extra is ignored completely: no status is stored and no view
        // changes.
        val receivedEphId = intent.getStringExtra("ephemeralCardID")
        // A missing state extra falls back to -1, the value the display below treats as a status
        // still being queried.
        val googlePayReturnState = intent.getIntExtra("cardWalletState", -1)
        try {
            if (receivedEphId != null) {
                // The status is stored only when the map already holds at least one entry, so a
                // broadcast arriving while the map is empty is dropped, state included.
                if (act.viewPageVisaCtcAdapter.googlePayCardStatus.isNotEmpty()) {

                    /* Die aktuell im ViewPager angezeigte Karte; ihre View wird über die ephemeralId als Tag gefunden */
                    val iter = (act.findViewById<ViewPager>(R.id.viewPager).adapter as ViewPageVisaCtcAdapter).cards[act.findViewById<ViewPager>(R.id.viewPager).currentItem]
                    // This is the id of the displayed card, not receivedEphId; every view update
                    // below targets this card, even when the broadcast concerns another one.
                    val ephemeralID = iter.ephemeralId
                    // Placeholder only; it is overwritten before its first read.
                    var tempGoogleState:Int = -1

                    /* Der GooglePay-Status der betroffenen Karte wird gespeichert */
                    act.viewPageVisaCtcAdapter.googlePayCardStatus.put(receivedEphId, googlePayReturnState)

                    // The ViewPager is looked up by id through act anew on every access below
                    // instead of being cached, so each lookup reflects the activity's layout at
                    // that moment.
                    if (act.findViewById<ViewPager>(R.id.viewPager) != null) {

                        // findViewWithTag searches the pager and its child views for the page
                        // whose tag equals the displayed card's ephemeral id.
                        if (act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID) != null) {
                            val currentView =
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)

                            // The temporary card lock switch of the same page decides whether the
                            // Google Pay cells are dimmed.
                            val outswitch =
                                currentView.findViewById<MapSwitchCell>(R.id.temporary_card_lock)

                            // Only the checked case is handled here; nothing in this method
                            // restores opacity or clickability when the switch is off.
                            if (outswitch.switchCell.switchSettingsCell.isChecked) {
                                // The tagged page is fetched again, this time typed as
                                // RelativeLayout; if it is another view type, the cast throws and
                                // the catch block ends the update.
                                val relLay =
                                    act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<RelativeLayout>(ephemeralID)

                                // Start and end alpha are both 0.4, so this is a fixed dimming to
                                // 40 percent opacity, not a fade.
                                val anim = AlphaAnimation(0.4f, 0.4f)
                                anim.duration = 1000
                                // fillAfter keeps the 40 percent alpha after the 1000 ms run;
                                // without it the views would return to full opacity.
                                anim.fillAfter = true

                                // The same animation instance is started on both the active cell
                                // and the add layout, so both dim together.
                                relLay.findViewById<MapTextViewLoadingIndicatorCell>(
                                    R.id.settings_googlepay_active
                                ).startAnimation(anim)
                                relLay.findViewById<RelativeLayout>(R.id.settings_add_to_googlepay)
                                    .startAnimation(anim)
                                // Clicks are turned off on the same two views, so a locked card's
                                // Google Pay cells ignore taps as well as looking disabled.
                                relLay.findViewById<MapTextViewLoadingIndicatorCell>(
                                    R.id.settings_googlepay_active
                                ).isClickable = false
                                relLay.findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).isClickable =
                                    false
                            }

                            // Reads the stored status of the displayed card, not the received
                            // value. Example: a broadcast for card B with state 0 arrives while
                            // card A is shown with a stored 1; B's entry becomes 0 and A is
                            // redrawn as active. If the displayed card has no entry, the !! throws
                            // and the catch block stops the update.
                            tempGoogleState =
                                (act.findViewById<ViewPager>(R.id.viewPager).adapter as ViewPageVisaCtcAdapter).googlePayCardStatus[((act.findViewById<ViewPager>(R.id.viewPager).adapter) as ViewPageVisaCtcAdapter).cards[act.findViewById<ViewPager>(R.id.viewPager).currentItem].ephemeralId]!!

                            /* Anzeige je nach GooglePay-Status: 0 = Karte kann hinzugefügt werden, 1 = aktiv,
                            * -1 = Status wird noch abgefragt, sonst Statusabfrage fehlerhaft */
                            if (tempGoogleState == 0) {
                                // State 0: only the add to Google Pay layout remains visible, and
                                // initOnTouchEventForView is then called on that layout.
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                    .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state).visibility =
                                    View.GONE
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                    .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active).visibility =
                                    View.GONE
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                    .findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).visibility =
                                    View.VISIBLE
                                (act.findViewById<ViewPager>(R.id.viewPager).adapter as ViewPageVisaCtcAdapter).initOnTouchEventForView(
                                    act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                        .findViewById<RelativeLayout>(R.id.settings_add_to_googlepay)
                                )
                            } else if (tempGoogleState == 1) {
                                // State 1: only the active cell remains visible, and
                                // initOnTouchEventForView is then called on the active cell.
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                    .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active).visibility =
                                    View.VISIBLE
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                    .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state).visibility =
                                    View.GONE
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                    .findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).visibility =
                                    View.GONE
                                (act.findViewById<ViewPager>(R.id.viewPager).adapter as ViewPageVisaCtcAdapter).initOnTouchEventForView(
                                    act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                        .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active)
                                )
                            } else if (tempGoogleState == -1) {
                                // State -1, which is also the result of a broadcast for the
                                // displayed card that lacked the state extra: only the
                                // unknown-state cell is shown.
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                    .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state).visibility =
                                    View.VISIBLE
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                    .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active).visibility =
                                    View.GONE
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                    .findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).visibility =
                                    View.GONE

                                // The progress bar is shown while the right icon is hidden. The
                                // subtitle is not touched here, so text set earlier by the error
                                // case stays.
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                    .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state)
                                    .textViewLoadingIndicatorCell.progessbarRightSettingsCell.visibility =
                                    View.VISIBLE
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                    .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state)
                                    .textViewLoadingIndicatorCell.iconRightSettingsCell.visibility =
                                    View.INVISIBLE

                            } else {
                                // Any other value, for example 2 or -5, is treated as a failed
                                // status query.
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                    .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state).visibility =
                                    View.VISIBLE
                                // The subtitle is overwritten with the fixed error text so the
                                // unknown-state cell reads as an error rather than as loading.
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                    .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state)
                                    .textViewLoadingIndicatorCell.textSettingsCell.textCell.textSubtitleSettingsCell.setText(
                                        "Statusabfrage fehlerhaft"
                                    );
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                    .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active).visibility =
                                    View.GONE
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                    .findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).visibility =
                                    View.GONE
                                // Both the progress bar and the icon are hidden, so the error form
                                // shows only the text; INVISIBLE keeps their layout space.
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                    .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state)
                                    .textViewLoadingIndicatorCell.progessbarRightSettingsCell.visibility =
                                    View.INVISIBLE
                                act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                    .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state)
                                    .textViewLoadingIndicatorCell.iconRightSettingsCell.visibility =
                                    View.INVISIBLE
                            }
                        } else {
                            act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state).visibility =
                                View.VISIBLE
                            act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state)
                                .textViewLoadingIndicatorCell.textSettingsCell.textCell.textSubtitleSettingsCell.setText(
                                    "Statusabfrage fehlerhaft"
                                );
                            act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active).visibility =
                                View.GONE
                            act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                .findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).visibility =
                                View.GONE
                            act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state)
                                .textViewLoadingIndicatorCell.progessbarRightSettingsCell.visibility =
                                View.INVISIBLE
                            act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                                .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state)
                                .textViewLoadingIndicatorCell.iconRightSettingsCell.visibility =
                                View.INVISIBLE
                        }
                    } else {
                        act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                            .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state).visibility =
                            View.VISIBLE
                        act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                            .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state)
                            .textViewLoadingIndicatorCell.textSettingsCell.textCell.textSubtitleSettingsCell.setText(
                                "Statusabfrage fehlerhaft"
                            );
                        act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                            .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active).visibility =
                            View.GONE
                        act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                            .findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).visibility =
                            View.GONE
                        act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                            .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state)
                            .textViewLoadingIndicatorCell.progessbarRightSettingsCell.visibility =
                            View.INVISIBLE
                        act.findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(ephemeralID)
                            .findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state)
                            .textViewLoadingIndicatorCell.iconRightSettingsCell.visibility =
                            View.INVISIBLE
                    }
                }
            }
        } catch (ex: Exception) {
            // Catches every Exception from the block, including a lateinit act that was never set,
            // view lookups that find nothing, a missing map entry and failed casts. The status
            // stored earlier and any views already changed stay as they are; only a fixed message
            // is logged.
            debug("GetUpdCardWalletState", "Activity was finished before broadcast finished");
        }
    }
}
