/*
 * Each page is built from cards[position] and tagged with its ephemeralId, which initSubtitles
 * uses to find the page again through the pager. Because getItemPosition returns POSITION_NONE,
 * assigning cards and calling notifyDataSetChanged rebuilds every page. The lock switch writes
 * cardBlocked into cards and hands the update to the activity's DkbVisaCtcManager. Building a page
 * also requests the card's wallet state through a local broadcast.
 */
package com.selrinix.dkbvisactc

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.Card
import com.selrinix.map.networkmanager.NetworkManager
import com.selrinix.map_custom_components.MapSwitchCell
import com.selrinix.map_custom_components.MapTextViewLoadingIndicatorCell

/**
 * Pages of the card control start page: one card page a card, its root tagged with the card's
 * ephemeralId. Holds the cards, the rollback copy and the wallet state of each card.
 */
class ViewPageVisaCtcAdapter(private val act: VisaCtcActivity) : PagerAdapter() {

    /**
     * Replaced as a whole; getCount follows its size, so an empty array gives no pages.
     */
    var cards: Array<Card> = arrayOf()
    var rollbackCardList: Array<Card> = arrayOf()
    val googlePayCardStatus = HashMap<String, Int>()
    /**
     * Set from the container on each instantiateItem; while still null, initSubtitles does
     * nothing.
     */
    var vp: ViewPager? = null
    /** false while code sets the lock switch, so only user toggles send an update */
    var showUserInteractionStateChange = false

    override fun getCount(): Int = cards.size

    /**
     * instantiateItem returns the page view itself as the key object, so comparing identities is
     * enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    // pages are rebuilt on every notifyDataSetChanged
    override fun getItemPosition(obj: Any): Int = POSITION_NONE

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        vp = container as ViewPager
        val card = cards[position]
        // Not attached on inflation, because container.addView below adds the page, as
        // PagerAdapter expects.
        val page = LayoutInflater.from(act).inflate(R.layout.card_page_visa_ctc, container, false) as RelativeLayout
        // A null ephemeralId leaves the page untagged, so initSubtitles cannot find it and its
        // subtitles stay unset.
        page.tag = card.ephemeralId
        page.findViewById<TextView>(R.id.card_name).text = card.cardName
        page.findViewById<TextView>(R.id.card_number).text = card.maskedCardNumber
        page.findViewById<TextView>(R.id.expiry_date).text = card.validTillDate

        val lock = page.findViewById<MapSwitchCell>(R.id.temporary_card_lock)
        initOnTouchEventForView(lock)
        // The listener captures position, so it changes the card this page was built for.
        lock.switchCell.switchSettingsCell.setOnCheckedChangeListener { _, isChecked ->
            if (showUserInteractionStateChange) {
                // Runs before cardBlocked changes, so whatever the rollback copy takes still has
                // the old lock value.
                act.dkbVisaCtcManager.updateRollbackCardList(act)
                cards[position].cardBlocked = isChecked
                act.visaCtcStartPageFragment.disableCardControlSettings()
                lock.switchCell.showSpinner()
                act.dkbVisaCtcManager.startUpdateCardService()
            }
        }
        // Unchecking the switch fires the listener above when the value changes, so this button
        // unlocks through the same path, and only while showUserInteractionStateChange is true.
        page.findViewById<View>(R.id.lock_credit_card_btn).setOnClickListener {
            lock.switchCell.switchSettingsCell.isChecked = false
        }
        page.findViewById<View>(R.id.settings_cell).setOnClickListener { act.loadSettingsScreen(position) }
        page.findViewById<View>(R.id.notification_cell).setOnClickListener { act.loadNotificationScreen(position) }
        page.findViewById<View>(R.id.country_settings_cell).setOnClickListener { act.loadCountryControlsScreen(position) }
        // Must come before initSubtitles, which finds the page by its tag inside vp's view tree.
        container.addView(page)
        initSubtitles(position)

        // Devices without NFC skip the wallet-state request; the answer comes back on the action
        // named in requestorActionReceiverName.
        if (card.ephemeralId != null && isNfcSupportedByDevice(act)) {
            LocalBroadcastManager.getInstance(act).sendBroadcast(Intent("updateCardWalletState")
                .putExtra("ephemeralCardId", card.ephemeralId)
                .putExtra("requestorActionReceiverName", BROADCAST_UPDATE_WALLET_STATE)
                .putExtra("hostUrl", act.host))
        }
        act.visaCtcStartPageFragment.syncCurrentViewStateControls(0)
        act.visaCtcStartPageFragment.handleGooglePayBtnState()
        return page
    }

    /** Sets the subtitles of the settings, notification and country cells of the card's page. */
    fun initSubtitles(pos: Int) {
        // Returns early when pos is out of range, the card has no ephemeralId, vp is null, or the
        // page is not attached, e.g. one the ViewPager has already destroyed.
        val page = vp?.findViewWithTag<View>(cards.getOrNull(pos)?.ephemeralId ?: return) ?: return
        val manager = act.dkbVisaCtcManager
        subtitle(page, R.id.settings_cell, manager.getSubtitleStringCardSettings(pos))
        subtitle(page, R.id.notification_cell, manager.getSubtitleStringCardNotifications(pos))
        subtitle(page, R.id.country_settings_cell, manager.getSubtitleStringCountrySettings(pos))
    }

    private fun subtitle(page: View, id: Int, text: String) {
        page.findViewById<MapTextViewLoadingIndicatorCell>(id).textViewLoadingIndicatorCell
            .textSettingsCell.textCell.textSubtitleSettingsCell.text = text
    }

    /**
     * getDefaultAdapter returns null on hardware without NFC; an adapter that is present but
     * switched off still counts as supported.
     */
    fun isNfcSupportedByDevice(ctx: Context): Boolean = NfcAdapter.getDefaultAdapter(ctx) != null

    /** Offline, a touch-up reports the network error and is consumed, so nothing toggles. */
    fun initOnTouchEventForView(v: View) {
        // Only ACTION_UP while offline is consumed; returning false for every other event lets the
        // switch handle it normally.
        v.setOnTouchListener { view, m ->
            if (m.action == MotionEvent.ACTION_UP && !NetworkManager(view.context).isInternetAvailable()) {
                act.dkbVisaCtcManager.handleNetworkError(Intent(DkbVisaCtcManager.BROADCAST_ERROR_HANDLING))
                true
            } else false
        }
    }
}
