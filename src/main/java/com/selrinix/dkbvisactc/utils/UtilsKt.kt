/*
 * Helpers that set a view's drawn opacity to 40% or to full through a one-second AlphaAnimation.
 */
package com.selrinix.dkbvisactc.utils

import android.view.View
import android.view.animation.AlphaAnimation

fun debug(tag: String, msg: String) {

}

fun startDisableControlAnimation(view: View) {
    val alpha = AlphaAnimation(0.4f, 0.4f)
    alpha.duration = 1000
    // Start and end alpha are equal, so nothing fades; fillAfter keeps the view at that opacity
    // afterwards.
    alpha.fillAfter = true
    view.startAnimation(alpha)
}

fun startEnableControlAnimation(view: View) {
    val alpha = AlphaAnimation(1f, 1f)
    alpha.duration = 1000
    alpha.fillAfter = true
    view.startAnimation(alpha)
}
