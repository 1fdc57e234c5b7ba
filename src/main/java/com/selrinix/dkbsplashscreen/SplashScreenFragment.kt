/*
 * Shows the host activity's cards as a swipeable, centered carousel with dot indicators and wires
 * the close button to the activity. Card data is owned by SplashScreenActivity: onViewCreated
 * copies it into the activity's adapter and refreshes it. The pager is configured only while it
 * has no adapter. handleViewElements then updates the text and the Google Pay button, first for
 * card 0 and then for each newly selected page.
 */
package com.selrinix.dkbsplashscreen

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

class SplashScreenFragment : Fragment() {

    /**
     * Cached in onCreate, before any view exists, so that onViewCreated can reach the shared
     * adapter, cards and close action.
     */
    private var act: SplashScreenActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires this fragment to be hosted only by a SplashScreenActivity.
        act = this.activity as SplashScreenActivity
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                     savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_splashscreen, container, false)

    }

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The close button is looked up in the activity's view hierarchy, not in the fragment's
        // own layout.
        val closeButton = act!!.findViewById<View>(R.id.close_button) as TextView
        closeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                act!!.closeActivity()
            }
        })

        // The adapter's getCount reads cards.size, so the notify call after the assignment lets an
        // attached pager pick up the new count.
        act!!.viewPageSplashScreenAdapter.cards = act!!.cards
        act!!.viewPageSplashScreenAdapter.notifyDataSetChanged()

        // A null adapter marks the first setup of this view, so the listener and paging settings
        // are applied once per pager.
        if (requireView().findViewById<ViewPager>(R.id.viewPager).adapter == null) {

            // These elements stay hidden until handleViewElements makes them visible for the
            // selected card.
            requireView().findViewById<TextView>(R.id.description_selection).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.description).visibility = View.INVISIBLE
            requireView().findViewById<View>(R.id.google_pay_btn).visibility = View.INVISIBLE

            requireView().findViewById<ViewPager>(R.id.viewPager).adapter = act!!.viewPageSplashScreenAdapter

            // Passing true lets the tab dots follow later adapter changes.
            requireView().findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager), true)

            // Without clipToPadding off, the neighbouring cards inside the side padding would be
            // cut off rather than peeking in.
            requireView().findViewById<ViewPager>(R.id.viewPager).clipToPadding = false

            val display = (this.context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

            val size = Point()
            display.getSize(size)
            // Example: a 1080 px wide screen with a 800 px card width gives (1080 - 800) / 2 = 140
            // px of padding on each side.
            val width = size.x
            // horizontal padding that centers a card of credit_cards_width on screen
            val padding = (width.toFloat() - this.resources.getDimension(R.dimen.credit_cards_width)) / 2

            requireView().findViewById<ViewPager>(R.id.viewPager).pageMargin = this.resources.getDimension(R.dimen.margin_credit_cards_splashscreen).toInt()
            requireView().findViewById<ViewPager>(R.id.viewPager).setPadding(padding.toInt(), 0, padding.toInt(), 0)
            // Keeps up to three pages on each side of the current one alive, so swiping does not
            // recreate their views.
            requireView().findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3


            requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 0

            requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                // The adapter tags each page view with its position, so findViewWithTag confirms
                // that the selected card's page exists before the texts are refreshed.
                override fun onPageSelected(position: Int) {

                    //only refresh the elements when the page for this position has been created
                    if (requireView().findViewById<ViewPager>(R.id.viewPager).findViewWithTag<View>(position) != null) {
                        handleViewElements(act!!, act!!.viewPageSplashScreenAdapter.cards, position)
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
        }

        // Runs on every view creation. The activity's cards must hold at least one entry, because
        // handleViewElements indexes cards[position].
        handleViewElements(act!!, act!!.cards, 0)
    }

    companion object {

        private val TAG = "SplashScreenFragment"

        fun newInstance(): SplashScreenFragment {
            return SplashScreenFragment()
        }
    }
}
