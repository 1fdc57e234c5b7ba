/*
 * Shows the card pager inside a SplashScreenActivity and takes its shared adapter, card array and
 * current position from that activity. On each view creation it wires the close button and loads
 * the activity's cards into the adapter. It then sets up the pager if it has no adapter yet: it
 * hides the texts and add button, attaches the adapter and tab dots, and pads the pager so a card
 * sits centred. A page listener stores each selected position on the activity and refreshes the
 * surrounding elements through handleViewElements. A final call does the same refresh for the
 * stored position.
 */
package com.selrinix.dkbsplashscreen

import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.os.Bundle
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

class SplashScreenGooglePayFragment : Fragment() {

    private var act: SplashScreenActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The host must be a SplashScreenActivity or this cast throws.
        act = activity as SplashScreenActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_splashscreen_googlepay, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        act!!.findViewById<TextView>(R.id.close_button).setOnClickListener {
            act!!.closeActivity()
        }

        // Loading the cards before the pager reads the adapter keeps the page count in step with
        // the activity's cards.
        act!!.splashScreenAdapter.cards = act!!.cards
        act!!.splashScreenAdapter.notifyDataSetChanged()

        // Setup below runs only while this pager has no adapter attached.
        if (requireView().findViewById<ViewPager>(R.id.viewPager).adapter == null) {
            // These stay hidden until the closing handleViewElements call makes them visible
            // again.
            requireView().findViewById<TextView>(R.id.description_selection).visibility =
                View.INVISIBLE
            requireView().findViewById<TextView>(R.id.description).visibility = View.INVISIBLE
            requireView().findViewById<View>(R.id.google_pay_btn).visibility = View.INVISIBLE

            requireView().findViewById<ViewPager>(R.id.viewPager).adapter =
                act!!.splashScreenAdapter
            requireView().findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(
                requireView().findViewById(R.id.viewPager),
                true
            )

            requireView().findViewById<ViewPager>(R.id.viewPager).clipToPadding = false
          
            val size = Point()
            val display: Display =
                (context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            display.getSize(size)

            // Side padding that centres a card within the screen (or the fixed tablet width)
            val pagerPadding = ((if (act!!.findViewById<RelativeLayout>(R.id.tablet_layout) != null
                ) convertDpToPixel(360) else size.x) - resources.getDimension(R.dimen.credit_cards_width)) / 2

            // With a 1080 px wide screen and a 900 px card width, the padding is (1080 - 900) / 2
            // = 90 px per side. When the tablet layout exists, the 360 dp width is used instead of
            // the screen width.
            requireView().findViewById<ViewPager>(R.id.viewPager).pageMargin =
                (resources.getDimension(R.dimen.margin_credit_cards_splashscreen).toInt())
            requireView().findViewById<ViewPager>(R.id.viewPager).setPadding(
                pagerPadding.toInt(),
                0,
                pagerPadding.toInt(),
                0
            )
            // Keeping three pages alive on each side keeps the neighbouring cards drawn where they
            // show through the padding.
            requireView().findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3

            // The listener is added after this, so this initial selection is not reported to it.
            requireView().findViewById<ViewPager>(R.id.viewPager).setCurrentItem(0)
            requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object :
                ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {

                    // The stored position is what the closing handleViewElements call uses when
                    // the view is created again.
                    act!!.currentCardPos = position
                    // The check depends on instantiateItem tagging each page with its position; if
                    // no view has that tag, the refresh is skipped.
                    if (requireView().findViewById<ViewPager>(R.id.viewPager)
                            .findViewWithTag<View>(position) != null
                    ) {
                        handleViewElements(
                            act!!,
                            act!!.splashScreenAdapter.cards,
                            act!!.currentCardPos
                        )
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {
                }

            })

        }
        handleViewElements(act!!, act!!.cards, act!!.currentCardPos)
    }

    fun convertDpToPixel(dp: Int): Int {
        val resources: Resources = Resources.getSystem()
        // Uses the system display metrics, where 160 dpi is one pixel per dp; at 480 dpi, 360 dp
        // becomes round(360 × 3) = 1080 px.
        val px = Math.round(dp * (resources.getDisplayMetrics().densityDpi / 160f))
        return px
    }
}
