/*
 * Configures views that the caller has already created for placement inside a RelativeLayout, with
 * one method per widget kind. Every method follows the same path: it adds the given rule map to
 * the caller's LayoutParams, sets the view id, writes the margins onto those params, then attaches
 * the params to the view and sets padding. The text and edit methods also set size, colour and,
 * for the edit field, gravity, and the image method sets a drawable resource. No state is kept
 * between calls, so only the LayoutParams objects that callers pass in are shared.
 */
package com.selrinix.map_custom_components

import android.util.TypedValue
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.SwitchCompat

/**
 * Each method returns the same view instance it received, now configured, rather than creating a
 * new one.
 */
open class UIFactory {
    fun getCustomizedTextView(
        view: TextView,
        prefilledText: String,
        textSize: Float,
        color: Int,
        containerLayout: RelativeLayout.LayoutParams,
        id: Int,
        layoutRules: Map<Int, Int>?,
        paddingLeft: Int,
        paddingTop: Int,
        paddingRight: Int,
        paddingBottom: Int,
        marginLeft: Int,
        marginTop: Int,
        marginRight: Int,
        marginBottom: Int
    ): TextView {
        // This is a second reference to the caller's params, not a copy, so the rules and margins
        // below change the object the caller passed in. Reusing one params object for several
        // views makes them share every rule and margin.
        val layoutParams = containerLayout
        // A null map skips rule setup. Each entry calls addRule(verb, value), where value is
        // either an anchor view id or RelativeLayout.TRUE. For example, BELOW mapped to 7 places
        // this view under the sibling whose id is 7.
        layoutRules?.forEach { (rule, value) ->
            layoutParams.addRule(rule, value)
        }

        view.apply {
            // Sibling rules from other calls can name this id as their anchor value.
            this.id = id
        }

        containerLayout.setMargins(marginLeft, marginTop, marginRight, marginBottom)

        view.apply {
            text = prefilledText
            // The unit is raw pixels, not sp, so 42f draws 42-pixel text on every screen density
            // and ignores the user's font scale.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTextColor(color)
            this.layoutParams = layoutParams
            // Padding replaces any padding the view already had, including padding from its
            // background.
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }

        return view
    }

    fun getCustomizedEditText(
        view: EditText,
        textGravity: Int,
        textSize: Float,
        color: Int,
        containerLayout: RelativeLayout.LayoutParams,
        id: Int,
        layoutRules: Map<Int, Int>?,
        paddingLeft: Int,
        paddingTop: Int,
        paddingRight: Int,
        paddingBottom: Int,
        marginLeft: Int,
        marginTop: Int,
        marginRight: Int,
        marginBottom: Int
    ): EditText {
        // Same sequence as the text view, except that no text is set and gravity positions the
        // typed text inside the field.
        val layoutParams = containerLayout
        layoutRules?.forEach { (rule, value) ->
            layoutParams.addRule(rule, value)
        }

        view.apply {
            this.id = id
        }

        containerLayout.setMargins(marginLeft, marginTop, marginRight, marginBottom)

        view.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTextColor(color)
            // Gravity flags can be combined, for example Gravity.START or Gravity.CENTER_VERTICAL.
            gravity = textGravity
            this.layoutParams = layoutParams
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }

