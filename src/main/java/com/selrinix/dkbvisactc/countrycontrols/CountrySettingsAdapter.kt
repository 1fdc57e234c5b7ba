/*
 * Fills a RecyclerView with one MapSwitchCell per country of the continent named by
 * continentCell's tag. Toggling a row updates the Country and refreshes the continent cell's
 * checked state and subtitle. It also records the change in CountrySettings, locks the fragment's
 * controls and asks the activity's manager to send the deactivated countries and start the card
 * update service. Outside code sets the two animation flags, and the next bind applies them: rows
 * are either locked with a spinner or unlocked again.
 */
package com.selrinix.dkbvisactc.countrycontrols

import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.selrinix.dkbvisactc.R
import com.selrinix.dkbvisactc.VisaCtcActivity
import com.selrinix.dkbvisactc.objects.ContinentEnum
import com.selrinix.dkbvisactc.objects.Country
import com.selrinix.dkbvisactc.objects.CountrySettings
import com.selrinix.dkbvisactc.utils.startDisableControlAnimation
import com.selrinix.dkbvisactc.utils.startEnableControlAnimation
import com.selrinix.map_custom_components.MapSwitchCell
import com.selrinix.map_custom_components.MapSwitchCellView

class CountrySettingsAdapter(
    val fragment : VisaCtcCountrySettingsFragment,
    private val continentCell: MapSwitchCell,
    private val countrySettings: CountrySettings,
    private val continentCheckedChangeListener: CompoundButton.OnCheckedChangeListener
) : RecyclerView.Adapter<CountrySettingsAdapter.ViewHolder>() {

    /**
     * The fragment must be attached when the adapter is built, otherwise this throws.
     */
    private val context = fragment.context!!

    /**
     * The tag must be a String that exactly matches a ContinentEnum constant name, or the cast or
     * valueOf throws.
     */
    private val continent: ContinentEnum = ContinentEnum.valueOf(continentCell.tag as String)

    /**
     * Both flags are checked on every bind. If both are true, the disable animation runs first and
     * the enable block then leaves the row clickable.
     */
    var addDisableAnimation : Boolean = false
    var addEnableAnimation : Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val switchCell: MapSwitchCell =
            MapSwitchCell(context, 0, R.style.Widget_AppCompat_Button_Borderless, null, null, null, null)
        return ViewHolder(switchCell)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val country: Country = countrySettings.getCountryList(continent)[position]

        val switchCell: MapSwitchCellView = holder.switchCellContainer.switchCell

        val theme: Int = R.color.colorPrimary
        val uncheckedSwitchColor: Int = R.color.uncheckedSwitchColor
        val uncheckedPanelColor: Int = R.color.uncheckedPanelColor
        val checkedPanelColor: Int = R.color.checkedPanelColor

        switchCell.setTitle(country.name)
        switchCell.hideSubTitle()

        switchCell.setSwitchColors(
            ContextCompat.getColor(context, theme),
            ContextCompat.getColor(context, uncheckedSwitchColor),
            ContextCompat.getColor(context, uncheckedPanelColor),
            ContextCompat.getColor(context, checkedPanelColor)
        )

        switchCell.changeProgressBarColor(ContextCompat.getColor(context, theme))

        // The listener is removed before setChecked so that binding a recycled cell does not fire
        // the previous row's toggle and its network update.
        switchCell.switchSettingsCell.setOnCheckedChangeListener(null)
        switchCell.switchSettingsCell.setChecked(country.enabled)
        switchCell.switchSettingsCell.setOnCheckedChangeListener(createOnCheckedChangeListener(country, position))

        switchCell.addLeftTextView(country.getFlagEmoji())

        if (addDisableAnimation) {
            // Only the row whose toggle started the change shows a spinner.
            if (country.isInStateChange) switchCell.showSpinner()
            startDisableControlAnimation(holder.switchCellContainer)
            holder.switchCellContainer.setClickable(false)
        }

        if (addEnableAnimation) {
            holder.switchCellContainer.switchCell.hideSpinner()
            // Clearing the flag here stops a later disable pass from showing this row's spinner
            // again.
            country.isInStateChange = false
            startEnableControlAnimation(holder.switchCellContainer)
            holder.switchCellContainer.setClickable(true)
        }
    }

    private fun createOnCheckedChangeListener(country: Country, position: Int): CompoundButton.OnCheckedChangeListener {
        return CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            // setting new value for country
            country.enabled = isChecked
            country.isInStateChange = true

            // updating continent switch cell count
            val countryControlsEnabledCount = countrySettings.activatedCountryCount(continent)
            // The continent listener is detached around setChecked so this programmatic change
            // doesn't trigger a continent-wide toggle. For example, turning off the last enabled
            // of 5 countries gives a count of 0, which unchecks the continent and sets the
            // subtitle with 0 and 5.
            continentCell.switchCell.switchSettingsCell
                .setOnCheckedChangeListener(null)
            continentCell.switchCell.switchSettingsCell
                .setChecked(countryControlsEnabledCount > 0)
            continentCell.switchCell.switchSettingsCell
                .setOnCheckedChangeListener(continentCheckedChangeListener)
            continentCell.switchCell.setSubtitle(
                context.getString(
                    R.string.cc_continent_cell_subtitle,
                    countryControlsEnabledCount,
                    countrySettings.countryCount(continent)
                )
            )
            // The position is the one captured at bind time, which assumes the list has not been
            // reordered since then.
            countrySettings.toggleCountry(position, continent, isChecked)
            fragment.disableControls()
            // The fragment's context must be a VisaCtcActivity, otherwise this cast throws.
            val cardPosition = (context as VisaCtcActivity).visaCtcStartPageFragment.cardPosition
            context.dkbVisaCtcManager.setCrossBorder(cardPosition, true, countrySettings.getDeactivatedCountries())
            context.dkbVisaCtcManager.startUpdateCardService()
        }
    }

    override fun getItemCount(): Int {
        // The row count and the bind positions both come from the same continent list, so they
        // stay in step.
        return countrySettings.getCountryList(continent).size
    }

    class ViewHolder(val switchCellContainer: MapSwitchCell) : RecyclerView.ViewHolder(switchCellContainer)
}
