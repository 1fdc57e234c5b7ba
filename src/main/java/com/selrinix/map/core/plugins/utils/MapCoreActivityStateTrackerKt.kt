/*
 * Top-level map and singleton slot backing MapCoreActivityStateTracker; both are shared
 * process-wide.
 */
@file:JvmName("MapCoreActivityStateTrackerKt")

package com.selrinix.map.core.plugins.utils

import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

internal var mMap: HashMap<String, AtomicBoolean?>? = HashMap()
internal var instance: MapCoreActivityStateTracker? = null
