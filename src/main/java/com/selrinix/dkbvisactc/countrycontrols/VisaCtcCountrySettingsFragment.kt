/*
 * Shows the selected card's country controls as six continent switches, each with an expandable
 * list of countries below it. onViewCreated sets the toolbar title, locks the controls if a card
 * update is already running, and schedules syncControls. syncControls loads the stored country
 * settings, merges in the decline countries from the card's cross-border transaction controls, and
 * wires each continent cell to its RecyclerView through initContinentCell. Turning a continent
 * switch on or off sends the deactivated countries to the manager, starts the update service and
 * locks every control until enableControls runs. The inherited updateUserChanges flag is false
 * during each sync, so changes the code makes to the switches are not treated as user input.
 */
package com.selrinix.dkbvisactc.countrycontrols

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selrinix.dkbvisactc.R
import com.selrinix.dkbvisactc.VisaCtcFragment
import com.selrinix.dkbvisactc.objects.ContinentEnum
import com.selrinix.dkbvisactc.objects.CountrySettings
import com.selrinix.dkbvisactc.utils.startDisableControlAnimation
import com.selrinix.dkbvisactc.utils.startEnableControlAnimation
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.TransactionControl
import com.selrinix.map_custom_components.MapSwitchCell
import com.selrinix.mapcorepersistence.MapCorePersistenceManager

class VisaCtcCountrySettingsFragment : VisaCtcFragment() {

    companion object {

        /**
         * Stores the position with putSerializable under the key "selectedCardPos", so any code
         * that reads the arguments must use that same key.
         */
        @JvmStatic
        fun newInstance(cardPosition: Int) = VisaCtcCountrySettingsFragment().apply {
            arguments = Bundle().apply {
                putSerializable("selectedCardPos", cardPosition)
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_visa_ctc_country_settings, container, false)
        // Consume all touch events on the root view.
        view.setOnTouchListener { _, _ -> true }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set the toolbar title.
        val titlePager = getString(R.string.titleCountryControlsPageVisaCtc)
        // pos indexes the adapter's card list, so it must be a valid position in that list at this
        // point.
        act.setToolbarTitle(titlePager, act.viewPageVisaCtcAdapter.cards[pos].maskedCardNumber)

        // Disable controls if an update is running.
        if (act.dkbVisaCtcManager.isUpdateRunning()) {
            disableControls()
        }
        // A null delay becomes 0 in syncControls, so the sync still goes through the Handler and
        // runs on a later pass of the message loop.
        syncControls(null)
        // Show a hint if the country change notifications are disabled for the current card.
        if (!act.locationServicesManager.areCountryChangeNotificationsEnabled(act.getCurrentCardNumber())) {
            showCountrySettingsNotificationsHint()
        }

        // Mark the country controls splash screen as hidden.
        if (!MapCorePersistenceManager.instance(context!!.applicationContext).lookupBoolean("hideSplashScreenCountryControls")) {
            MapCorePersistenceManager.instance(context!!.applicationContext).store("hideSplashScreenCountryControls", true)
        }
    }

    /**
     * Show dialog to notify user in order to activate the country change notifications at the country settings notification section.
     */
    private fun showCountrySettingsNotificationsHint() {
        // context!! throws if the fragment is no longer attached when the dialog is built.
        AlertDialog.Builder(context!!)
            .setTitle(R.string.cc_country_settings_notifications_hint_title)
            .setMessage(R.string.cc_country_settings_notifications_hint_message)
            .setPositiveButton(R.string.cc_country_settings_notifications_hint_positive_btn) { _, _ ->
                // Open the notification screen of the current card.
                act.loadNotificationScreen(pos, true)
            }
            .setNegativeButton(R.string.cc_country_settings_notifications_hint_negative_btn) { dialog, _ ->
                // Close popup.
                dialog.dismiss()
            }
            .show()
    }

    private fun initContinentCell(continentCell: MapSwitchCell, recyclerView: RecyclerView, countrySettings: CountrySettings) {
        // The cell's tag must be a String equal to a ContinentEnum constant name; otherwise
        // valueOf throws and the surrounding sync stops in its catch block.
        val ce = ContinentEnum.valueOf(continentCell.tag as String)
        // The user has toggled a continent.
        val continentSwitchListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            if (this.updateUserChanges) {
                // Toggle all countries of this continent.
                countrySettings.toggleContinent(ce, isChecked)
                // Update the continent cell subtitle.
                continentCell.switchCell.setSubtitle(this.context?.getString(R.string.cc_continent_cell_subtitle, countrySettings.activatedCountryCount(ce), countrySettings.countryCount(ce)))
                // Update the specified RecyclerView to reflect the changes
                recyclerView.adapter?.notifyDataSetChanged()
                // Update the UI and set the deactivated countries.
                // Show spinner at the continent cell
                continentCell.switchCell.showSpinner()
                // Disable all controls.
                disableControls()
                // Inform the manager about cross-border changes.
                act.dkbVisaCtcManager.setCrossBorder(pos, true, countrySettings.getDeactivatedCountries())
                // Start the card update service.
                act.dkbVisaCtcManager.startUpdateCardService()
            }
        }

        // Each sync replaces the layout manager and the adapter, so the lists are rebuilt from the
        // freshly loaded settings.
        recyclerView.layoutManager = LinearLayoutManager(context)

        // Initialize the adapter needed for this continent of countries (specified by specified recycler view).
        // Pass the continent switch listener to the adapter.
        recyclerView.adapter = CountrySettingsAdapter(this, continentCell, countrySettings, continentSwitchListener)

        // Set the touch handling for the continent cell.
        initOnTouchEventForView(continentCell)

        val activatedCountryCount = countrySettings.activatedCountryCount(ce)

        // The switch shows on if at least one country is active; for example, 0 of 12 shows off
        // and 1 of 12 shows on.
        continentCell.switchCell.switchSettingsCell.isChecked = activatedCountryCount > 0
        continentCell.switchCell.switchSettingsCell.setOnCheckedChangeListener(continentSwitchListener)
        continentCell.switchCell.setSubtitle(this.context?.getString(R.string.cc_continent_cell_subtitle, activatedCountryCount, countrySettings.countryCount(ce)))
        // Click to expand or collapse the country list of the continent.
        continentCell.setOnClickListener {
            // Extend/Shorten screen view based on the state of the recycler view. (The recycler view contains all countries of this continent).
            if (recyclerView.visibility == View.GONE) {
                recyclerView.visibility = View.VISIBLE
                // Show arrow pointing down.
                continentCell.switchCell.setLeftIconImageRes(R.drawable.ic_arrow_down)
            } else {
                recyclerView.visibility = View.GONE
                // Show arrow pointing right.
                continentCell.switchCell.setLeftIconImageRes(R.drawable.ic_arrow_right)
            }
        }


    }

