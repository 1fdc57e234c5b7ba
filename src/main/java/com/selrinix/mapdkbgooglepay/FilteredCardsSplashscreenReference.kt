/*
 * Gives reflective access to GooglePayManager.filteredCardsSplashscreen as a bound, mutable
 * property reference. get and set read and write the property on the manager passed in, and name,
 * owner and signature describe its getter.
 */
package com.selrinix.mapdkbgooglepay

import java.util.ArrayList

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// property implementations
internal class FilteredCardsSplashscreenReference(manager: GooglePayManager) : MutablePropertyReference0(manager) {
    override fun get(): Any? {
        return (receiver as GooglePayManager).filteredCardsSplashscreen
    }

    /**
     * The value must be an ArrayList, otherwise the cast throws ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as GooglePayManager).filteredCardsSplashscreen = value as ArrayList<Any>
    }

    override val name: String
        get() = "filteredCardsSplashscreen"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(GooglePayManager::class.java)
    }

    override fun getSignature(): String {
        return "getFilteredCardsSplashscreen()Ljava/util/ArrayList;"
    }
}
