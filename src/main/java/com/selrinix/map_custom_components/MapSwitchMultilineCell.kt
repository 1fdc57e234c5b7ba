/*
 * Defines a RelativeLayout row that hands its child views to a MapSwitchMultilineCellView and sets
 * them up from XML attributes or from constructor arguments. Every constructor chain ends in the
 * four-argument one, which creates switchCell. Only when attrs is not null does it apply two
 * styleables in sequence: customcomponents_attributes for text and icon, then MapCheckboxCell,
 * whose values overwrite the first where they overlap. The programmatic constructors go through
 * the one-argument constructor, so attrs is null there and they set text, icon and colours
 * directly afterwards.
 */
package com.selrinix.map_custom_components

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.RelativeLayout

open class MapSwitchMultilineCell : RelativeLayout {

    var _customOnCheckedChangeListener: CompoundButton.OnCheckedChangeListener? = null
    val switchCell: MapSwitchMultilineCellView
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : this(context, attrs, defStyle, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs) {
        switchCell = MapSwitchMultilineCellView(context, this)
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.customcomponents_attributes, 0, 0)
            // A missing line1 or line2 falls back to the library's default title or subtitle
            // string, so XML rows always get some text.
            val line1 = a.getText(R.styleable.customcomponents_attributes_settings_cell_line1) ?: resources.getText(R.string.map_custom_components_title)
            switchCell.textSettingsCell.textCell.textTitleSettingsCell.text = line1
            val line2 = a.getText(R.styleable.customcomponents_attributes_settings_cell_line2) ?: resources.getText(R.string.map_custom_components_subtitle)
            switchCell.textSettingsCell.textCell.textSubtitleSettingsCell.text = line2
            // hideIcon defaults to the R.bool.hide resource; the icon resource id below falls back
            // to the platform delete icon.
            val hideIcon = a.getBoolean(R.styleable.customcomponents_attributes_settings_cell_hide_icon, resources.getBoolean(R.bool.hide))
            if (hideIcon) {
                switchCell.iconLeftSettingsCell.visibility = View.GONE
            } else {
                switchCell.iconLeftSettingsCell.visibility = View.VISIBLE
            }
            val icon: Drawable = resources.getDrawable(a.getResourceId(R.styleable.customcomponents_attributes_settings_cell_icon, android.R.drawable.ic_menu_delete))
            switchCell.iconLeftSettingsCell.setImageDrawable(icon)

            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MapCheckboxCell, 0, 0)
            val title = typedArray.getString(R.styleable.MapCheckboxCell_title)
            val subtitle = typedArray.getString(R.styleable.MapCheckboxCell_subtitle)
            // Colours default to 0 and are compared against 0, so 0 means not set; a colour whose
            // int value is 0 cannot be requested through these attributes.
            val checkedColor = typedArray.getInt(R.styleable.MapCheckboxCell_checkedColor, 0)
            val uncheckedColor = typedArray.getInt(R.styleable.MapCheckboxCell_uncheckedColor, 0)
            val checkedTrackColor = typedArray.getInt(R.styleable.MapCheckboxCell_checkedTrackColor, 0)
            val uncheckedTrackColor = typedArray.getInt(R.styleable.MapCheckboxCell_uncheckedTrackColor, 0)
            // Title plus subtitle overwrite both lines. A title alone overwrites line one and
            // hides line two. A subtitle without a title leaves the earlier line1 and line2 text
            // as it was.
            if (title != null && subtitle != null) {
                switchCell.textSettingsCell.textCell.textTitleSettingsCell.text = title
                switchCell.textSettingsCell.textCell.textSubtitleSettingsCell.text = subtitle
            }

            if (title != null && subtitle == null) {
                switchCell.textSettingsCell.textCell.textTitleSettingsCell.text = title
                switchCell.textSettingsCell.textCell.textSubtitleSettingsCell.visibility = View.GONE
            }

            // Two colours tint the thumbs with derived tracks and tint the spinner. When all four
            // colours are present, the next block then replaces the track tints with the explicit
            // ones, so both calls run.
            if (checkedColor != 0 && uncheckedColor != 0) {
                switchCell.setSwitchColors(checkedColor, uncheckedColor)
                changeProgressBarColor(checkedColor)
            }

            if (checkedColor != 0 && uncheckedColor != 0 && checkedTrackColor != 0 && uncheckedTrackColor != 0) {
                switchCell.setSwitchColors(checkedColor, uncheckedColor, checkedTrackColor, uncheckedTrackColor)
            }

            // Without imageleft, the icon is hidden whatever hideIcon said, and the text gets a
            // left margin of getPx(16). With imageleft, the earlier icon is replaced and the
            // text's margins are zeroed.
            val imageLeft = typedArray.getDrawable(R.styleable.MapCheckboxCell_imageleft);
            if (imageLeft != null) {
                switchCell.iconLeftSettingsCell.setImageDrawable(imageLeft)
                val params = (switchCell.textSettingsCell.layoutParams as LayoutParams)
                params.setMargins(0,0,0,0)
                switchCell.textSettingsCell.layoutParams = params

            } else {
                switchCell.iconLeftSettingsCell.visibility = View.GONE
                val params = (switchCell.textSettingsCell.layoutParams as LayoutParams)
                params.setMargins(getPx(16),0,0,0)
                switchCell.textSettingsCell.layoutParams = params
            }

            typedArray.recycle()
            a.recycle()
        }
    }

    /**
     * This runs after the attrs-less chain, so no XML defaults apply. A null or empty title or
     * subtitle line is GONE, and colours apply only when both are given.
     */
    constructor(context: Context, title: String?, subtitle: String?, switchOnColor: Int?, switchOffColor: Int?) : this(context) {
        switchCell.textSettingsCell.textCell.textTitleSettingsCell.text = title
        switchCell.textSettingsCell.textCell.textSubtitleSettingsCell.text = subtitle
        switchCell.iconLeftSettingsCell.visibility = View.GONE
        if (title.isNullOrEmpty()) {
            switchCell.textSettingsCell.textCell.textTitleSettingsCell.visibility = View.GONE
        }
        if (subtitle.isNullOrEmpty()) {
            switchCell.textSettingsCell.textCell.textSubtitleSettingsCell.visibility = View.GONE
        }
        if (switchOnColor != null && switchOffColor != null) {
            switchCell.setSwitchColors(switchOnColor, switchOffColor)
        }

    }

    constructor(context: Context, title: String?, subtitle: String?, switchOnColor: Int?, switchOffColor: Int?, icon: Drawable) : this(context, title, subtitle, switchOnColor, switchOffColor) {
        // This re-shows the icon that the delegated constructor hid.
        switchCell.iconLeftSettingsCell.visibility = View.VISIBLE
        switchCell.iconLeftSettingsCell.setImageDrawable(icon)
    }
    /**
     * Both text lines are null here, so both end up GONE.
     */
    constructor(context: Context, switchOnColor: Int?, switchOffColor: Int?, icon: Drawable) : this(context, null, null, switchOnColor, switchOffColor, icon)

    /**
     * The value is multiplied by the system display density and truncated toward zero: 16 at
     * density 2.75 gives 44.0, hence 44, and at 1.5 gives 24. Density comes from
     * Resources.getSystem(), not from this view's resources.
     */
    public fun getPx(px : Int) : Int{
        val r = Resources.getSystem()
        val dpi = r.getDisplayMetrics().density
        val calProp = px * dpi
        return calProp.toInt()
    }
    /**
     * Unlike MapSwitchCellView.changeProgressBarColor, this always uses the PorterDuff overload,
     * with no API-level branch.
     */
    public fun changeProgressBarColor(color: Int) {
        switchCell.progessbarRightSettingsCell.getIndeterminateDrawable()
            .setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP)

    }
}
