package com.selrinix.map_custom_components

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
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
 *
 * [MapEditTextCell_title] of type string
 * That'll be the first line's text
 * [MapEditTextCell_subtitle] of type string
 * That'll be the second line's text
 * [MapEditTextCell_imageleft] of type drawable
 * The Left imageView of the settings cell
 */
open class MapEditTextCell @JvmOverloads @Throws(IllegalAccessException::class, NoSuchFieldException::class) constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0
) : RelativeLayout(context, attrs) {

    /**
     * This is built before init runs, so the XML handling only restyles views that already exist.
     */
    val editTextCell = MapEditTextCellView(context, this)


    init {
        attrs?.let {
            // This is a var because the same variable is reused for the MapEditTextCell styleable
            // below.
            var typedArray = context.obtainStyledAttributes(attrs, R.styleable.customcomponents_attributes, 0, 0)
            var text = typedArray.getText(R.styleable.customcomponents_attributes_settings_cell_line1) ?: resources.getText(R.string.map_custom_components_title)
            editTextCell.textSettingsCell.textCell.textTitleSettingsCell.text = text
            text = typedArray.getText(R.styleable.customcomponents_attributes_settings_cell_line2) ?: resources.getText(R.string.map_custom_components_subtitle)
            editTextCell.textSettingsCell.textCell.textSubtitleSettingsCell.text = text
            if (typedArray.getBoolean(R.styleable.customcomponents_attributes_settings_cell_hide_icon, resources.getBoolean(R.bool.hide))){
                editTextCell.iconLeftSettingsCell.visibility = View.GONE
            }else{
                editTextCell.iconLeftSettingsCell.visibility = View.VISIBLE
            }
            val drawable = resources.getDrawable(typedArray.getResourceId(R.styleable.customcomponents_attributes_settings_cell_icon,android.R.drawable.ic_menu_delete))
            editTextCell.iconLeftSettingsCell.setImageDrawable(drawable)

            // The first array is recycled before the second is obtained; the second is recycled at
            // the end of this block.
            typedArray.recycle()


            typedArray = context.obtainStyledAttributes(attrs, R.styleable.MapEditTextCell, 0, 0)
            // getString returns null when the attribute is absent, and the branches below depend
            // on that.
            val title : String? = typedArray.getString(R.styleable.MapEditTextCell_title)
            val subtitle : String? = typedArray.getString(R.styleable.MapEditTextCell_subtitle)

            // The text color falls back to colorPrimary when MapEditTextCell_textColor is not set.
            val textColor = typedArray.getColor(R.styleable.MapEditTextCell_textColor, resources.getColor(R.color.colorPrimary))
            editTextCell.editTextSettingsCell.setTextColor(textColor)
            // On the XML path the cursor color is always colorPrimary; no attribute is read for
            // it.
            editTextCell.setEditTextCursorColor(resources.getColor(R.color.colorPrimary))

            // title and subtitle replace the line1/line2 texts only when title is present; a
            // subtitle without a title is ignored.
            if(title != null && subtitle != null){
                editTextCell.textSettingsCell.textCell.textTitleSettingsCell.text = title
                editTextCell.textSettingsCell.textCell.textSubtitleSettingsCell.text = subtitle
            }
            // A title without a subtitle hides the second line instead of leaving the placeholder
            // subtitle.
            if (title != null && subtitle == null ) {
                editTextCell.textSettingsCell.textCell.textTitleSettingsCell.text = title
                editTextCell.textSettingsCell.textCell.textSubtitleSettingsCell.visibility = View.GONE
            }

            // If imageleft is set, it replaces the icon chosen above. If it is absent, the icon is
            // hidden whatever hide_icon or icon said.
            val imageLeft = typedArray.getDrawable(R.styleable.MapEditTextCell_imageleft)
            if (imageLeft != null) {
                editTextCell.iconLeftSettingsCell.setImageDrawable(imageLeft)
                // The cast requires the text cell's layoutParams to be
                // RelativeLayout.LayoutParams.
                val params = editTextCell.textSettingsCell.layoutParams as RelativeLayout.LayoutParams
                params.setMargins(0,0,0,0)
                editTextCell.textSettingsCell.layoutParams = params
            } else {
                editTextCell.iconLeftSettingsCell.visibility = View.GONE
                val params = editTextCell.textSettingsCell.layoutParams as RelativeLayout.LayoutParams
                params.setMargins(getPx(16),0,0,0)
                editTextCell.textSettingsCell.layoutParams = params
            }

        // This recycles the second TypedArray; the first was already recycled above.
        typedArray.recycle()
        }
    }

    /**
     * Constructor to build [MapEditTextCell] where xml arguments are not specified
     * Another constructor analog, where the left imageView's drawable is specified
     * @see [MapEditTextCell.MapEditTextCell]
     *
     * @param context: An instance of a Context, can be viewed as an interface to global information about an application environment
     * @param title: Title of the first line. Hidden if null or empty.
     * @param subtitle: Title of the second line. Hidden if null or empty.
     * @param textRightEditText: Description text of the edit text. Hidden if null or empty.
     * @param cursorColor: Color of the edit text's cursor, left unchanged if null
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    constructor(
        context: Context, title: String?, subtitle: String?,
        textRightEditText: String?, cursorColor: Int?
    ) : this(context){
        // attrs is null on this path, so the XML block in init is skipped.
        editTextCell.textSettingsCell.textCell.textTitleSettingsCell.text = title
        editTextCell.textSettingsCell.textCell.textSubtitleSettingsCell.text = subtitle
        editTextCell.descriptionTexSettingsCell.text = textRightEditText
        editTextCell.iconLeftSettingsCell.visibility = View.GONE

        if (title.isNullOrEmpty()) {
            editTextCell.textSettingsCell.textCell.textTitleSettingsCell.visibility = View.GONE
        }
        if (subtitle.isNullOrEmpty()) {
            editTextCell.textSettingsCell.textCell.textSubtitleSettingsCell.visibility = View.GONE
        }
        if (textRightEditText.isNullOrEmpty()) {
            editTextCell.descriptionTexSettingsCell.visibility = View.GONE
        }

        // With a null cursorColor, the cursor is left unchanged.
        if(cursorColor != null){
            editTextCell.setEditTextCursorColor(cursorColor)
        }

    }


    /**
     * Second Constructor to build [MapEditTextCell] where xml arguments are not specified.
     * Provide [icon], if you want to see the left imageView of custom component.
     * @see [MapEditTextCell.MapEditTextCell]
     *
     * @param context: An instance of a Context, can be viewed as an interface to global information about an application environment
     * @param title: Title of the first line. Hidden if null or empty.
     * @param subtitle: Title of the second line. Hidden if null or empty.
     * @param icon: Drawable to be used as a replacement of the default leftImageView's drawable
     * @param cursorColor: Color of the edit text's cursor, left unchanged if null
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    constructor(
        context: Context, title: String?, subtitle: String?, textRightEditText: String?,
        cursorColor: Int?, icon: Drawable
    ) : this(context, title, subtitle, textRightEditText, cursorColor) {
        editTextCell.iconLeftSettingsCell.visibility = View.VISIBLE
        editTextCell.iconLeftSettingsCell.setImageDrawable(icon)
    }

    /**
     * Constructor to build [MapEditTextCell] with just an arbitrary left imageView's icon.
     * Other xml arguments are not specified.
     * Left imageView is visible.
     * @see [MapEditTextCell.MapEditTextCell]
     *
     * @param context: An instance of a Context, can be viewed as an interface to global information about an application environment
     * @param icon: Drawable to be used as a default's replacement of the default leftImageView's drawable
     * @param cursorColor: Color of the edit text's cursor, left unchanged if null
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    constructor(
        context: Context, icon: Drawable, textRightEditText: String?, cursorColor: Int?
    ): this(context, null, null, textRightEditText, cursorColor, icon)


    /**
     * Converts dp to px using the system display metrics rather than this view's resources. For
     * example, 16 dp at density 2.0 gives 32 px; toInt truncates, so 16 × 1.33 = 21.28 becomes 21.
     */
    fun getPx(dp: Int): Int {
        val r = Resources.getSystem()
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            r.displayMetrics
        )
        return px.toInt()
    }

}
