/*
 * Builds one settings row inside the RelativeLayout it is given, made of a left icon, a
 * MapTextCell for the text, a switch and a progress bar. Each view is set up through UIFactory and
 * then added to the container in that order. The text block sits between the icon and the switch
 * through RIGHT_OF and LEFT_OF rules that name their ids. The progress bar takes the same
 * top-right spot as the switch and starts INVISIBLE. Taps on the row toggle the switch through a
 * listener on the container, and the setSwitchColors overloads tint the thumb and track for each
 * checked state.
 */
package com.selrinix.map_custom_components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.RelativeLayout.LayoutParams
import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Creates the MapSwitchMultilineCell elements (icon, text, switch and progress bar)
 * inside the given {@link RelativeLayout}
 */
class MapSwitchMultilineCellView(ctx: Context, mapSwitchCellContainer: RelativeLayout) {

    /**
     * These four fields are set again in init to whatever the matching UIFactory call returns, so
     * callers should use them only after construction.
     */
    var iconLeftSettingsCell = ImageView(ctx)
    var textSettingsCell = MapTextCell(ctx)
    var switchSettingsCell = SwitchCompat(ctx)
    var progessbarRightSettingsCell = ProgressBar(ctx)

    /**
     * The -1 values in the rule maps equal RelativeLayout.TRUE, which turns on the ALIGN_PARENT_*
     * rules. The order of addView calls does not matter for the rules, because RelativeLayout
     * resolves sibling ids at layout time.
     */
    init {
        // using UIFactory creates the custom components
        val uiFactory = UIFactory()

        // keep reference to leftImageCell
        iconLeftSettingsCell = uiFactory.getCustomizedImageView(iconLeftSettingsCell,
            LayoutParams(
                ctx.resources.getDimensionPixelSize(R.dimen.settings_cell_left_image_width),
                ctx.resources.getDimensionPixelSize(R.dimen.settings_cell_left_image_height)
            ),
            R.id.icon_left_settings_cell,
            android.R.drawable.ic_menu_delete,
            hashMapOf(RelativeLayout.ALIGN_PARENT_LEFT to -1, RelativeLayout.ALIGN_PARENT_TOP to -1),
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            0,
            0,
            ctx.resources.getDimensionPixelSize(R.dimen.spacing_icon_right),
            0
        )
        mapSwitchCellContainer.addView(iconLeftSettingsCell)
        // The setOnClickListener call at the end of init makes the container clickable again, so
        // the row still receives taps.
        mapSwitchCellContainer.isClickable = false

        // keep reference to textCell View
        textSettingsCell = uiFactory.getCustomizedMapTextCell(textSettingsCell,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ),
            R.id.text_cell,
            hashMapOf(RelativeLayout.RIGHT_OF to R.id.icon_left_settings_cell, RelativeLayout.LEFT_OF to R.id.switch_settings_cell),
            0,
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            0,
            0,
            0,
            0,
            0,
            0
        ).apply {
            // MapTextCell is a LinearLayout, so this centres its title and subtitle vertically
            // inside the text block.
            this.gravity = Gravity.CENTER_VERTICAL
            // MapTextCell makes itself clickable in its own init. Turning that off here keeps it
            // from consuming taps, so they reach the container's listener.
            this.setClickable(false)
        }
        // add text to MapSwitchMultilineCell
        mapSwitchCellContainer.addView(textSettingsCell)

        // keep reference to switchSettingsCell
        switchSettingsCell = uiFactory.getCustomizedSwitchCell(
            switchSettingsCell,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ),
            R.id.switch_settings_cell,
            hashMapOf(RelativeLayout.ALIGN_PARENT_RIGHT to -1, RelativeLayout.ALIGN_PARENT_TOP to -1),
            ctx.resources.getDimensionPixelSize(R.dimen.small_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.small_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            0,
            0,
            0,
            0
        ).apply {
            // The switch is made non-clickable so a tap on the row is handled by the container's
            // listener, which is where the checked state gets flipped.
            this.isClickable = false
        }
        // add switch to MapSwitchMultilineCell
        mapSwitchCellContainer.addView(switchSettingsCell)

