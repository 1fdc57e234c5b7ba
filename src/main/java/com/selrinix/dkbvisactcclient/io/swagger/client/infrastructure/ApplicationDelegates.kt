package com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Provides a set of standard delegate implementations.
 */
object ApplicationDelegates {


    /**
     * Standard delegate which makes sure that programmer can set property only once (it can remain not set too).
     */
    fun <T : Any> setOnce(defaultValue: T? = null): ReadWriteProperty<Any?, T> = SetOnce(defaultValue)

    private class SetOnce<T : Any>(defaultValue: T? = null) : ReadWriteProperty<Any?, T> {

        private var value = defaultValue
        private var isSet = false

        override fun getValue(thisRef: Any?, property: KProperty<*>): T {

            // This throws IllegalStateException when there is neither a default nor an assigned
            // value.
            value ?: error("${property.name} not initialized")

            return value!!
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {

            // Locking lets only the first of two concurrent setters win.
            synchronized(this) {

                // Later assignments are silently ignored, even when only the default was present.
                if (!isSet) {
                    this.value = value
                    isSet = true
                }
            }
        }
    }
}
