/*
 * Builds a row of three children inside the supplied RelativeLayout: a left icon, a text cell and
 * a checkbox, added in that order. Each child is passed with its layout params, an id and rule
 * maps to UIFactory, and the returned view replaces the field before it is added. The text cell is
 * placed between the other two by their ids. setCheckboxColors can be called at any time
 * afterwards to tint the checkbox for its checked and unchecked states.
 */
package com.selrinix.map_custom_components

import android.content.Context
import android.content.res.ColorStateList
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.widget.CompoundButtonCompat

/**
 * A class used for describing the rows customizer.
 * A row of left imageView and checkbox element.
 *
 * @param ctx the [Context] used to create the views.
 * @param mapCheckboxCellContainer View to be set as container for checkbox components.
 */
class MapCheckboxCellView(ctx: Context, mapCheckboxCellContainer: RelativeLayout){
    /**
     * Declared as var because init reassigns each of these fields to the view that UIFactory
     * returns.
     */
    var iconLeftSettingsCell = ImageView(ctx)
    var textSettingsCell =  MapTextCell(ctx)
    var checkboxSettingsCell =  AppCompatCheckBox(ctx)

    val uiFactory = UIFactory()


    init {
        //left imageView
        run {
            val  params = RelativeLayout.LayoutParams(
                ctx.resources.getDimensionPixelSize(R.dimen.settings_cell_left_image_width),
                ctx.resources.getDimensionPixelSize(R.dimen.settings_cell_left_image_height)
            )
            val removeRule = HashMap<Int, Int>()
            removeRule[RelativeLayout.ALIGN_PARENT_LEFT] = -1
            removeRule[RelativeLayout.CENTER_IN_PARENT] = -1
            iconLeftSettingsCell = uiFactory.getCustomizedImageView(iconLeftSettingsCell, params, R.id.icon_left_settings_cell,
                android.R.drawable.ic_menu_delete, removeRule,
                ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
                ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
                ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
                ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
                0, 0,
                ctx.resources.getDimensionPixelSize(R.dimen.spacing_icon_right), 0
            )
            mapCheckboxCellContainer.addView(iconLeftSettingsCell)
        }
        //text
        run {
            // MATCH_PARENT fills the parent, but the RIGHT_OF and LEFT_OF rules below limit the
            // width to the gap between the icon and the checkbox.
            val  params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            val addRule = HashMap<Int, Int>()
            // These rules refer to the ids given to the icon and the checkbox. Changing either id
            // without updating it here breaks the text cell's placement.
            addRule.put(RelativeLayout.RIGHT_OF, R.id.icon_left_settings_cell)
            addRule.put(RelativeLayout.LEFT_OF, R.id.checkbox_settings_cell)
            textSettingsCell = uiFactory.getCustomizedMapTextCell(
                textSettingsCell, params,
                R.id.text_cell, addRule,
                0,0,0,0,0,0,0,0)
            mapCheckboxCellContainer.addView(textSettingsCell)
        }
        //checkbox
        run {
            val  params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            val removeRule = HashMap<Int, Int>()
            removeRule.put(RelativeLayout.ALIGN_PARENT_RIGHT, -1)
            removeRule.put(RelativeLayout.CENTER_IN_PARENT, -1)
            checkboxSettingsCell = uiFactory.getCustomizedCheckboxCell(checkboxSettingsCell, params, R.id.checkbox_settings_cell, removeRule,
                4, 8, 4, 8, 0, 0, 0, 0)
            // The checkbox is added last, yet the text cell can still refer to it, because
            // RelativeLayout resolves sibling rules by id rather than by the order views were
            // added.
            mapCheckboxCellContainer.addView(checkboxSettingsCell)
        }
    }


    fun setCheckboxColors(checkedColor: Int, uncheckedColor: Int) {
        // ColorStateList uses the first state set that matches. The negative state_checked entry
        // matches a checkbox that is not checked, so it shows uncheckedColor, while a checked box
        // skips it and gets checkedColor.
        val states = ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_checked)),
            intArrayOf(uncheckedColor, checkedColor))


        // Uses the AndroidX compat helper so the tint applies to the AppCompatCheckBox on older
        // platform versions too.
        CompoundButtonCompat.setButtonTintList(checkboxSettingsCell, states)
    }

}
