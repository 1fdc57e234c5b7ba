/*
 * Drives the start page of the card control flow: it wires a ViewPager of cards to a tab indicator
 * and keeps each card page's controls in step with that card's blocked flag and Google Pay state.
 * The host VisaCtcActivity owns the pager adapter, the card list and the Google Pay status map,
 * and the fragment reads them all through its act field. When a page is selected, cardPosition is
 * updated and the lock controls are re-synced at once, while the Google Pay row is refreshed on a
 * later main-thread message. Each update finds that card's page by its ephemeralId tag. Taps
 * either start push provisioning or open the Google Pay app.
 */
package com.selrinix.dkbvisactc

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.selrinix.map_custom_components.MapSwitchCell
import com.selrinix.map_custom_components.MapTextViewLoadingIndicatorCell
import com.selrinix.mapdkbgooglepay.GooglePayManager
import com.selrinix.mapdkbgooglepay.pushProvisioning.PushProvisioningConfirmationActivity
import com.google.android.material.tabs.TabLayout

import java.io.Serializable

/**
 * Expects to be hosted by VisaCtcActivity: onAttach and onCreate cast the activity to it, and
 * onAttach also requires the context to implement OnFragmentInteractionListener, throwing
 * otherwise.
 */
class VisaCtcStartPageFragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Index into the adapter's cards list for the page shown now. It starts at 0, so before any
     * swipe every update targets the first card, and onPageSelected changes it.
     */
    var cardPosition:Int = 0
    /**
     * Set in onAttach and again in onCreate. Most methods dereference it with !!, so they must not
     * run before attach.
     */
    private var act :VisaCtcActivity?= null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onAttach has already set act, since it runs first; this only assigns the same activity
        // again.
        act = activity as VisaCtcActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must contain viewPager and tab_layout, which onViewCreated and onResume look
        // up by id.
        return inflater.inflate(R.layout.fragment_visa_ctc_startpage, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a VisaCtcActivity before the listener check below, so a wrong host
        // fails here with a ClassCastException, not with the RuntimeException.
        var visaCtcAct = activity as VisaCtcActivity
        act = visaCtcAct
        // The toolbar title and the back and close buttons are set on every attach, so returning
        // to this page restores them.
        visaCtcAct.setToolbarTitle(getString(R.string.titleStartPageVisaCtc),null)
        if(context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        // The start page shows a close button instead of a back button.
        visaCtcAct.hideBackButton()
        visaCtcAct.showCloseButton()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Guard so the adapter, tabs and page listener are wired only once for this view; if an
        // adapter is already set, the wiring is skipped and only the update check below runs.
        if(requireView().findViewById<ViewPager>(R.id.viewPager).adapter == null) {
            requireView().findViewById<ViewPager>(R.id.viewPager).adapter =
                act!!.viewPageVisaCtcAdapter
            requireView().findViewById<TabLayout>(R.id.tab_layout)
                .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager), true)

            requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int, positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Update the index first, because both calls below read cardPosition to find the
                // page and the card.
                cardPosition = position
                (context as VisaCtcActivity).visaCtcStartPageFragment!!.syncCurrentViewStateControls(0)
                // Posting defers the Google Pay row update to a later message on the current
                // thread's looper, after the lock sync posted just above.
                Handler().post(object: Runnable {
                    override fun run() {
                        handleGooglePayBtnState()
                    }
                })
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        }
        // While the manager reports an update running, all card controls are dimmed and made
        // unclickable. view.post delays this until the view is attached, so the page for
        // cardPosition can be found.
        if(act!!.dkbVisaCtcManager.isUpdateRunning()){
            view.post { disableCardControlSettings() }
        }
    }

    internal fun handleGooglePayBtnState(){
        // Nothing happens on devices the adapter reports as lacking NFC, so the Google Pay rows
        // keep their layout defaults.
        if(act!!.viewPageVisaCtcAdapter.isNfcSupportedByDevice(requireContext())){
            var vp = act!!.viewPageVisaCtcAdapter.vp
            // The page is found by its tag equal to the card's ephemeralId; a null result means
            // that page is not in the pager now, and the update is skipped.
            val viewChild = vp!!.findViewWithTag<RelativeLayout>((act!!.findViewById<ViewPager>(R.id.viewPager).adapter as ViewPageVisaCtcAdapter).cards[cardPosition].ephemeralId)
            if(viewChild != null) {
                // The status map must have an entry for this ephemeralId, or the !! throws. The
                // branches below compare the value looked up again from the same map.
                var cardState = act!!.viewPageVisaCtcAdapter.googlePayCardStatus!![(act!!.findViewById<ViewPager>(R.id.viewPager).adapter as ViewPageVisaCtcAdapter).cards[cardPosition].ephemeralId]!!

                // 0: not yet in Google Pay, 1: active, -1: activation in progress
                if(cardState == 0){
                    // Exactly one of the three Google Pay rows is left visible in each branch;
                    // here it is the add row, which also gets the adapter's touch handling.
                    viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state).visibility = View.GONE
                    viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active).visibility = View.GONE
                    viewChild.findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).visibility = View.VISIBLE
                    (act!!.findViewById<ViewPager>(R.id.viewPager).adapter as ViewPageVisaCtcAdapter).initOnTouchEventForView(viewChild.findViewById<RelativeLayout>(R.id.settings_add_to_googlepay))

                } else if((act!!.findViewById<ViewPager>(R.id.viewPager).adapter as ViewPageVisaCtcAdapter).googlePayCardStatus!![(act!!.findViewById<ViewPager>(R.id.viewPager).adapter as ViewPageVisaCtcAdapter).cards[cardPosition].ephemeralId]!! == 1){
                    // Card already in Google Pay: only the active row is shown and given touch
                    // handling, and its click opens the Google Pay app.
                    viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active).visibility = View.VISIBLE
                    viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state).visibility = View.GONE
                    viewChild.findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).visibility = View.GONE
                    (act!!.findViewById<ViewPager>(R.id.viewPager).adapter as ViewPageVisaCtcAdapter).initOnTouchEventForView(viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active))

                } else if((act!!.findViewById<ViewPager>(R.id.viewPager).adapter as ViewPageVisaCtcAdapter).googlePayCardStatus!![(act!!.findViewById<ViewPager>(R.id.viewPager).adapter as ViewPageVisaCtcAdapter).cards[cardPosition].ephemeralId]!! == -1){
                    // Activation in progress: the unknown-state row shows its spinner and hides
                    // its right icon, and no touch handling is attached.
                    viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state).visibility = View.VISIBLE
                    viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active).visibility = View.GONE
                    viewChild.findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).visibility = View.GONE
                    viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state).textViewLoadingIndicatorCell.progessbarRightSettingsCell.visibility = View.VISIBLE
                    viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state).textViewLoadingIndicatorCell.iconRightSettingsCell.visibility = View.INVISIBLE

                } else {
                    // Any other value, for example 2, falls here: the unknown-state row gets an
                    // error subtitle, and both its spinner and icon are hidden.
                    viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state).visibility = View.VISIBLE
                    viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active).visibility = View.GONE
                    viewChild.findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).visibility = View.GONE
                    viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state).textViewLoadingIndicatorCell.textSettingsCell.textCell.textSubtitleSettingsCell.text = "Statusabfrage fehlerhaft"
                    viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state).textViewLoadingIndicatorCell.progessbarRightSettingsCell.visibility = View.INVISIBLE
                    viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_unknown_state).textViewLoadingIndicatorCell.iconRightSettingsCell.visibility = View.INVISIBLE

                }
            }
        }
    }

    /**
     * Forwards to the host listener; it does nothing after onDetach has cleared the listener.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Redraws the current card page from the card's cardBlocked flag after the given delay in
     * milliseconds; null is treated as 0. Every view lookup is relative to the page tagged with
     * the card's ephemeralId.
     */
    fun syncCurrentViewStateControls(delay: Long?){
        Handler().postDelayed(object : Runnable {
            override fun run() {
                try {
                    val vp = act!!.viewPageVisaCtcAdapter.vp
                    val viewChild = vp!!.findViewWithTag<RelativeLayout>((act!!.findViewById<ViewPager>(R.id.viewPager).adapter as ViewPageVisaCtcAdapter).cards[cardPosition].ephemeralId)

                    // Both start and end alpha are 0.4, so this holds the views dimmed, not
                    // fading, and fillAfter keeps that alpha after the 1000 ms run.
                    var  animationFadeOut = AlphaAnimation(0.4f, 0.4f)
                    animationFadeOut.duration = 1000
                    animationFadeOut.fillAfter = true

                    // Start and end are both 1.0, so this restores full opacity and clears any
                    // dimming left by an earlier fillAfter animation.
                    var  animationFadeIn = AlphaAnimation(1.0f, 1.0f)
                    animationFadeIn.duration = 1000
                    animationFadeIn.fillAfter = true

                    // The flag stays false while the switch is set programmatically below, and it
                    // is set back to true only after every change has been made.
                    act!!.viewPageVisaCtcAdapter.showUserInteractionStateChange = false
                    // cardBlocked must be non-null for the current card, or the !! throws.
                    if(act!!.viewPageVisaCtcAdapter.cards[cardPosition].cardBlocked!!){
                        // Blocked card: the switch shows checked with the blocked title, and the
                        // settings, notification and Google Pay rows are dimmed and made
                        // unclickable.
                        viewChild.findViewById<MapSwitchCell>(R.id.temporary_card_lock).switchCell.switchSettingsCell.setChecked(true)
                        viewChild.findViewById<MapSwitchCell>(R.id.temporary_card_lock).switchCell.textSettingsCell.textCell.textTitleSettingsCell.text = "Karte temporär gesperrt"
                        viewChild.findViewById<MapSwitchCell>(R.id.temporary_card_lock).switchCell.textSettingsCell.textCell.textSubtitleSettingsCell.text = "Für alle Kartentransaktionen"
                        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_cell).startAnimation(animationFadeOut)
                        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.notification_cell).startAnimation(animationFadeOut)
                        viewChild.findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).startAnimation(animationFadeOut)
                        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active).startAnimation(animationFadeOut)

                        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_cell).isClickable = false
                        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.notification_cell).isClickable = false
                        viewChild.findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).isClickable = false
                        viewChild.findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).findViewById<View>(R.id.google_pay_btn).isClickable = false
                        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active).isClickable = false

                        // The lock overlay and its button are shown and enabled only while the
                        // card is blocked.
                        viewChild.findViewById<LinearLayout>(R.id.lock_credit_card).visibility = View.VISIBLE
                        viewChild.findViewById<LinearLayout>(R.id.lock_credit_card_btn).isClickable = true
                        (viewChild.findViewById<View>(R.id.card_is_locked) as RelativeLayout).visibility = View.VISIBLE
                        viewChild.findViewById<RelativeLayout>(R.id.card_is_locked).animate().alpha(1.0f)
                    } else {
                        // Unblocked card: the switch is unchecked, the rows return to full opacity
                        // and become clickable, and the lock overlay is hidden.
                        viewChild.findViewById<MapSwitchCell>(R.id.temporary_card_lock).switchCell.switchSettingsCell.setChecked(false)
                        viewChild.findViewById<MapSwitchCell>(R.id.temporary_card_lock).switchCell.textSettingsCell.textCell.textTitleSettingsCell.text = "Karte temporär sperren"
                        viewChild.findViewById<MapSwitchCell>(R.id.temporary_card_lock).switchCell.textSettingsCell.textCell.textSubtitleSettingsCell.text = "Für alle Kartentransaktionen"
                        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_cell).startAnimation(animationFadeIn)
                        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.notification_cell).startAnimation(animationFadeIn)
                        viewChild.findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).startAnimation(animationFadeIn)
                        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active).startAnimation(animationFadeIn)

                        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_cell).isClickable = true
                        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.notification_cell).isClickable = true
                        viewChild.findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).isClickable = true
                        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active).isClickable = true

                        viewChild.findViewById<LinearLayout>(R.id.lock_credit_card).visibility = View.GONE
                        viewChild.findViewById<LinearLayout>(R.id.lock_credit_card_btn).isClickable = false
                        (viewChild.findViewById<View>(R.id.card_is_locked) as RelativeLayout).visibility = View.INVISIBLE
                        viewChild.findViewById<RelativeLayout>(R.id.card_is_locked).animate().alpha(0.0f)
                        // Setting a click listener also makes the Google Pay button clickable
                        // again, which undoes the isClickable = false set while the card was
                        // blocked or during an update.
                        addListenerToGooglePayButton(viewChild)
                        addListenerToSettingsGooglePayActiveButton(viewChild)

                    }
                    // Whatever the branch, the lock switch ends enabled and opaque, with its
                    // spinner hidden and the switch shown, ready for the next toggle.
                    viewChild.findViewById<MapSwitchCell>(R.id.temporary_card_lock).startAnimation(animationFadeIn)
                    viewChild.findViewById<MapSwitchCell>(R.id.temporary_card_lock).isClickable = true
                    viewChild.findViewById<MapSwitchCell>(R.id.temporary_card_lock).switchCell.progessbarRightSettingsCell.visibility =
                        View.INVISIBLE
                    viewChild.findViewById<MapSwitchCell>(R.id.temporary_card_lock).switchCell.switchSettingsCell.visibility = View.VISIBLE
                    act!!.viewPageVisaCtcAdapter.showUserInteractionStateChange = true
                } catch (e : Exception){

                }
            }
        }, delay ?: 0L)
    }

    /**
     * Dims every control on the current card page, including the lock switch and lock overlay, and
     * turns their clicks off. Nothing here restores them; syncCurrentViewStateControls does that
     * for the lock and Google Pay rows.
     */
    fun disableCardControlSettings(){
        var vp = act!!.viewPageVisaCtcAdapter.vp
        val viewChild = vp!!.findViewWithTag<RelativeLayout>((act!!.findViewById<ViewPager>(R.id.viewPager).adapter as ViewPageVisaCtcAdapter).cards[cardPosition].ephemeralId)
        // Same hold-at-0.4 animation as in syncCurrentViewStateControls, kept by fillAfter.
        var  animationFadeOut = AlphaAnimation(0.4f, 0.4f)
        animationFadeOut.duration = 1000
        animationFadeOut.fillAfter = true
        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active).startAnimation(animationFadeOut)
        viewChild.findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).startAnimation(animationFadeOut)
        viewChild.findViewById<MapSwitchCell>(R.id.temporary_card_lock).startAnimation(animationFadeOut)
        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_cell).startAnimation(animationFadeOut)
        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.notification_cell).startAnimation(animationFadeOut)
        viewChild.findViewById<LinearLayout>(R.id.lock_credit_card).startAnimation(animationFadeOut)

        // cancel OnClickListener
        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active).isClickable = false
        viewChild.findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).isClickable = false

        // Unlike the blocked-card branch of the sync, this also disables the lock switch itself,
        // so the card cannot be toggled while an update runs.
        viewChild.findViewById<MapSwitchCell>(R.id.temporary_card_lock).isClickable = false
        viewChild.findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).findViewById<View>(R.id.google_pay_btn).isClickable = false

        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_cell).isClickable = false
        viewChild.findViewById<MapTextViewLoadingIndicatorCell>(R.id.notification_cell).isClickable = false
        viewChild.findViewById<LinearLayout>(R.id.lock_credit_card_btn).isClickable = false
    }

    /**
     * Attaches the same provisioning launch to both the Google Pay button and its enclosing add
     * row, so a tap on either starts PushProvisioningConfirmationActivity for the card at
     * cardPosition. cardPosition is read at tap time, not when the listener is set.
     */
    fun addListenerToGooglePayButton(view : View){
        view.findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).findViewById<View>(R.id.google_pay_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                var intent = Intent(context, PushProvisioningConfirmationActivity::class.java)
                // The lastFourDigits extra is added only when the masked number is longer than 4;
                // for example, "************5678" has length 16, so substring(12) gives "5678". A
                // null number or one of 4 characters or fewer leaves the extra out.
                if(act!!.viewPageVisaCtcAdapter.cards[cardPosition].maskedCardNumber != null && act!!.viewPageVisaCtcAdapter.cards[cardPosition].maskedCardNumber!!.length > 4) {
                    intent.putExtra("lastFourDigits", act!!.viewPageVisaCtcAdapter.cards[cardPosition].maskedCardNumber!!.substring(act!!.viewPageVisaCtcAdapter.cards[cardPosition].maskedCardNumber!!.length - 4))
                }
                intent.putExtra("displayCardName", act!!.viewPageVisaCtcAdapter.cards[cardPosition].cardName)
                intent.putExtra("cardNumber", act!!.viewPageVisaCtcAdapter.cards[cardPosition].maskedCardNumber)
                intent.putExtra("cardValidTillDate", act!!.viewPageVisaCtcAdapter.cards[cardPosition].validTillDate)
                intent.putExtra("cardholderName", act!!.viewPageVisaCtcAdapter.cards[cardPosition].cardName)
                if(act!!.viewPageVisaCtcAdapter.cards[cardPosition].ephemeralId != null){
                    // The ephemeralId is sent as its string form and is left out when null.
                    intent.putExtra("ephemeralCardId", act!!.viewPageVisaCtcAdapter.cards[cardPosition].ephemeralId.toString())
                }
                intent.putExtra("host", (context as VisaCtcActivity).host)
                // The activity's session value is cast to Serializable so it is put as a
                // Serializable extra.
                intent.putExtra("sessionAndServerID", (context as VisaCtcActivity).sessionAndServerID as Serializable)
                (context as VisaCtcActivity).startActivityForResult(intent, GooglePayManager.googlePayConfirmationResultCode)
                (context as VisaCtcActivity).overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
            }
        })

        // Duplicate of the button listener above, so the whole add row behaves like the button.
        view.findViewById<RelativeLayout>(R.id.settings_add_to_googlepay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                var intent = Intent(context, PushProvisioningConfirmationActivity::class.java)
                if(act!!.viewPageVisaCtcAdapter.cards[cardPosition].maskedCardNumber != null && act!!.viewPageVisaCtcAdapter.cards[cardPosition].maskedCardNumber!!.length > 4) {
                    intent.putExtra("lastFourDigits", act!!.viewPageVisaCtcAdapter.cards[cardPosition].maskedCardNumber!!.substring(act!!.viewPageVisaCtcAdapter.cards[cardPosition].maskedCardNumber!!.length - 4))
                }
                intent.putExtra("displayCardName", act!!.viewPageVisaCtcAdapter.cards[cardPosition].cardName)
                intent.putExtra("cardNumber", act!!.viewPageVisaCtcAdapter.cards[cardPosition].maskedCardNumber)
                intent.putExtra("cardValidTillDate", act!!.viewPageVisaCtcAdapter.cards[cardPosition].validTillDate)
                intent.putExtra("cardholderName", act!!.viewPageVisaCtcAdapter.cards[cardPosition].cardName)
                if(act!!.viewPageVisaCtcAdapter.cards[cardPosition].ephemeralId != null){
                    intent.putExtra("ephemeralCardId", act!!.viewPageVisaCtcAdapter.cards[cardPosition].ephemeralId.toString())
                }
                intent.putExtra("host", (context as VisaCtcActivity).host)
                intent.putExtra("sessionAndServerID", (context as VisaCtcActivity).sessionAndServerID as Serializable)
                (context as VisaCtcActivity).startActivityForResult(intent, GooglePayManager.googlePayConfirmationResultCode)
                (context as VisaCtcActivity).overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
            }
        })
    }

    fun addListenerToSettingsGooglePayActiveButton(view : View){
        // Opens the app whose package name the manager supplies, using the package manager's
        // launch intent for it.
        view.findViewById<MapTextViewLoadingIndicatorCell>(R.id.settings_googlepay_active).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val packageManager = act!!.packageManager
                val intent = packageManager.getLaunchIntentForPackage(act!!.dkbVisaCtcManager.googlePayPackageName)
                act!!.startActivity(intent)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Forces the pager to rebind its pages on each resume, so card state changed elsewhere is
        // redrawn. The adapter must have been set in onViewCreated.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter!!.notifyDataSetChanged()
    }

    /**
     * The host must implement this; onAttach throws if it does not, and onButtonPressed forwards
     * through it.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        @JvmStatic
        fun newInstance(): VisaCtcStartPageFragment {
            return VisaCtcStartPageFragment()
        }
    }
}
