/*
 * Fills the card pager when the card service broadcast arrives. It hides the loading placeholders
 * and copies the received cards into the adapter. It then resets each card's Google Pay status,
 * merges cross-border declined countries into the per-card country settings, and finally refreshes
 * the adapter, toast and hint.
 */
package com.selrinix.dkbvisactc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout

import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.Card
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.TransactionControl

class CardServiceReceiver : BroadcastReceiver() {
	/**
	 * Must be set through setActivity before a broadcast arrives, or onReceive throws.
	 */
	lateinit var act: VisaCtcActivity

	fun setActivity(visaCtcActivity: VisaCtcActivity) {
		this.act = visaCtcActivity
	}

	override fun onReceive(context: Context, intent: Intent) {
		val cards = intent.getSerializableExtra("resultCardService") as Array<Card>
		//hide loading Animation
		val cardIsLoadingAnimation = act.findViewById<View>(R.id.card_is_loading) as RelativeLayout
		cardIsLoadingAnimation.visibility = View.INVISIBLE
		val dummyViewPagerCard = act.findViewById<View>(R.id.loading_dummy_card)
		dummyViewPagerCard.visibility = View.INVISIBLE

		val numCards = cards.size
		// Copies the references into a new array of the same size, so three received cards give a
		// three-slot array.
		act.viewPageVisaCtcAdapter.cards = Array(numCards) { i -> cards[i] }

		for (card in act.viewPageVisaCtcAdapter.cards) {
			if (card.ephemeralId != null) {
				// Entries are keyed by ephemeral id, so a repeated id overwrites the earlier
				// value.
				act.viewPageVisaCtcAdapter.googlePayCardStatus[card.ephemeralId!!] = -1
			}

			val transactionControls = card.transactionControls

			if (transactionControls != null) {
				val locationServicesManager = act.locationServicesManager
				val countrySettings = locationServicesManager.getCountrySettings(card.maskedCardNumber)

				for (transactionControl in transactionControls) {
					// Only CROSS_BORDER controls with a non-null decline list reach the settings;
					// other types are skipped.
					if (transactionControl.type == TransactionControl.Type.CROSS_BORDER) {
						val deniedCountries = transactionControl.declineCountries

						if (deniedCountries != null) {
							countrySettings.updateDeactivatedCountries(deniedCountries)
						}
					}
				}
			}
		}

		// update --> call to getView
		act.viewPageVisaCtcAdapter.notifyDataSetChanged()

		act.dismissToastCardLoading = true
		act.cancelToast()
		act.handleDataProtectionHint()
	}
}
