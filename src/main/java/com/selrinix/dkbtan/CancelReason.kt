/*
 * Lists the reasons a TAN flow can be cancelled.
 */
package com.selrinix.dkbtan

enum class CancelReason {
    EXCEPTION,
    REDIRECT,
    NO_ACTIVE_PUSH_TAN_DEVICE
}
