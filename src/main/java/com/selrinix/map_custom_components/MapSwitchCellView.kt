/*
 * Builds the contents of a switch settings row inside a MapSwitchCell container. The constructor
 * creates a left icon, a two-line text cell, a switch and a progress bar, lays each out through
 * UIFactory with RelativeLayout rules, and adds them to the container in that order. The text cell
 * is anchored by id between the icon and the switch. The switch and the progress bar share the
 * same right-aligned slot, so showSpinner and hideSpinner swap which of the two is visible. The
 * checkOnSwitchOnly attribute decides whether a tap anywhere on the row flips the switch or only a
 * tap on the switch does. After construction, the public methods restyle the switch and spinner,
 * change the texts and can insert a left text label.
 */
package com.selrinix.map_custom_components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/**
 * ctx supplies resources and creates every child view; mapSwitchCellContainer receives all the
 * children, and its attrs are read once in init.
 */
class MapSwitchCellView(private val ctx:Context, private val mapSwitchCellContainer: MapSwitchCell) {

    private val uiFactory = UIFactory()

    /**
     * init replaces each child field with what UIFactory returns for it. These are vars, but
     * assigning one later does not swap the view already added to the container.
     */
    var iconLeftSettingsCell = ImageView(ctx)
    var textSettingsCell = MapTextCell(ctx)
    var switchSettingsCell = SwitchCompat(ctx)
    var progessbarRightSettingsCell = ProgressBar(ctx)

    init {
        // Only checkOnSwitchOnly is read from the MapCheckboxCell styleable. It defaults to false,
        // so without the attribute a tap on the whole row toggles the switch.
        val typedArray = ctx.obtainStyledAttributes(mapSwitchCellContainer.attrs, R.styleable.MapCheckboxCell, 0, 0)
        val checkOnSwitchOnly = typedArray.getBoolean(R.styleable.MapCheckboxCell_checkOnSwitchOnly, false)
        typedArray.recycle()
        // Each rule map is keyed by RelativeLayout verb; the value is either TRUE to switch the
        // rule on, or the id of the anchor view.
        val iconLeftIds = HashMap<Int, Int>().apply {
            put(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
            put(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        }
        iconLeftSettingsCell = uiFactory.getCustomizedImageView(iconLeftSettingsCell,
                RelativeLayout.LayoutParams(ctx.resources.getDimensionPixelSize(R.dimen.settings_cell_left_image_width), ctx.resources.getDimensionPixelSize(R.dimen.settings_cell_left_image_height)),
                R.id.icon_left_settings_cell, android.R.drawable.ic_menu_delete, iconLeftIds, ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing), ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
                ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing), ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing), 0, 0, ctx.resources.getDimensionPixelSize(R.dimen.spacing_icon_right), 0)
        // The icon and text cell are made non-clickable, and the switch too unless
        // checkOnSwitchOnly is set. Taps then reach the container, which is made clickable to
        // receive them.
        iconLeftSettingsCell.setClickable(false)
        mapSwitchCellContainer.addView(iconLeftSettingsCell)
        mapSwitchCellContainer.setClickable(true)

