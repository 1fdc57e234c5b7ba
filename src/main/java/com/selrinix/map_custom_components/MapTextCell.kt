/*
 * A vertical LinearLayout that holds a MapTextCellView title and subtitle pair and passes clicks
 * to a listener supplied by the caller. It registers itself as its own click listener through
 * super and overrides setOnClickListener to only store the caller's listener, which onClick then
 * calls. Texts start as MapTextCellView defaults. When inflated from XML, the second init block
 * overwrites them from two styleables in turn. The secondary constructor's body runs after all
 * init blocks and sets texts and colours from its arguments.
 */
package com.selrinix.map_custom_components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * This class extends the {@link LinearLayout} and implements the {@link View.OnClickListener}
 */
class MapTextCell @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0) :
    LinearLayout(context, attrs), View.OnClickListener {

    var _customOnClickListener: View.OnClickListener? = null
    /**
     * This is created before both init blocks run, and they read it. Creating it adds the title
     * and subtitle views to this layout.
     */
    val textCell = MapTextCellView(context, this)

    /**
     * Calling super here makes this object the view's real click listener. The override below
     * never replaces it.
     */
    init {
        // some default settings for MapTextCell
        super.setOnClickListener(this)
        this.orientation = VERTICAL
        this.setLayoutParams(LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * This delegates with attrs left null, so the XML branch is skipped. A null or empty title or
     * subtitle hides that TextView, and a null colour keeps the default.
     */
    constructor(
        context: Context,
        title: String?,
        subtitle: String?,
        titleColor: Int?,
        subtitleColor: Int?
    ) : this(context) {
        textCell.apply {
            textTitleSettingsCell.text = title
            textSubtitleSettingsCell.text = subtitle
            if (title.isNullOrEmpty()) this.textTitleSettingsCell.visibility = View.GONE
            if (subtitle.isNullOrEmpty()) this.textSubtitleSettingsCell.visibility = View.GONE
            titleColor?.let { this@MapTextCell.textCell.textTitleSettingsCell.setTextColor(it) }
            subtitleColor?.let { this@MapTextCell.textCell.textSubtitleSettingsCell.setTextColor(it) }
        }
    }

    /**
     * attrs is non-null only when the cell is inflated from a layout, so cells built in code skip
     * this block.
     */
    init {
        // obtain attributes
        if(attrs!=null){
            var a = context.obtainStyledAttributes(
                attrs,
                R.styleable.customcomponents_attributes, 0, 0
            )
            try {
                // When the attribute is missing, getResourceId returns the given default string
                // resource. In that case the title is reset to the default title text.
                textCell.textTitleSettingsCell.setText(
                    resources.getText(
                        a.getResourceId(
                            R.styleable.customcomponents_attributes_settings_cell_line1,
                            R.string.map_custom_components_title
                        )
                    )
                )
                textCell.textSubtitleSettingsCell.setText(
                    resources.getText(
                        a.getResourceId(
                            R.styleable.customcomponents_attributes_settings_cell_line2,
                            R.string.map_custom_components_subtitle
                        )
                    )
                )
            } finally {
                // Recycling happens in finally, so the TypedArray is returned even if getText
                // throws.
                a.recycle()
            }
            // MapCheckboxCell is read second, so its strings override the first pass. If both are
            // present, both are set. Title only hides the subtitle, and subtitle only hides the
            // title. If neither is present, the texts from the first pass stay.
            a = context.obtainStyledAttributes(
                attrs,
                R.styleable.MapCheckboxCell, 0, 0
            )
            try {
                val title = a.getString(R.styleable.MapCheckboxCell_title)
                val subtitle = a.getString(R.styleable.MapCheckboxCell_subtitle)
                if ( title!= null && subtitle != null) {
                    textCell.textTitleSettingsCell.text = title
                    textCell.textSubtitleSettingsCell.text = subtitle
                }
                if (title != null && subtitle == null) {
                    textCell.textTitleSettingsCell.text = title
                    textCell.textSubtitleSettingsCell.visibility = View.GONE
                }
                if (title == null && subtitle != null) {
                    textCell.textSubtitleSettingsCell.text = subtitle
                    textCell.textTitleSettingsCell.visibility = View.GONE
                }
            } finally {
                a.recycle()
            }
        }
    }

    /**
     * If no listener has been stored, or null was stored, the click is ignored.
     */
    override fun onClick(view: View) {
        _customOnClickListener?.onClick(view)
    }

    /**
     * Because super is not called, this object stays the registered listener. Passing null only
     * stops forwarding and does not make the view unclickable.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        _customOnClickListener = l
    }
}
