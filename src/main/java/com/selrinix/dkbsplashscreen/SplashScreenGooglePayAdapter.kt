/*
 * Builds one ViewPager page for each TokenCard in cards. It picks a layout from the card's art
 * value and fills in the display name, the masked number and a month/year expiry. Each page object
 * is the inflated view itself, so isViewFromObject compares by identity and destroyItem removes
 * that same view. A context must arrive through the secondary constructor before any page is
 * instantiated. Callers assign cards and then call notifyDataSetChanged.
 */
package com.selrinix.dkbsplashscreen

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model.TokenCard

import java.text.DecimalFormat

import org.threeten.bp.LocalDateTime

class SplashScreenGooglePayAdapter() : PagerAdapter() {

    private var layoutInflater: LayoutInflater? = null
    private var context: Context? = null
    /**
     * The array index is the page position, and an empty array yields no pages.
     */
    var cards: Array<TokenCard> = arrayOf()

    constructor(ctx: Context) : this() {
        context = ctx
    }

    override fun getCount(): Int {
        return cards.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        layoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val cardArt = cards[position].cardArt
        // Only the hilton art value gets its own layout; every other value, including unknown
        // ones, uses the default card layout.
        val view: View = when (cardArt) {
            DkbSplashScreenPlugin.CardArt.hilton.value -> {
                layoutInflater!!.inflate(
                    R.layout.hilton_card,
                    null
                )
            }
            else -> {
                layoutInflater!!.inflate(
                    R.layout.dkb_card,
                    null
                )
            }
        }
        // Tagging the view with its position lets the fragment find this page later with
        // findViewWithTag.
        view.tag = position
        view.findViewById<TextView>(R.id.card_name).text = cards[position].displayName
        view.findViewById<TextView>(R.id.card_name).isAllCaps = true
        view.findViewById<TextView>(R.id.card_number).text = cards[position].maskedCardNumber

        //cardValidity handling
        view.findViewById<TextView>(R.id.expiry_date).text = cards[position].expriryDate.toString()
        val dateFormat = DecimalFormat("00")
        // The expiry text must parse as an ISO local date-time. For "2027-03-31T00:00" the month 3
        // formats as "03" and the year "2027" is cut to "27", giving "03/27".
        var dateTime: LocalDateTime = LocalDateTime.parse(cards[position].expriryDate.toString())
        view.findViewById<TextView>(R.id.expiry_date).text =
            dateFormat.format(dateTime.monthValue.toString().toDouble()) + "/" + dateTime.year.toString().substring(
                2,
                4
            )

        (container as ViewPager).addView(view)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as View)
    }


}
