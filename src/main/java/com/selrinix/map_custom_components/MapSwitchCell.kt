/*
 * A RelativeLayout that hosts a MapSwitchCellView row and configures it either from XML attributes
 * or from constructor arguments. Every constructor ends in the four-argument one. That constructor
 * builds switchCell with this layout as its container and, only when attrs is non-null, reads two
 * styleable sets to set the icon, title, subtitle, switch colours and text margin. The
 * programmatic constructors chain into one another, and each applies its own settings after the
 * four-argument one has run with null attrs, so their values are the ones that remain.
 */
package com.selrinix.map_custom_components

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.widget.CompoundButton
import android.widget.RelativeLayout

open class MapSwitchCell : RelativeLayout {

    /**
     * This holds the value passed to the constructor. It is null for every programmatic
     * constructor, which skips the whole attribute block.
     */
    val attrs: AttributeSet?

    var _customOnCheckedChangeListener: CompoundButton.OnCheckedChangeListener? = null

    /**
     * Scales the argument by the system display density, not the context's density, and truncates
     * the result. With density 2.0, getPx(16) gives 32; with 1.5, getPx(3) gives 4, because 4.5 is
     * truncated.
     */
    fun getPx(px: Int): Int {

        val system: Resources = Resources.getSystem()
        val displayMetrics: DisplayMetrics = system.displayMetrics
        return (px * displayMetrics.density).toInt()
    }

    /**
     * Initialised right after attrs in the full constructor, so it reads the XML attributes.
     */
    val switchCell: MapSwitchCellView

    /**
     * With this constructor attrs is null, so the row keeps whatever MapSwitchCellView set up.
     */
    constructor(context: Context) : this(context, null, 0, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(
        context,
        attrs,
        defStyleAttr,
        0
    )

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int,
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        this.attrs = attrs
        // This must run before the attribute reads below, because those reads write into
        // switchCell's views.
        switchCell = MapSwitchCellView(context, this)

        if (this.attrs != null) {

            val customTypedArray = context.obtainStyledAttributes(
                this.attrs,
                R.styleable.customcomponents_attributes,
                0,
                0)

            val caption1TypedArray = context.obtainStyledAttributes(
                this.attrs,
                R.styleable.MapCheckboxCell,
                0,
                0)

            // The hide attribute is read as the id of a boolean resource rather than as an inline
            // boolean. It falls back to R.bool.hide.
            val hide = customTypedArray.getResourceId(
                R.styleable.customcomponents_attributes_settings_cell_hide_icon,
                R.bool.hide)

            val resultHide = resources.getBoolean(hide)

            // The icon, line1 and line2 attributes are also read as resource ids with defaults, so
            // on this path the row always gets an icon and text before the MapCheckboxCell
            // attributes may override them.
            val resultIcon = customTypedArray.getResourceId(
                R.styleable.customcomponents_attributes_settings_cell_icon,
                android.R.drawable.ic_menu_delete)

            val result1 = customTypedArray.getResourceId(
                R.styleable.customcomponents_attributes_settings_cell_line1,
                R.string.map_custom_components_title)

            val result2 = customTypedArray.getResourceId(
                R.styleable.customcomponents_attributes_settings_cell_line2,
                R.string.map_custom_components_subtitle)

            switchCell.iconLeftSettingsCell.setImageDrawable(resources.getDrawable(resultIcon))
            switchCell.textSettingsCell.textCell.textTitleSettingsCell.text =
                resources.getText(result1)
            switchCell.textSettingsCell.textCell.textSubtitleSettingsCell.text =
                resources.getText(result2)

            // This visibility stands only when imageleft is set. Without imageleft, the else
            // branch further down hides the icon whatever hide says.
            if (resultHide) {

                switchCell.iconLeftSettingsCell.visibility = View.GONE

            } else {

                switchCell.iconLeftSettingsCell.visibility = View.VISIBLE
            }

            val title = caption1TypedArray.getString(R.styleable.MapCheckboxCell_title)
            val subtitle = caption1TypedArray.getString(R.styleable.MapCheckboxCell_subtitle)
            // The colours are read with getInt and a default of 0, so 0 means unset and a colour
            // whose value is exactly 0 is never applied.
            val checkedColor = caption1TypedArray.getInt(R.styleable.MapCheckboxCell_checkedColor, 0)
            val uncheckedColor =
                caption1TypedArray.getInt(R.styleable.MapCheckboxCell_uncheckedColor, 0)
            val checkedTrackColor =
                caption1TypedArray.getInt(R.styleable.MapCheckboxCell_checkedTrackColor, 0)
            val unCheckedTrackColor =
                caption1TypedArray.getInt(R.styleable.MapCheckboxCell_uncheckedTrackColor, 0)

            // When title is null, the subtitle attribute is ignored and the texts from line1 and
            // line2 stay in place.
            if (title != null && subtitle != null) {

                switchCell.textSettingsCell.textCell.textTitleSettingsCell.text = title
                switchCell.textSettingsCell.textCell.textSubtitleSettingsCell.text = subtitle
            }

            if (title != null && subtitle == null) {
                switchCell.textSettingsCell.textCell.textTitleSettingsCell.text = title
                switchCell.textSettingsCell.textCell.textSubtitleSettingsCell.visibility = GONE
            }

            // When all four colours are set, both blocks run: first the two-colour call and
            // changeProgressBarColor, then the four-colour call, which is applied last.
            if (checkedColor != 0 && uncheckedColor != 0) {

                switchCell.setSwitchColors(checkedColor, uncheckedColor)
                switchCell.changeProgressBarColor(checkedColor)
            }

            if (checkedColor != 0 && uncheckedColor != 0 && checkedTrackColor != 0 && unCheckedTrackColor != 0) {

                switchCell.setSwitchColors(
                    checkedColor,
                    uncheckedColor,
                    checkedTrackColor,
                    unCheckedTrackColor)
            }

            val leftImage = caption1TypedArray.getDrawable(R.styleable.MapCheckboxCell_imageleft)

            // imageleft replaces the icon and clears the text cell's margins. Without imageleft,
            // the icon is hidden and the text cell gets a left margin of getPx(16) instead.
            if (leftImage != null) {

                switchCell.iconLeftSettingsCell.setImageDrawable(leftImage)

                val textSettingsCellParams =
                    switchCell.textSettingsCell.layoutParams as LayoutParams
                textSettingsCellParams.setMargins(0, 0, 0, 0)
                switchCell.textSettingsCell.layoutParams = textSettingsCellParams

            } else {

                switchCell.iconLeftSettingsCell.visibility = View.GONE

                val textSettingsCellParams =
                    switchCell.textSettingsCell.layoutParams as LayoutParams
                textSettingsCellParams.setMargins(getPx(16), 0, 0, 0)
                switchCell.textSettingsCell.layoutParams = textSettingsCellParams
            }

            // Both typed arrays are recycled only on this path, after every read from them.
            customTypedArray.recycle()
            caption1TypedArray.recycle()
        }
    }

