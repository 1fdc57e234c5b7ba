/*
 * Holds the register-device use-case key and its CTC value, plus a shared, mutable default card
 * payment amount.
 */
package com.selrinix.dkbvisactc

class DkbVisaCTCConstants {

    companion object {

        const val registerDeviceUseCaseKey = "useCase"
        const val useCaseCTC = "CTC"
    }

    class Messages {
        companion object {
            var defaultCCPaymentAmountAsDouble = 0.0
        }
    }
}
