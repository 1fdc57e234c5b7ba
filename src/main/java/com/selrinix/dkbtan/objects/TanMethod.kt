/*
 * Maps TAN method codes to constants. bySignMethod returns the exact string match, or UNDEFINED
 * for null or unknown codes.
 */
package com.selrinix.dkbtan.objects

enum class TanMethod(val value: String) {
    UNDEFINED("-1"),
    ITAN("900"),
    PUSHTAN("921"),
    CHIPTAN_QR("913"),
    CHIPTAN_FLICKER("911"),
    CHIPTAN_MANUELL("910");

    companion object {
        fun bySignMethod(signMethod: String?): TanMethod {
            for (tanMethod in values()) {
                if (tanMethod.value == signMethod) {
                    return tanMethod
                }
            }
            return UNDEFINED
        }
    }
}