    /**
     * The parameters with defaults come before the required ones, so callers must pass the later
     * arguments by name. The icon is always hidden here, and a null or empty title or subtitle
     * hides that text view.
     */
    constructor(
        context: Context,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0,
        getTitle: String?,
        getSubtitle: String?,
        getSwitchOnColor: Int?,
        getSwitchOffColor: Int?,
    ) : this(
        context,
        null,
        defStyleAttr,
        defStyleRes) {

        switchCell.textSettingsCell.textCell.textTitleSettingsCell.text = getTitle
        switchCell.textSettingsCell.textCell.textSubtitleSettingsCell.text = getSubtitle
        switchCell.iconLeftSettingsCell.visibility = View.GONE

        if (getTitle.isNullOrEmpty()) {
            switchCell.textSettingsCell.textCell.textTitleSettingsCell.visibility = View.GONE
        }

        if (getSubtitle.isNullOrEmpty()) {
            switchCell.textSettingsCell.textCell.textSubtitleSettingsCell.visibility = View.GONE
        }

        // Colours are applied only when both are non-null; if only one is given, the switch keeps
        // its existing colours.
        if (getSwitchOnColor != null && getSwitchOffColor != null) {
            switchCell.setSwitchColors(getSwitchOnColor, getSwitchOffColor)
            switchCell.changeProgressBarColor(getSwitchOnColor)
        }
    }

    /**
     * Runs the previous constructor in full, then shows the icon that constructor hid and sets the
     * given drawable.
     */
    constructor(
        context: Context,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0,
        getTitle: String?,
        getSubtitle: String?,
        getSwitchOnColor: Int?,
        getSwitchOffColor: Int?,
        getIcon: Drawable,
    ) : this(
        context,
        defStyleAttr,
        defStyleRes,
        getTitle,
        getSubtitle,
        getSwitchOnColor,
        getSwitchOffColor) {

        switchCell.iconLeftSettingsCell.visibility = View.VISIBLE
        switchCell.iconLeftSettingsCell.setImageDrawable(getIcon)
    }

    /**
     * Passes null for both title and subtitle, so both text views end up hidden and the icon is
     * shown.
     */
    constructor(
        context: Context,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0,
        getSwitchOnColor: Int?,
        getSwitchOffColor: Int?,
        getIcon: Drawable,
    ) : this(
        context,
        defStyleAttr,
        defStyleRes,
        null,
        null,
        getSwitchOnColor,
        getSwitchOffColor,
        getIcon)
}