        return view
    }

    fun getCustomizedImageView(
        imageView: ImageView,
        containerLayout: RelativeLayout.LayoutParams,
        id: Int,
        imageResourceId: Int,
        layoutRules: Map<Int, Int>,
        paddingLeft: Int,
        paddingTop: Int,
        paddingRight: Int,
        paddingBottom: Int,
        marginLeft: Int,
        marginTop: Int,
        marginRight: Int,
        marginBottom: Int
    ): ImageView {
        val layoutParams = containerLayout

        // Unlike the two text methods, this map is non-null, so callers with no rules must pass an
        // empty map.
        layoutRules.forEach { (rule, value) ->
            layoutParams.addRule(rule, value)
        }

        imageView.apply {
            this.id = id
        }


        containerLayout.setMargins(marginLeft, marginTop, marginRight, marginBottom)

        imageView.apply {
            this.layoutParams = layoutParams
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
            // The resource id is resolved and loaded at this point, so an id that names no
            // drawable fails here rather than earlier.
            setImageResource(imageResourceId)
        }
        return imageView
    }

    fun getCustomizedMapTextCell(
        view: MapTextCell,
        containerLayout: RelativeLayout.LayoutParams,
        id: Int,
        layoutRules: Map<Int, Int>,
        paddingLeft: Int,
        paddingTop: Int,
        paddingRight: Int,
        paddingBottom: Int,
        marginLeft: Int,
        marginTop: Int,
        marginRight: Int,
        marginBottom: Int
    ): MapTextCell {
        val layoutParams = containerLayout
        // The rule and margin handling matches the methods above; this cell only gets layout, id
        // and padding.
        layoutRules.forEach { (rule, value) ->
            layoutParams.addRule(rule, value)
        }

        view.apply {
            this.id = id
        }

        containerLayout.setMargins(marginLeft, marginTop, marginRight, marginBottom)

        view.apply {
            this.layoutParams = layoutParams
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }

        return view
    }

    fun getCustomizedCheckboxCell(
        view: AppCompatCheckBox,
        containerLayout: RelativeLayout.LayoutParams,
        id: Int,
        layoutRules: Map<Int, Int>,
        paddingLeft: Int,
        paddingTop: Int,
        paddingRight: Int,
        paddingBottom: Int,
        marginLeft: Int,
        marginTop: Int,
        marginRight: Int,
        marginBottom: Int
    ): AppCompatCheckBox {
        val layoutParams = containerLayout
        // The checkbox's checked state and label are not touched here.
        layoutRules.forEach { (rule, value) ->
            layoutParams.addRule(rule, value)
        }

        view.apply {
            this.id = id
        }

        containerLayout.setMargins(marginLeft, marginTop, marginRight, marginBottom)

        view.apply {
            this.layoutParams = layoutParams
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }

        return view
    }

    fun getCustomizedSwitchCell(
        view: SwitchCompat,
        containerLayout: RelativeLayout.LayoutParams,
        id: Int,
        layoutRules: Map<Int, Int>,
        paddingLeft: Int,
        paddingTop: Int,
        paddingRight: Int,
        paddingBottom: Int,
        marginLeft: Int,
        marginTop: Int,
        marginRight: Int,
        marginBottom: Int
    ): SwitchCompat {
        val layoutParams = containerLayout
        // Only placement is configured; the switch's state and listeners stay as the caller left
        // them.
        layoutRules.forEach { (rule, value) ->
            layoutParams.addRule(rule, value)
        }

        view.apply {
            this.id = id
        }

        containerLayout.setMargins(marginLeft, marginTop, marginRight, marginBottom)

        view.apply {
            this.layoutParams = layoutParams
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }

        return view
    }

    fun getCustomizedProgressbarCell(
        view: ProgressBar,
        containerLayout: RelativeLayout.LayoutParams,
        id: Int,
        layoutRules: HashMap<Int, Int>,
        paddingLeft: Int,
        paddingTop: Int,
        paddingRight: Int,
        paddingBottom: Int,
        marginLeft: Int,
        marginTop: Int,
        marginRight: Int,
        marginBottom: Int
    ): ProgressBar {
        val layoutParams = containerLayout
        // The parameter is typed as HashMap rather than Map, so callers holding a read-only Map
        // must convert it first.
        layoutRules.forEach { (rule, value) ->
            layoutParams.addRule(rule, value)
        }

        view.apply {
            this.id = id
        }

        containerLayout.setMargins(marginLeft, marginTop, marginRight, marginBottom)

        view.apply {
            this.layoutParams = layoutParams
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }


        // Progress value and indeterminate mode remain whatever the caller set.
        return view
    }
}
