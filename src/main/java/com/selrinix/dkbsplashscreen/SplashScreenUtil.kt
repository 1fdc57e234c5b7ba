/*
 * Updates the activity's card-selection texts, tab indicator and Google Pay button for the card at
 * a given position. The layout depends on whether there are several cards to choose between. The
 * fragment calls it at start-up and on each page change.
 */
package com.selrinix.dkbsplashscreen

import android.support.design.widget.TabLayout
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.Card

fun handleViewElements(act: SplashScreenActivity, cards: Array<Card>, position: Int) {
    val layout = act.findViewById<View>(R.id.tab_layout) as TabLayout
    val descriptionSelection = act.findViewById<View>(R.id.description_selection) as TextView
    val description = act.findViewById<View>(R.id.description) as TextView
    description.visibility = View.VISIBLE
    // With one card or none there is nothing to swipe, so the indicator and selection hint are
    // collapsed to 1 px instead of only being hidden.
    if (cards.size > 1) {
        layout.visibility = View.VISIBLE
        descriptionSelection.visibility = View.VISIBLE
    } else {
        layout.visibility = View.INVISIBLE
        layout.setSelectedTabIndicatorHeight(0)
        val parms = layout.layoutParams as RelativeLayout.LayoutParams
        parms.height = 1
        layout.layoutParams = parms

        descriptionSelection.visibility = View.INVISIBLE
        descriptionSelection.height = 1
    }

    // position must be a valid index into cards.
    val selectedCard = cards[position]

    descriptionSelection.setText(R.string.dkb_card_description_selection)
    description.setText(R.string.dkb_card_description)

    val googlePayButton = act.findViewById<View>(R.id.google_pay_btn) as RelativeLayout
    googlePayButton.visibility = View.VISIBLE
    // Replaces any earlier listener, so the click always logs the card that was selected most
    // recently.
    googlePayButton.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            Log.w("TAG", "start tan " + selectedCard.cardName)

            act.startGooglePayService()
        }
    })
}
