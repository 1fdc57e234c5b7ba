/*
 * Creates the four child views of a loading indicator cell (left icon, text cell, right icon,
 * progress bar), sizes and ids them through a UIFactory, and adds them to the given RelativeLayout
 * in that order. The text cell is placed by RelativeLayout rules against the ids of both icons,
 * while the right icon and the progress bar share the right edge. The owning layout toggles
 * between them. The fields stay public and mutable so the owning cell can change text, images,
 * visibility and layout params after construction.
 */
package com.selrinix.map_custom_components

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

/**
 * Builds the left icon, text cell, right icon and progress bar of a loading indicator cell
 * and adds them to the given container.
 */
class MapTextViewLoadingIndicatorCellView(ctx: Context, mapTextViewLoadingIndicatorContainer: RelativeLayout) {


    /**
     * Each view is created plainly first and then replaced by the object the factory returns, so
     * these fields always hold the instance that was added to the container.
     */
    var iconLeftSettingsCell: ImageView
    var textSettingsCell: MapTextCell
    var iconRightSettingsCell: ImageView
    var progessbarRightSettingsCell: ProgressBar

    val uiFactory: UIFactory

    init {

        iconLeftSettingsCell = ImageView(ctx)
        textSettingsCell = MapTextCell(ctx)
        iconRightSettingsCell = ImageView(ctx)
        progessbarRightSettingsCell = ProgressBar(ctx)

        uiFactory = UIFactory()


        // setup the position of the left icon relative to the rest of the cell
        val leftIconRuleMap = hashMapOf(
            RelativeLayout.CENTER_IN_PARENT to RelativeLayout.TRUE,
            RelativeLayout.ALIGN_PARENT_LEFT to RelativeLayout.TRUE
        )
        // The factory call receives the view, its fixed size from dimension resources, its id, a
        // default drawable, the rule map and two groups of four spacing values.
        iconLeftSettingsCell = uiFactory.getCustomizedImageView(
            iconLeftSettingsCell,
            RelativeLayout.LayoutParams(
                ctx.resources.getDimensionPixelSize(R.dimen.settings_cell_left_image_width),
                ctx.resources.getDimensionPixelSize(R.dimen.settings_cell_left_image_height)
            ),
            R.id.icon_left_settings_cell,
            android.R.drawable.ic_menu_delete,
            leftIconRuleMap,
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
            0, 0, ctx.resources.getDimensionPixelSize(R.dimen.spacing_icon_right), 0
        )

        // CENTER_IN_PARENT is added again after the factory call, so it holds whether or not the
        // factory applied the rule map.
        val leftIconParams = iconLeftSettingsCell.layoutParams as RelativeLayout.LayoutParams
        leftIconParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        iconLeftSettingsCell.layoutParams = leftIconParams

        mapTextViewLoadingIndicatorContainer.addView(iconLeftSettingsCell)

        // setup position of the text cell between the left and the right icon
        val settingTextCellRuleMap = hashMapOf(
            RelativeLayout.RIGHT_OF to R.id.icon_left_settings_cell,
            RelativeLayout.LEFT_OF to R.id.icon_right_settings_cell
        )
        // MATCH_PARENT width lets the text fill the space left between the two icons. The eight
        // zero spacing values leave the text cell without extra spacing from the factory.
        textSettingsCell = uiFactory.getCustomizedMapTextCell(
            textSettingsCell,
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ),
            R.id.text_settings_cell,
            settingTextCellRuleMap, 0, 0, 0, 0, 0, 0, 0, 0
        )
        val textSettingsCellParams = textSettingsCell.layoutParams as RelativeLayout.LayoutParams
        textSettingsCellParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        textSettingsCell.layoutParams = textSettingsCellParams
        mapTextViewLoadingIndicatorContainer.addView(textSettingsCell)


        // setup the position of the right icon relative to the rest of the cell
        val rightIconRuleMap = hashMapOf(
            RelativeLayout.CENTER_IN_PARENT to RelativeLayout.TRUE,
            RelativeLayout.ALIGN_PARENT_RIGHT to RelativeLayout.TRUE
        )
        // Uses the same alignment rules as the left icon but is pinned to the right edge, with its
        // own size resources and large_spacing values.
        iconRightSettingsCell = uiFactory.getCustomizedImageView(
            iconRightSettingsCell,
            RelativeLayout.LayoutParams(
                ctx.resources.getDimensionPixelSize(R.dimen.settings_cell_right_image_width),
                ctx.resources.getDimensionPixelSize(R.dimen.settings_cell_right_image_height)
            ),
            R.id.icon_right_settings_cell,
            android.R.drawable.ic_menu_delete, rightIconRuleMap,
            ctx.resources.getDimensionPixelSize(R.dimen.large_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.large_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.large_spacing),
            ctx.resources.getDimensionPixelSize(R.dimen.large_spacing),
            0, 0, 0, 0
        )

        val rightIconParams = iconRightSettingsCell.layoutParams as RelativeLayout.LayoutParams
        rightIconParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        iconRightSettingsCell.layoutParams = rightIconParams

        mapTextViewLoadingIndicatorContainer.addView(iconRightSettingsCell)


        // setup the position of the progressbar relative to the rest of the cell
        val rightProgessbarRuleMap = hashMapOf(
            RelativeLayout.CENTER_IN_PARENT to RelativeLayout.TRUE,
            RelativeLayout.ALIGN_PARENT_RIGHT to RelativeLayout.TRUE
        )
        progessbarRightSettingsCell = uiFactory.getCustomizedProgressbarCell(
            progessbarRightSettingsCell,
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ctx.resources.getDimensionPixelSize(R.dimen.settings_cell_progress_bar_height)
            ),
            R.id.progessbar_right_settings_cell,
            rightProgessbarRuleMap, 4, 8, 4, 8,
            0, 0, 0, 0
        )

        val progessbarParams = progessbarRightSettingsCell.layoutParams as RelativeLayout.LayoutParams
        progessbarParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        progessbarRightSettingsCell.layoutParams = progessbarParams

        // Added last, so the progress bar is drawn above the right icon if both are visible at
        // once.
        mapTextViewLoadingIndicatorContainer.addView(progessbarRightSettingsCell)
    }
}
