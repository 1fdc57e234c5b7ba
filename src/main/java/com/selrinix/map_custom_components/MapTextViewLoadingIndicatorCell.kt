/*
 * Builds a list cell showing a title and subtitle, an optional left icon and, on the right, either
 * an icon or a spinning progress bar, all hosted by a MapTextViewLoadingIndicatorCellView that
 * adds its child views to this layout. Cells are configured from XML attributes in init or through
 * the secondary constructors, which chain downward so the most general body runs last. After that,
 * callers switch the right side with showLoadingIndicator and hideLoadingIndicator and tint the
 * spinner with changeProgressBarColor.
 */
package com.selrinix.map_custom_components

import android.content.Context
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

class MapTextViewLoadingIndicatorCell @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : RelativeLayout(context, attrs) {

    /**
     * Created before init runs, so every child view exists and is already attached to this layout
     * when attributes are applied.
     */
    val textViewLoadingIndicatorCell = MapTextViewLoadingIndicatorCellView(context, this)


    /**
     * Runs after the four- and five-argument bodies, so setting the left icon VISIBLE here
     * overrides the GONE set by the four-argument constructor.
     */
    constructor(
        context: Context, title: String?, subtitle: String?, loadingIndicatorColor: Int?, iconLeft: Drawable, iconRight: Drawable
    ) : this(context, title, subtitle, loadingIndicatorColor, iconRight) {
        textViewLoadingIndicatorCell.iconLeftSettingsCell.visibility = View.VISIBLE
        textViewLoadingIndicatorCell.iconLeftSettingsCell.setImageDrawable(iconLeft)
        textViewLoadingIndicatorCell.iconRightSettingsCell.visibility = View.VISIBLE
        textViewLoadingIndicatorCell.iconRightSettingsCell.setImageDrawable(iconRight)
    }

    /**
     * The right icon is set after the title, subtitle and color handling in the four-argument
     * body.
     */
    constructor(
        context: Context, title: String?, subtitle: String?, loadingIndicatorColor: Int?, iconRight: Drawable
    ) : this(context, title, subtitle, loadingIndicatorColor) {
        textViewLoadingIndicatorCell.iconRightSettingsCell.visibility = View.VISIBLE
        textViewLoadingIndicatorCell.iconRightSettingsCell.setImageDrawable(iconRight)
    }

    /**
     * Delegates with attrs null, so the XML block in init is skipped and only these arguments
     * configure the cell. A null or empty title or subtitle hides that line instead of showing
     * blank space.
     */
    constructor(
        context: Context, title: String?, subtitle: String?, loadingIndicatorColor: Int?
    ) : this(context) {
        textViewLoadingIndicatorCell.textSettingsCell.textCell.textTitleSettingsCell.text = title
        textViewLoadingIndicatorCell.textSettingsCell.textCell.textSubtitleSettingsCell.text = subtitle

        textViewLoadingIndicatorCell.iconLeftSettingsCell.visibility = View.GONE

        if (title == null || (title.isEmpty())) {
            textViewLoadingIndicatorCell.textSettingsCell.textCell.textTitleSettingsCell.visibility = View.GONE
        }
        if (subtitle == null || (subtitle.isEmpty())) {
            textViewLoadingIndicatorCell.textSettingsCell.textCell.textSubtitleSettingsCell.visibility = View.GONE
        }
        if (loadingIndicatorColor != null) {
            changeProgressBarColor(loadingIndicatorColor)
        }
    }

