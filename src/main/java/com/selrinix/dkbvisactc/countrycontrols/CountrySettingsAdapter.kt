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
     * The fragment must be attached when the adapter is created, otherwise this throws.
     */
    private val context = fragment.context!!

    /**
     * The continent cell's tag must be the exact name of a ContinentEnum constant, or valueOf
     * throws.
     */
    private val continent: ContinentEnum = ContinentEnum.valueOf(continentCell.tag as String)

    var addDisableAnimation : Boolean = false
    var addEnableAnimation : Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val switchCell: MapSwitchCell =
            MapSwitchCell(context, 0, R.style.Widget_AppCompat_Button_Borderless, null, null, null, null)
        return ViewHolder(switchCell)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val country: Country = countrySettings.getCountryList(continent)[position]

        val switchCell: MapSwitchCellView = holder.switchCellContainer.getSwitchCell()

        val theme: Int = R.color.colorPrimary
        val uncheckedSwitchColor: Int = R.color.uncheckedSwitchColor
        val uncheckedPanelColor: Int = R.color.uncheckedPanelColor
        val checkedPanelColor: Int = R.color.checkedPanelColor

        switchCell.setTitle(country.getName())
        switchCell.hideSubTitle()

        switchCell.setSwitchColors(
            ContextCompat.getColor(context, theme),
            ContextCompat.getColor(context, uncheckedSwitchColor),
            ContextCompat.getColor(context, uncheckedPanelColor),
            ContextCompat.getColor(context, checkedPanelColor)
        )

        switchCell.changeProgressBarColor(ContextCompat.getColor(context, theme))

        // Detached first so setChecked on a recycled holder doesn't fire the listener of the
        // country it showed before.
        switchCell.getSwitchSettingsCell().setOnCheckedChangeListener(null)
        switchCell.getSwitchSettingsCell().setChecked(country.getEnabled())
        switchCell.getSwitchSettingsCell().setOnCheckedChangeListener(createOnCheckedChangeListener(country, position))

        switchCell.addLeftTextView(country.getFlagEmoji())

        // Every row becomes unclickable, but only the country being changed shows a spinner.
        if (addDisableAnimation) {
            if (country.isInStateChange()) switchCell.showSpinner()
            startDisableControlAnimation(holder.switchCellContainer)
            holder.switchCellContainer.setClickable(false)
        }

        // Clears the state-change mark on each country as its row is bound.
        if (addEnableAnimation) {
            holder.switchCellContainer.getSwitchCell().hideSpinner()
            country.setInStateChange(false)
            startEnableControlAnimation(holder.switchCellContainer)
            holder.switchCellContainer.setClickable(true)
        }
    }

    private fun createOnCheckedChangeListener(country: Country, position: Int): CompoundButton.OnCheckedChangeListener {
        return CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            // setting new value for country
            country.setEnabled(isChecked)
            country.setInStateChange(true)

            // updating continent switch cell count
            val countryControlsEnabledCount = countrySettings.activatedCountryCount(continent)
            // Detached while syncing so the continent listener isn't triggered by this
            // programmatic change.
            continentCell.getSwitchCell().getSwitchSettingsCell()
                .setOnCheckedChangeListener(null)
            continentCell.getSwitchCell().getSwitchSettingsCell()
                .setChecked(countryControlsEnabledCount > 0)
            continentCell.getSwitchCell().getSwitchSettingsCell()
                .setOnCheckedChangeListener(continentCheckedChangeListener)
            continentCell.getSwitchCell().setSubtitle(
                context.getString(
                    R.string.cc_continent_cell_subtitle,
                    countryControlsEnabledCount,
                    countrySettings.countryCount(continent)
                )
            )
            // Uses the position captured at bind time.
            countrySettings.toggleCountry(position, continent, isChecked)
            fragment.disableControls()
            // The fragment's context must be a VisaCtcActivity, or this cast throws.
            val cardPosition = (context as VisaCtcActivity).getVisaCtcStartPageFragment().getCardPosition()
            context.getDkbVisaCtcManager().setCrossBorder(cardPosition, true, countrySettings.getDeactivatedCountries())
            context.getDkbVisaCtcManager().startUpdateCardService()
        }
    }

    override fun getItemCount(): Int {
        return countrySettings.getCountryList(continent).size
    }

    class ViewHolder(val switchCellContainer: MapSwitchCell) : RecyclerView.ViewHolder(switchCellContainer)
}
