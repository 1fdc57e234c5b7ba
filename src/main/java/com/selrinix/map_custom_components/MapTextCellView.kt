/*
 * Fills the LinearLayout it is given with a title TextView and a subtitle TextView. It first sets
 * the container's padding to zero on the left and medium on the other sides. Each TextView gets
 * its default string, size and colour through UIFactory and is then added, title first. The two
 * fields hold the views UIFactory returned, which MapTextCell reads to change their text, colour
 * and visibility.
 */
package com.selrinix.map_custom_components

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Creates the title and subtitle TextViews of a {@MapTextCell} inside the given
 * {@LinearLayout} using {@UIFactory}
 */
class MapTextCellView(ctx: Context, mapTextCellContainer: LinearLayout) {

    /**
     * Both fields are set again in init to the views UIFactory returns.
     */
    var textTitleSettingsCell: TextView = TextView(ctx)
    var textSubtitleSettingsCell: TextView = TextView(ctx)

    init {
        // Calls inside apply without a receiver, such as setPadding, act on the container and not
        // on the TextViews.
        mapTextCellContainer.apply {

            // using UIFactory creates the custom components
            val uiFactory = UIFactory()

            //some default settings for textCell

            setPadding(
                ctx.resources.getDimensionPixelSize(R.dimen.zero_spacing),
                ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
                ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing),
                ctx.resources.getDimensionPixelSize(R.dimen.medium_spacing)
            )

            // keep reference to textView for textCell
            textTitleSettingsCell = uiFactory.getCustomizedTextView(
                textTitleSettingsCell,
                ctx.resources.getString(R.string.map_custom_components_title),
                ctx.resources.getDimensionPixelSize(R.dimen.settings_title_text_size).toFloat(),
                ContextCompat.getColor(ctx, R.color.titleTextColor),
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT),
                R.id.text_title_settings_cell,
                null,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0
            )
            // The title is added before the subtitle, so in a vertical container it is drawn above
            // it.
            mapTextCellContainer.addView(textTitleSettingsCell) // add text title cell to MapTextCell

            // keep reference to textView for textCell
            textSubtitleSettingsCell = uiFactory.getCustomizedTextView(
                textSubtitleSettingsCell,
                ctx.resources.getString(R.string.map_custom_components_subtitle),
                ctx.resources.getDimensionPixelSize(R.dimen.settings_subtitle_text_size).toFloat(),
                ContextCompat.getColor(ctx, R.color.subtitleTextColor),
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT),
                View.generateViewId(),
                null,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0
            )

            // The subtitle's id comes from View.generateViewId, so it is different for each
            // instance and cannot be found through a fixed resource id the way the title can.
            mapTextCellContainer.addView(textSubtitleSettingsCell)
        }
    }
}
