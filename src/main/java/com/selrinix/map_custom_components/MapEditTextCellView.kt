/*
 * Builds one settings row inside a supplied RelativeLayout with four views added in this order: a
 * left icon, a text cell, an EditText and a right-aligned description. Each view is configured
 * through UIFactory before it is added. The property initializers create plain views first, and
 * the init block then replaces each one with the value UIFactory returns, so the properties refer
 * to the views that are actually attached. A click anywhere on the container is forwarded to the
 * EditText. setEditTextCursorColor tints the caret and selection handles, through public setters
 * from API 29 and through reflection on hidden TextView and Editor fields below it.
 */
package com.selrinix.map_custom_components

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

/**
 * mapEditTextCellContainer is used only during construction and is not stored, so after init the
 * views can be reached only through the four properties.
 */
class MapEditTextCellView(ctx: Context, mapEditTextCellContainer: RelativeLayout) {

    var iconLeftSettingsCell = ImageView(ctx)

    var textSettingsCell: MapTextCell = MapTextCell(ctx)

    var editTextSettingsCell: EditText = EditText(ctx)

    var descriptionTexSettingsCell: TextView = TextView(ctx)


    /**
     * The exceptions are declared because, below API 29, the mTextSelectHandleRes and mEditor
     * lookups run outside any try block; only the cursor and centre-handle writes are guarded.
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun setEditTextCursorColor(color: Int) {

        // API 29 is the branch point because the else branch uses the textCursorDrawable and
        // textSelectHandle getters, which exist only from that level.
        if (Build.VERSION.SDK_INT < 29) {

            // Before Android Q the handle drawable is only reachable through the hidden editor fields
            val field = TextView::class.java.getDeclaredField("mTextSelectHandleRes")
            field.isAccessible = true
            // This reads the resource id of the centre handle from this EditText. A Drawable is
            // then loaded from that id, and that instance is tinted and later stored into the
            // editor.
            val drawableResId: Int = field.getInt(editTextSettingsCell)
            val editorField = TextView::class.java.getDeclaredField("mEditor")
            editorField.isAccessible = true
            // The writes further down go to fields of this Editor object, not to fields of the
            // TextView itself.
            val editor = editorField[editTextSettingsCell]

            val drawable =
                ContextCompat.getDrawable(editTextSettingsCell.context, drawableResId)!!
            // SRC_IN keeps the drawable's alpha and replaces its colour. For color 0xFF00FF00, an
            // opaque white handle pixel becomes opaque green and a transparent pixel stays
            // transparent.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)

            // The cursor is tinted the same way, through the hidden cursor fields. If they are
            // absent, the cursor keeps its theme colour.
            try {

                val cursorResField = TextView::class.java.getDeclaredField("mCursorDrawableRes")
                cursorResField.isAccessible = true
                val cursorDrawable =
                    ContextCompat.getDrawable(editTextSettingsCell.context, cursorResField.getInt(editTextSettingsCell))!!
                cursorDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                // API 28 keeps a single cursor drawable. Earlier levels keep a two-element array,
                // which is filled with the same tinted drawable twice.
                if (Build.VERSION.SDK_INT >= 28) {
                    val cursorField = editor.javaClass.getDeclaredField("mDrawableForCursor")
                    cursorField.isAccessible = true
                    cursorField[editor] = cursorDrawable
                } else {
                    val cursorField = editor.javaClass.getDeclaredField("mCursorDrawable")
                    cursorField.isAccessible = true
                    cursorField[editor] = arrayOf(cursorDrawable, cursorDrawable)
                }
            } catch (ignored: Exception) {
            }

            // The handle lookup is guarded. If mSelectHandleCenter is absent, the method returns
            // normally and leaves the handle untinted.
            try {

                val drawableForCursorField = editor.javaClass.getDeclaredField("mSelectHandleCenter")
                drawableForCursorField.isAccessible = true
                drawableForCursorField[editor] = drawable
            } catch (ignored: Exception) {
            }
        } else {

            val mode: BlendModeColorFilter = android.graphics.BlendModeColorFilter(
                color,
                BlendMode.SRC_ATOP
            )

            // mutate() gives each drawable its own state, so the filter does not reach other views
            // that share the same drawable resource. SRC_ATOP paints the colour only where the
            // drawable is already opaque.
            editTextSettingsCell.textCursorDrawable!!.mutate()
                .setColorFilter(mode)
            editTextSettingsCell.textSelectHandle!!.mutate()
                .setColorFilter(mode)
            editTextSettingsCell.textSelectHandleLeft!!.mutate()
                .setColorFilter(mode)
            editTextSettingsCell.textSelectHandleRight!!.mutate()
                .setColorFilter(mode)
        }
    }

    init {

        val uiFactory = UIFactory()
        // setOnClickListener at the end of init makes the container clickable again, so in the end
        // taps on the row do reach that listener.
        mapEditTextCellContainer.isClickable = false
        // Both are reassigned before each UIFactory call, so every child gets its own params and
        // rules.
        var params: RelativeLayout.LayoutParams
        var rules: Map<Int, Int>

//  iconLeftSettingsCell
        params = RelativeLayout.LayoutParams(
            ctx.resources.getDimensionPixelSize(R.dimen.settings_cell_left_image_width),
            ctx.resources.getDimensionPixelSize(R.dimen.settings_cell_left_image_height))
        // Keys are RelativeLayout verbs. Values are either RelativeLayout.TRUE or the id of a
        // sibling to anchor on, so the ids given to UIFactory must match the ids used in these
        // maps.
        rules = hashMapOf(
            RelativeLayout.ALIGN_PARENT_LEFT to RelativeLayout.TRUE,
            RelativeLayout.CENTER_IN_PARENT to RelativeLayout.TRUE
        )
        iconLeftSettingsCell = uiFactory.getCustomizedImageView(iconLeftSettingsCell,
            params,
            R.id.icon_left_settings_cell,
            android.R.drawable.ic_menu_delete,
            rules,
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            0,
            0,
            0,
            0)
        mapEditTextCellContainer.addView(iconLeftSettingsCell)

//  textSettingsCell
        params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // RIGHT_OF anchors on the icon's id, so the text cell is laid out just after the icon.
        rules = hashMapOf(
            RelativeLayout.RIGHT_OF to R.id.icon_left_settings_cell,
            RelativeLayout.CENTER_VERTICAL to RelativeLayout.TRUE
        )
        textSettingsCell = uiFactory.getCustomizedMapTextCell(textSettingsCell,
            params,
            R.id.text_cell,
            rules,
            ctx.resources.getDimensionPixelSize(R.dimen.large_spacing),
            marginTop = 0,
            marginRight = 0,
            marginBottom = 0,
            marginLeft = 0,
            paddingTop = 0,
            paddingRight = 0,
            paddingBottom = 0)
        // A non-clickable child does not consume the tap, so taps on the text reach the
        // container's listener.
        textSettingsCell.isClickable = false
        mapEditTextCellContainer.addView(textSettingsCell)

//  editTextSettingsCell
        params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // The EditText is placed between the text cell and the description. The description's id
        // is referenced before that view is added, which works because RelativeLayout resolves
        // sibling ids at layout time.
        rules = hashMapOf(
            RelativeLayout.RIGHT_OF to R.id.text_cell,
            RelativeLayout.LEFT_OF to R.id.description_text_editText_settings_cell,
            RelativeLayout.CENTER_IN_PARENT to RelativeLayout.TRUE
        )
        editTextSettingsCell = uiFactory.getCustomizedEditText(editTextSettingsCell,
            5,
            ctx.resources.getDimensionPixelSize(R.dimen.settings_title_text_size).toFloat(),
            Color.GREEN,
            params,
            R.id.editText_settings_cell,
            rules,
            ctx.resources.getDimensionPixelSize(R.dimen.small_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.small_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            0,
            0,
            0,
            0)
        // Clearing the background removes the EditText's default underline, so the field blends
        // into the row.
        editTextSettingsCell.background = null
        mapEditTextCellContainer.addView(editTextSettingsCell)

//  descriptionTexSettingsCell
        params =
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        rules = hashMapOf(
            RelativeLayout.CENTER_IN_PARENT to RelativeLayout.TRUE,
            RelativeLayout.ALIGN_PARENT_RIGHT to RelativeLayout.TRUE
        )
        descriptionTexSettingsCell = uiFactory.getCustomizedTextView(descriptionTexSettingsCell,
            ctx.resources.getString(R.string.map_custom_components_description),
            ctx.resources.getDimensionPixelSize(R.dimen.settings_description_text_size).toFloat(),
            ContextCompat.getColor(ctx, R.color.decriptionTextColor),
            params,
            R.id.description_text_editText_settings_cell,
            rules,
            ctx.resources.getDimensionPixelSize(R.dimen.small_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.large_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            0,
            0,
            0,
            0)
        mapEditTextCellContainer.addView(descriptionTexSettingsCell)

        // A tap anywhere on the row first focuses the EditText, then runs the EditText's own click
        // listener, and then hands it a synthetic touch.
        mapEditTextCellContainer.setOnClickListener {

            editTextSettingsCell.requestFocus()
            editTextSettingsCell.callOnClick()
            // The synthetic touch is a lone ACTION_UP at the field's top-left corner (0, 0), with
            // an event time 100 ms after its down time.
            val event: MotionEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0f, 0f, 0)
            editTextSettingsCell.dispatchTouchEvent(event)
        }
    }
}
