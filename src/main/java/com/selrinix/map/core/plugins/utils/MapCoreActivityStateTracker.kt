/*
 * Keeps a running flag per activity name in a top-level map shared by every instance. getInstance
 * creates one shared tracker and seeds only the first caller's name. setChangeState creates an
 * entry when it is absent, and isRunning reports false for unknown names.
 */
package com.selrinix.map.core.plugins.utils

import java.util.concurrent.atomic.AtomicBoolean

class MapCoreActivityStateTracker {
    private fun setDefaultValue(activityName: String, defaultVal: Boolean) {
        mMap!![activityName] = AtomicBoolean(defaultVal)
    }

    fun isRunning(activityName: String): Boolean {
        return (mMap!![activityName])?.let { if (mMap!![activityName] == null) false else it.get() } ?: false
    }

    fun setChangeState(activityName: String, value: Boolean) {
        val b = mMap!![activityName]
        if (b == null) setDefaultValue(activityName, value) else {
            // Existing flags are updated in place; re-putting stores the same object.
            b.set(value)
            mMap!![activityName] = b
        }
    }

    companion object {
        fun getInstance(activityName: String, defaultVal: Boolean): MapCoreActivityStateTracker {
            if (instance == null) {
                instance =
                    MapCoreActivityStateTracker()
                instance!!.setDefaultValue(activityName, defaultVal)
            }
            return instance as MapCoreActivityStateTracker
        }
    }
}