        // The text cell sits RIGHT_OF the icon and LEFT_OF the switch. The switch id is referenced
        // before the switch is added, and RelativeLayout resolves such anchors at layout time.
        val textCellIds = HashMap<Int, Int>().apply {
            put(RelativeLayout.RIGHT_OF, R.id.icon_left_settings_cell)
            put(RelativeLayout.LEFT_OF, R.id.switch_settings_cell)
        }
        // MATCH_PARENT width is bounded by the two anchors, so the text fills the gap between the
        // icon and the switch.
        textSettingsCell = uiFactory.getCustomizedMapTextCell(textSettingsCell, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), R.id.text_cell, textCellIds, 0, 0,
                0, 0, 0, 0, 0, 0)
        textSettingsCell.setGravity(Gravity.CENTER_VERTICAL)
        textSettingsCell.setClickable(false)
        mapSwitchCellContainer.addView(textSettingsCell)

        val switchCellIds = HashMap<Int, Int>().apply {
            put(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
            put(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        }
        switchSettingsCell = uiFactory.getCustomizedSwitchCell(switchSettingsCell, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT), R.id.switch_settings_cell,
                switchCellIds, ctx.resources.getDimensionPixelSize(R.dimen.small_spacing), ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing), ctx.resources.getDimensionPixelSize(R.dimen.small_spacing),
                ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing), 0, 0, 0, 0)
        // When checkOnSwitchOnly is true, the switch keeps its own click handling and the
        // container gets no toggle listener. When it is false, the switch ignores taps and the row
        // listener below toggles it.
        switchSettingsCell.setClickable(checkOnSwitchOnly)
        mapSwitchCellContainer.addView(switchSettingsCell)

        // These are the same rules as the switch, so the spinner occupies the switch's slot.
        val progessbarCellIds = HashMap<Int, Int>().apply {
            put(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
            put(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        }
        progessbarRightSettingsCell = uiFactory.getCustomizedProgressbarCell(progessbarRightSettingsCell, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ctx.resources.getDimensionPixelSize(R.dimen.settings_cell_progress_bar_height)),
                R.id.progessbar_right_settings_cell, progessbarCellIds, 8, 8, 8,
                8, 0, 0, 0, 0)
        // The spinner starts INVISIBLE rather than GONE, so it is measured and placed from the
        // start; showSpinner reveals it.
        progessbarRightSettingsCell.visibility = View.INVISIBLE
        mapSwitchCellContainer.addView(progessbarRightSettingsCell)

        if (!checkOnSwitchOnly) {
            mapSwitchCellContainer.setOnClickListener {
                // Setting isChecked in code fires any OnCheckedChangeListener on the switch, so a
                // row tap notifies listeners just like a direct switch tap; refreshDrawableState
                // redraws the thumb and track.
                switchSettingsCell.isChecked = !switchSettingsCell.isChecked
                switchSettingsCell.refreshDrawableState()
            }
        }
    }

    /**
     * Set the specific colors of the checked [switchOnColor] and unchecked [switchOffColor] switch state.
     * The track color is a lighter variant of the thumb color.
     */
    fun setSwitchColors(@ColorInt switchOnColor: Int, @ColorInt switchOffColor: Int) {
        // Each track colour keeps the RGB of its thumb colour and takes
        // Constants.AlphaValueForSwitchLighter as alpha. For example, an on colour of 0xFF2196F3
        // gives a track with red 0x21, green 0x96, blue 0xF3 and that alpha.
        val trackOff = Color.argb(Constants.AlphaValueForSwitchLighter, Color.red(switchOffColor), Color.green(switchOffColor), Color.blue(switchOffColor))
        val trackOn = Color.argb(Constants.AlphaValueForSwitchLighter, Color.red(switchOnColor), Color.green(switchOnColor), Color.blue(switchOnColor))
        // ColorStateList uses the first spec that matches, so the unchecked spec (-state_checked)
        // comes first and pairs with index 0 of each colour array; the second spec applies only
        // when checked.
        val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
        val thumbColors = intArrayOf(switchOffColor, switchOnColor)
        val trackColors = intArrayOf(trackOff, trackOn)
        DrawableCompat.setTintList(DrawableCompat.wrap(switchSettingsCell.thumbDrawable), ColorStateList(states, thumbColors))
        DrawableCompat.setTintList(DrawableCompat.wrap(switchSettingsCell.trackDrawable), ColorStateList(states, trackColors))
    }

    /**
     * Set the specific colors of the checked [switchOnColor] and unchecked [switchOffColor] switch state and also track color.
     */
    fun setSwitchColors(@ColorInt switchOnColor: Int, @ColorInt switchOffColor: Int, @ColorInt switchOnTrackColor: Int, @ColorInt switchOffTrackColor: Int) {
        // This uses the same state order as the two-colour overload, but the track colours are
        // taken as given, with no alpha change.
        val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
        val thumbColors = intArrayOf(switchOffColor, switchOnColor)
        val trackColors = intArrayOf(switchOffTrackColor, switchOnTrackColor)
        DrawableCompat.setTintList(DrawableCompat.wrap(switchSettingsCell.thumbDrawable), ColorStateList(states, thumbColors))
        DrawableCompat.setTintList(DrawableCompat.wrap(switchSettingsCell.trackDrawable), ColorStateList(states, trackColors))
    }

    public fun changeProgressBarColor(color: Int) {
        // BlendModeColorFilter exists only from API 29 (Q); older devices use the PorterDuff
        // overload. Both use SRC_ATOP, so the colour replaces the drawable's colour but keeps its
        // shape. Only the indeterminate drawable is tinted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            progessbarRightSettingsCell.getIndeterminateDrawable()
                    .setColorFilter(BlendModeColorFilter(color, BlendMode.SRC_ATOP))
        } else {
            progessbarRightSettingsCell.getIndeterminateDrawable()
                    .setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP)
        }
    }

    fun setTitle(title: String) {
        // Visibility is set again in case a constructor or attribute hid the title earlier.
        textSettingsCell.textCell.textTitleSettingsCell.visibility = View.VISIBLE
        textSettingsCell.textCell.textTitleSettingsCell.text = title
    }

    /**
     * A null subtitle clears the text but still leaves the view VISIBLE.
     */
    fun setSubtitle(subtitle: String?) {
        textSettingsCell.textCell.textSubtitleSettingsCell.visibility = View.VISIBLE
        textSettingsCell.textCell.textSubtitleSettingsCell.text = subtitle
    }

    fun hideSubTitle(){
        textSettingsCell.textCell.textSubtitleSettingsCell.visibility = View.GONE
        // With the subtitle GONE, CENTER_IN_PARENT centres the text cell. Assigning layoutParams
        // back makes the view request a new layout.
        var layoutParams = textSettingsCell.layoutParams as RelativeLayout.LayoutParams
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        textSettingsCell.layoutParams = layoutParams
    }

    /**
     * Shows a TextView on the left side with a given text.
     */
    fun addLeftTextView(text: String) {
        // findViewById searches the container's hierarchy, so a second call finds the label made
        // by the first call and only updates its text.
        val alreadyAdded = mapSwitchCellContainer.findViewById<TextView>(R.id.text_left_settings_cell)
        if (alreadyAdded == null) {
            val textViewIds = HashMap<Int, Int>().apply {
                put(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                put(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
            }
            val textLeftSettingsCell = uiFactory.getCustomizedTextView(TextView(ctx), text, ctx.resources.getDimensionPixelSize(R.dimen.settings_title_text_size).toFloat(),
                    ContextCompat.getColor(ctx, R.color.titleTextColor), RelativeLayout.LayoutParams(ctx.resources.getDimensionPixelSize(R.dimen.settings_cell_left_image_width),
                    ctx.resources.getDimensionPixelSize(R.dimen.settings_cell_left_image_height)), R.id.text_left_settings_cell, textViewIds, ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
                    ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing), ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing), ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
                    0, 0, ctx.resources.getDimensionPixelSize(R.dimen.spacing_icon_right), 0)
            iconLeftSettingsCell.setClickable(false)
            // Index 0 inserts the label before all existing children of the container.
            mapSwitchCellContainer.addView(textLeftSettingsCell, 0)
            // addRule keeps one anchor per verb, so RIGHT_OF now points at the new label instead
            // of the icon. The params object is the one the text cell already holds, and it is
            // changed in place.
            var layoutParams = textSettingsCell.layoutParams as RelativeLayout.LayoutParams
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.text_left_settings_cell)
        } else {
            alreadyAdded.text = text
        }
    }

    /**
     * Change the left icon image.
     */
    fun setLeftIconImageRes(resId: Int) {
        iconLeftSettingsCell.setImageResource(resId)
    }

    /**
     * The switch goes INVISIBLE, not GONE, so it keeps its space; the text cell anchored LEFT_OF
     * it keeps its width while the spinner shows.
     */
    fun showSpinner() {
        progessbarRightSettingsCell.visibility = View.VISIBLE
        switchSettingsCell.visibility = View.INVISIBLE
    }

    /**
     * This reverses showSpinner, returning the slot to the switch.
     */
    fun hideSpinner() {
        progessbarRightSettingsCell.visibility = View.INVISIBLE
        switchSettingsCell.visibility = View.VISIBLE
    }
}
