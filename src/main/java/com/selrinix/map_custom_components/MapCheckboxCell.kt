package com.selrinix.map_custom_components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

/**
 * Attributes:
 * [customcomponents_attributes_settings_cell_line1] of type string
 * That'll be the first line's text
 * [customcomponents_attributes_settings_cell_line2] of type string
 * That'll be the second line's text
 * [customcomponents_attributes_settings_cell_hide_icon] of type boolean
 * Flag that decides if the icon for the left side of the settings cell should be hidden (GONE) or not.
 * [customcomponents_attributes_settings_cell_icon] of type drawable
 * The icon of the settings cell
 * [checkedColor] coloring the control when it's in an enabled state and its checked property is true.
 * [uncheckedColor] coloring the control when it's in an enabled state and its checked property is false.
 */
open class MapCheckboxCell @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0
) : RelativeLayout(context, attrs) {

    /**
     * Property initializers run before the init block, so the icon, text and checkbox views are
     * already children of this layout when init and the secondary constructors restyle them.
     */
    val checkboxCell = MapCheckboxCellView(context, this)


    init {
        attrs?.let {
            // With 0 for both style arguments, only attributes written directly on the XML tag are
            // read; defStyle and defStyleRes are never passed on.
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.customcomponents_attributes, 0, 0)
            // A literal string or a string reference is shown; without the attribute the
            // placeholder title is used.
            var text = typedArray.getText(R.styleable.customcomponents_attributes_settings_cell_line1) ?: resources.getText(R.string.map_custom_components_title)
            checkboxCell.textSettingsCell.textCell.textTitleSettingsCell.text = text
            text = typedArray.getText(R.styleable.customcomponents_attributes_settings_cell_line2) ?: resources.getText(R.string.map_custom_components_subtitle)
            checkboxCell.textSettingsCell.textCell.textSubtitleSettingsCell.text = text
            // The flag accepts a literal true or false or a boolean reference; without the
            // attribute R.bool.hide decides instead.
            if (typedArray.getBoolean(R.styleable.customcomponents_attributes_settings_cell_hide_icon, resources.getBoolean(R.bool.hide))){
                checkboxCell.iconLeftSettingsCell.visibility = View.GONE
            }else{
                checkboxCell.iconLeftSettingsCell.visibility = View.VISIBLE
            }
            // The platform delete icon is shown when no icon attribute is given.
            val drawable = resources.getDrawable(typedArray.getResourceId(R.styleable.customcomponents_attributes_settings_cell_icon,android.R.drawable.ic_menu_delete))
            checkboxCell.iconLeftSettingsCell.setImageDrawable(drawable)

            // The TypedArray must not be read after recycle, so this stays after the last
            // attribute lookup.
            typedArray.recycle()

        }
    }

    /**
     * Constructor to build [MapCheckboxCell] where xml arguments are not specified
     * Another constructor analog, where the left imageView's drawable is specified
     * @see [MapCheckboxCell.MapCheckboxCell]
     *
     * @param context: An instance of a Context, can be viewed as an interface to global information about an application environment
     * @param title: Title of the first line. Hidden if null or empty.
     * @param subtitle: Title of the second line. Hidden if null or empty.
     * @param checkedColor coloring the control when it's in an enabled state and its checked property is true.
     * @param uncheckedColor coloring the control when it's in an enabled state and its checked property is false.
     */
    constructor(
        context: Context,
        title: String?,
        subtitle: String?,
        checkedColor: Int?,
        uncheckedColor: Int?
    ): this(context){
        // attrs is null on this path, so the XML block in init is skipped and every value comes
        // from these arguments.
        checkboxCell.textSettingsCell.textCell.textTitleSettingsCell.text = title
        checkboxCell.textSettingsCell.textCell.textSubtitleSettingsCell.text = subtitle
        // The icon starts hidden; the icon-taking constructor body runs after this one and makes
        // it visible again.
        checkboxCell.iconLeftSettingsCell.visibility = View.GONE

        if (title.isNullOrEmpty()) {
            checkboxCell.textSettingsCell.textCell.textTitleSettingsCell.visibility = View.GONE
        }
        if (subtitle.isNullOrEmpty()) {
            checkboxCell.textSettingsCell.textCell.textSubtitleSettingsCell.visibility = View.GONE
        }

        // Colors are applied only when both are given; if either is null, the checkbox keeps its
        // theme tint.
        if (checkedColor != null && uncheckedColor != null) {
            checkboxCell.setCheckboxColors(checkedColor, uncheckedColor)
        }
    }

    /**
     * Second Constructor to build [MapCheckboxCell] where xml arguments are not specified.
     * Provide [icon], if you want to see the left imageView of custom component.
     * @see [MapCheckboxCell.MapCheckboxCell]
     *
     * @param context: An instance of a Context, can be viewed as an interface to global information about an application environment
     * @param title: Title of the first line. Hidden if null or empty.
     * @param subtitle: Title of the second line. Hidden if null or empty.
     * @param checkedColor coloring the control when it's in an enabled state and its checked property is true.
     * @param uncheckedColor coloring the control when it's in an enabled state and its checked property is false.
     * @param icon: Drawable to be used as a replacement of the default leftImageView's drawable
     */
    constructor(
        context: Context,
        title: String?,
        subtitle: String?,
        checkedColor: Int?,
        uncheckedColor: Int?,
        icon: Drawable
    ): this(context, title, subtitle, checkedColor, uncheckedColor){
        // This runs after the delegated constructor has hidden the icon, so it must set visibility
        // back to VISIBLE.
        checkboxCell.iconLeftSettingsCell.visibility = View.VISIBLE
        checkboxCell.iconLeftSettingsCell.setImageDrawable(icon)
    }

    /**
     * Constructor to build [MapCheckboxCell] with just an arbitrary left imageView's icon.
     * Other xml arguments are not specified.
     * Left imageView is visible.
     * @see [MapCheckboxCell.MapCheckboxCell]
     *
     * @param context: An instance of a Context, can be viewed as an interface to global information about an application environment
     * @param icon: Drawable to be used as a default's replacement of the default leftImageView's drawable
     * @param checkedColor coloring the control when it's in an enabled state and its checked property is true.
     * @param uncheckedColor coloring the control when it's in an enabled state and its checked property is false.
     */
    constructor(
        context: Context,
        icon: Drawable,
        checkedColor: Int?,
        uncheckedColor: Int?
    ): this(context, null, null, checkedColor, uncheckedColor, icon)


}