    init {
        if (attrs != null) {
            // Reads a shared attribute set. Missing attributes fall back to bundled resources:
            // default title and subtitle strings, the R.bool.hide flag and a platform delete icon.
            val a = context.obtainStyledAttributes(attrs, R.styleable.customcomponents_attributes, 0, 0)
            val textLine1 = resources.getText(
                a.getResourceId(
                    R.styleable.customcomponents_attributes_settings_cell_line1, R.string.map_custom_components_title
                )
            )
            textViewLoadingIndicatorCell.textSettingsCell.textCell.textTitleSettingsCell.text = textLine1
            textViewLoadingIndicatorCell.textSettingsCell.isClickable = false
            val textLine2 = resources.getText(
                a.getResourceId(
                    R.styleable.customcomponents_attributes_settings_cell_line2, R.string.map_custom_components_subtitle
                )
            )
            textViewLoadingIndicatorCell.textSettingsCell.textCell.textSubtitleSettingsCell.text = textLine2
            // The attribute is read as a resource id and then resolved, so it must reference a
            // boolean resource rather than hold a literal.
            val hideSettingsCellIcon = resources.getBoolean(
                a.getResourceId(
                    R.styleable.customcomponents_attributes_settings_cell_hide_icon, R.bool.hide
                )
            )
            if (hideSettingsCellIcon) {
                textViewLoadingIndicatorCell.iconLeftSettingsCell.visibility = View.GONE
            } else {
                textViewLoadingIndicatorCell.iconLeftSettingsCell.visibility = View.VISIBLE
            }
            val settingsCellIcon = resources.getDrawable(
                a.getResourceId(
                    R.styleable.customcomponents_attributes_settings_cell_icon, android.R.drawable.ic_menu_delete
                )
            )
            textViewLoadingIndicatorCell.iconLeftSettingsCell.setImageDrawable(settingsCellIcon)

            // Reads a second attribute set, whose values override the defaults applied above when
            // present.
            val aCheckbox =
                context.obtainStyledAttributes(attrs, R.styleable.MapCheckboxCell, 0, 0)
            val title = aCheckbox.getString(R.styleable.MapCheckboxCell_title)
            val subtitle = aCheckbox.getString(R.styleable.MapCheckboxCell_subtitle)
            val imageLeft = aCheckbox.getDrawable(R.styleable.MapCheckboxCell_imageleft)
            val imageRight = aCheckbox.getDrawable(R.styleable.MapCheckboxCell_imagerigth)
            // Zero is the "no color given" marker, so a color value of exactly 0 is never applied
            // as a tint.
            val loadingIndicatorColor = aCheckbox.getInt(R.styleable.MapCheckboxCell_checkedColor, 0)
            aCheckbox.recycle()

            // If the title attribute is absent, both lines keep the texts read above, even when a
            // subtitle attribute is given.
            if (title != null && subtitle != null) {
                textViewLoadingIndicatorCell.textSettingsCell.textCell.textTitleSettingsCell.text = title
                textViewLoadingIndicatorCell.textSettingsCell.textCell.textSubtitleSettingsCell.text = subtitle
            }
            if (title != null && subtitle == null) {
                textViewLoadingIndicatorCell.textSettingsCell.textCell.textTitleSettingsCell.text = title
                textViewLoadingIndicatorCell.textSettingsCell.textCell.textSubtitleSettingsCell.visibility = View.GONE
            }

            if (imageLeft == null) {
                textViewLoadingIndicatorCell.iconLeftSettingsCell.visibility = View.GONE

                // The cast holds because the view class assigns RelativeLayout.LayoutParams to the
                // text cell. The params are reassigned so the layout picks up the margin change.
                val params = (textViewLoadingIndicatorCell.textSettingsCell.layoutParams as LayoutParams)
                params.setMargins(getPx(16), 0, 0, 0)
                textViewLoadingIndicatorCell.textSettingsCell.layoutParams = params
            } else {
                textViewLoadingIndicatorCell.iconLeftSettingsCell.setImageDrawable(imageLeft)

                val params = (textViewLoadingIndicatorCell.textSettingsCell.layoutParams as LayoutParams)
                params.setMargins(0, 0, 0, 0)
                textViewLoadingIndicatorCell.textSettingsCell.layoutParams = params
            }

            // Without a right image the progress bar is hidden too. Each branch writes the same
            // layout params as the left-image block, so its margins replace the ones chosen there.
            if (imageRight == null) {
                textViewLoadingIndicatorCell.iconRightSettingsCell.visibility = View.GONE
                textViewLoadingIndicatorCell.progessbarRightSettingsCell.visibility = View.GONE

                val params = (textViewLoadingIndicatorCell.textSettingsCell.layoutParams as LayoutParams)
                params.setMargins(getPx(0), 0, 0, 0)
                textViewLoadingIndicatorCell.textSettingsCell.layoutParams = params
            } else {
                textViewLoadingIndicatorCell.iconRightSettingsCell.setImageDrawable(imageRight)

                val params = (textViewLoadingIndicatorCell.textSettingsCell.layoutParams as LayoutParams)
                params.setMargins(0, 0, 0, 0)
                textViewLoadingIndicatorCell.textSettingsCell.layoutParams = params
            }

            if (loadingIndicatorColor != 0) {
                changeProgressBarColor(loadingIndicatorColor)
            }
            a.recycle()
        }
    }

    /**
     * The right icon and the progress bar are placed in the same spot, so this swaps which of the
     * two is shown.
     */
    fun showLoadingIndicator() {
        textViewLoadingIndicatorCell.iconRightSettingsCell.visibility = View.GONE
        textViewLoadingIndicatorCell.progessbarRightSettingsCell.visibility = View.VISIBLE
    }

    /**
     * Makes the right icon VISIBLE whether or not an image was supplied for it.
     */
    fun hideLoadingIndicator() {
        textViewLoadingIndicatorCell.iconRightSettingsCell.visibility = View.VISIBLE
        textViewLoadingIndicatorCell.progessbarRightSettingsCell.visibility = View.GONE
    }

    fun changeProgressBarColor(color: Int) {
        // Tints the indeterminate drawable with SRC_ATOP, which keeps the spinner's shape and
        // replaces its color.
        val progressBar: Drawable = textViewLoadingIndicatorCell.progessbarRightSettingsCell.indeterminateDrawable
        progressBar.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Converts dp to pixels with the system display density and truncates. For example, 16 dp at
     * density 2.625 gives 42.0, which becomes 42 px.
     */
    fun getPx(dp: Int): Int {
        return (dp * Resources.getSystem().getDisplayMetrics().density).toInt()
    }
}
