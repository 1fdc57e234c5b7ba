/*
 * Pager adapter that inflates one card view per entry in cards and fills in its name, masked
 * number and expiry date. Each view is tagged with its position, which the fragment uses to find
 * the page. Views are added to the pager when a page is created and removed when it is destroyed.
 * A view matches its page object only when they are the same object.
 */
package com.selrinix.dkbsplashscreen

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.Card

class ViewPageSplashScreenAdapter : PagerAdapter {

    private var layoutInflater: LayoutInflater? = null
    private var context: Context? = null
    /**
     * Replaced from outside. After an assignment, notifyDataSetChanged must be called so that the
     * pager sees the new count.
     */
    var cards: Array<Card>

    constructor() {
        cards = arrayOf()
    }

    /**
     * Only an adapter built with this constructor can create pages, because instantiateItem
     * dereferences context with !!.
     */
    constructor(ctx: Context) {
        context = ctx
        cards = arrayOf()
    }

    override fun getCount(): Int {
        return cards.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        layoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater!!.inflate(R.layout.dkb_card, null)
        // The position tag is what onPageSelected in the fragment looks up with findViewWithTag.
        view.tag = position

        val cardholderNameTextView = view.findViewById<TextView>(R.id.cardholder_name)
        cardholderNameTextView.text = cards[position].cardName
        view.findViewById<TextView>(R.id.cardholder_name).isAllCaps = true
        val cardNumberTextView = view.findViewById<TextView>(R.id.card_number)
        cardNumberTextView.text = cards[position].maskedCardNumber
        val cardExpiryDateTextView = view.findViewById<TextView>(R.id.expiry_date)
        cardExpiryDateTextView.text = cards[position].validTillDate

        (container as ViewPager).addView(view)
        // The view itself serves as the page key, which is why isViewFromObject compares it with
        // the given view directly.
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (container as ViewPager).removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }
}