        // progress bar on the right side of the cell
        progessbarRightSettingsCell = uiFactory.getCustomizedProgressbarCell(progessbarRightSettingsCell,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                ctx.resources.getDimensionPixelSize(R.dimen.settings_cell_progress_bar_height),
            ),
            R.id.progessbar_right_settings_cell,
            hashMapOf(RelativeLayout.ALIGN_PARENT_RIGHT to -1, RelativeLayout.ALIGN_PARENT_TOP to -1),
            8,
            8,
            8,
            8,
            0,
            0,
            0,
            0
        )
        // set Invisible by default
        progessbarRightSettingsCell.visibility = ProgressBar.INVISIBLE
        // add Progessbar right to MapSwitchMultilineCell
        mapSwitchCellContainer.addView(progessbarRightSettingsCell)

        // this click listener is for  switch interaction
        mapSwitchCellContainer.setOnClickListener(object : View.OnClickListener {
            // Flips the checked state on every tap: checked becomes unchecked and unchecked
            // becomes checked. Setting isChecked also notifies any OnCheckedChangeListener on the
            // switch, so code that listens there sees row taps as changes.
            override fun onClick(view: View?) {
                if (switchSettingsCell.isChecked) {
                    switchSettingsCell.isChecked = false
                    switchSettingsCell.refreshDrawableState()
                } else {
                    switchSettingsCell.isChecked = true
                    switchSettingsCell.refreshDrawableState()
                }
            }
        })


    }

    /**
     * Track colours keep the thumb RGB but take their alpha from
     * Constants.AlphaValueForSwitchLighter, dropping the input's own alpha. For example,
     * 0x80FF0000 and 0xFFFF0000 give the same track.
     */
    public fun setSwitchColors(switchOnColor: Int, switchOffColor: Int) {
        val switchOnTrackColor = Color.argb(
            Constants.AlphaValueForSwitchLighter,
            Color.red(switchOnColor),
            Color.green(switchOnColor),
            Color.blue(switchOnColor)
        )
        val switchOffTrackColor = Color.argb(
            Constants.AlphaValueForSwitchLighter,
            Color.red(switchOffColor),
            Color.green(switchOffColor),
            Color.blue(switchOffColor)
        )
        // ColorStateList uses the first spec that matches. The unchecked spec (-state_checked)
        // matches only when the switch is off, so index 0 of each colour array is the off colour
        // and index 1 is the on colour.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked), //unchecked
            intArrayOf(android.R.attr.state_checked)    //checked
        )
        val thumbColors = intArrayOf(switchOffColor, switchOnColor)

        val trackColors = intArrayOf(switchOffTrackColor, switchOnTrackColor)

        // The thumb and track get separate ColorStateLists built from the same two state specs.
        // This is how the thumb keeps the full colour while the track gets the lighter one.
        DrawableCompat.setTintList(DrawableCompat.wrap(switchSettingsCell.thumbDrawable), ColorStateList(states, thumbColors))
        DrawableCompat.setTintList(DrawableCompat.wrap(switchSettingsCell.trackDrawable), ColorStateList(states, trackColors))
    }

    /**
     * Unlike the two-argument version, the track colours are used exactly as passed, including
     * their alpha. Nothing is derived from the thumb colours.
     */
    fun setSwitchColors(
        switchOnColor: Int,
        switchOffColor: Int,
        switchOnTrackColor: Int,
        switchOffTrackColor: Int
    ) {
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked), //unchecked
            intArrayOf(android.R.attr.state_checked)    //checked
        )
        // The order of these arrays must match the states array, with the off colour first and the
        // on colour second.
        val thumbColors = intArrayOf(switchOffColor, switchOnColor)

        val trackColors = intArrayOf(switchOffTrackColor, switchOnTrackColor)

        DrawableCompat.setTintList(DrawableCompat.wrap(switchSettingsCell.thumbDrawable), ColorStateList(states, thumbColors))
        DrawableCompat.setTintList(DrawableCompat.wrap(switchSettingsCell.trackDrawable), ColorStateList(states, trackColors))
    }
}