    /**
     * Sets the two flags to opposite values, then rebinds every row so the adapter can apply the
     * matching animation.
     */
    private fun countryControlsStateChange(recyclerView: RecyclerView, disable: Boolean) {
        (recyclerView.adapter as? CountrySettingsAdapter)?.addDisableAnimation = disable
        (recyclerView.adapter as? CountrySettingsAdapter)?.addEnableAnimation = !disable
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Disable all controls.
     */
    override fun disableControls() {
        // Each of the six continent cells is handled the same way: animated, made unclickable so
        // it cannot expand or collapse, and its country list switched to the disabled state.
        startDisableControlAnimation(requireView().findViewById(R.id.continent_cell_africa))
        startDisableControlAnimation(requireView().findViewById(R.id.continent_cell_asia))
        startDisableControlAnimation(requireView().findViewById(R.id.continent_cell_australia))
        startDisableControlAnimation(requireView().findViewById(R.id.continent_cell_europe))
        startDisableControlAnimation(requireView().findViewById(R.id.continent_cell_north_america))
        startDisableControlAnimation(requireView().findViewById(R.id.continent_cell_south_america))

        // isClickable is set on the cell view, which blocks the click listener that expands or
        // collapses the list.
        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_africa).isClickable = false
        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_asia).isClickable = false
        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_australia).isClickable = false
        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_europe).isClickable = false
        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_north_america).isClickable = false
        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_south_america).isClickable = false

        countryControlsStateChange(requireView().findViewById(R.id.country_list_africa), true)
        countryControlsStateChange(requireView().findViewById(R.id.country_list_asia), true)
        countryControlsStateChange(requireView().findViewById(R.id.country_list_australia), true)
        countryControlsStateChange(requireView().findViewById(R.id.country_list_europe), true)
        countryControlsStateChange(requireView().findViewById(R.id.country_list_north_america), true)
        countryControlsStateChange(requireView().findViewById(R.id.country_list_south_america), true)
    }

    /**
     * Enable all controls.
     */
    override fun enableControls() {
        // Undoes disableControls for the same six cells and lists, in the same order.
        startEnableControlAnimation(requireView().findViewById(R.id.continent_cell_africa))
        startEnableControlAnimation(requireView().findViewById(R.id.continent_cell_asia))
        startEnableControlAnimation(requireView().findViewById(R.id.continent_cell_australia))
        startEnableControlAnimation(requireView().findViewById(R.id.continent_cell_europe))
        startEnableControlAnimation(requireView().findViewById(R.id.continent_cell_north_america))
        startEnableControlAnimation(requireView().findViewById(R.id.continent_cell_south_america))

        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_africa).isClickable = true
        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_asia).isClickable = true
        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_australia).isClickable = true
        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_europe).isClickable = true
        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_north_america).isClickable = true
        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_south_america).isClickable = true

        // Hides the spinner on all six cells because the code does not record which continent
        // started the update.
        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_africa).switchCell.hideSpinner()
        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_asia).switchCell.hideSpinner()
        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_australia).switchCell.hideSpinner()
        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_europe).switchCell.hideSpinner()
        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_north_america).switchCell.hideSpinner()
        requireView().findViewById<MapSwitchCell>(R.id.continent_cell_south_america).switchCell.hideSpinner()

        countryControlsStateChange(requireView().findViewById(R.id.country_list_africa), false)
        countryControlsStateChange(requireView().findViewById(R.id.country_list_asia), false)
        countryControlsStateChange(requireView().findViewById(R.id.country_list_australia), false)
        countryControlsStateChange(requireView().findViewById(R.id.country_list_europe), false)
        countryControlsStateChange(requireView().findViewById(R.id.country_list_north_america), false)
        countryControlsStateChange(requireView().findViewById(R.id.country_list_south_america), false)
    }

    /**
     * Synchronize all controls.
     */
    override fun syncControls(delay: Long?, afterSyncRunnable: Runnable?) {
        // Run the sync after the given delay.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                try {
                    // Deactivate user input.
                    updateUserChanges = false

                    // Load the country settings of the current card.
                    val countrySettings = act.locationServicesManager.getCountrySettings(act.getCurrentCardNumber())
                    // Pass the declined countries of the cross-border controls to the CountrySettings object.
                    val transactionControls = act.viewPageVisaCtcAdapter.cards[pos].transactionControls!!
                    for (tc in transactionControls) {
                        // Only CROSS_BORDER entries with a non-null decline list are applied; if
                        // there are several, each one is passed to updateDeactivatedCountries in
                        // list order.
                        if (tc.type == TransactionControl.Type.CROSS_BORDER) {
                            tc.declineCountries?.let {
                                countrySettings.updateDeactivatedCountries(it)
                            }
                        }
                    }
                    // Load data into ui.
                    initContinentCell(requireView().findViewById(R.id.continent_cell_africa),
                        requireView().findViewById(R.id.country_list_africa),
                        countrySettings)
                    initContinentCell(requireView().findViewById(R.id.continent_cell_asia),
                        requireView().findViewById(R.id.country_list_asia),
                        countrySettings)
                    initContinentCell(requireView().findViewById(R.id.continent_cell_australia),
                        requireView().findViewById(R.id.country_list_australia),
                        countrySettings)
                    initContinentCell(requireView().findViewById(R.id.continent_cell_europe),
                        requireView().findViewById(R.id.country_list_europe),
                        countrySettings)
                    initContinentCell(requireView().findViewById(R.id.continent_cell_north_america),
                        requireView().findViewById(R.id.country_list_north_america),
                        countrySettings)
                    initContinentCell(requireView().findViewById(R.id.continent_cell_south_america),
                        requireView().findViewById(R.id.country_list_south_america),
                        countrySettings)

                    // Activate user input.
                    updateUserChanges = true

                } catch (e: Exception) {
                }
            }
        }, delay ?: 0L)
    }

}
