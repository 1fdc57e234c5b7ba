package com.selrinix.dkb_utils

import android.content.Context

/**
 * Reads a field of the app's BuildConfig (<package name>.BuildConfig) by reflection.
 */
object BuildConfigUtils {

    @JvmStatic
    fun getBuildConfigValue(context: Context, fieldName: String): Any? {
        return try {
            Class.forName(context.packageName + ".BuildConfig").getField(fieldName).get(null)
        } catch (e: ReflectiveOperationException) {
            null
        }
    }
}
