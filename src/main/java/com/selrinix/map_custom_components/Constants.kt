package com.selrinix.map_custom_components

/**
 * 75 of 255 is about 29% opacity, so roughly 70% transparent.
 */
class Constants {
    companion object{
        val MapEditTextCursorDrawableRes = "mCursorDrawableRes"
        val MapEditTextCursorDrawable = "mCursorDrawable"
        val MapEditTextEditor = "mEditor"

        /*
         * Alpha value ranges from 0 till 255 (fully transparent: 0
         *                                     totally opaque:  255)
         * 75 corresponds to a transparency of 70%
         */
        val AlphaValueForSwitchLighter = 75
    }

}
