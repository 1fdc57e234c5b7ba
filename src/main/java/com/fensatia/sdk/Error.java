/*
 * Failure codes handed to callbacks, each able to carry an optional message that toString appends.
 */
package com.fensatia.sdk;

public enum Error {
    AUTH_ALREADY_ANSWERED, AUTH_INVALID, AUTH_NO_BUTTON_SELECTED, AUTH_NO_PIN_SET, FIELD_EXCEEDS_MAX_SIZE, FIELD_NOT_SET,
    OPERATION_NOT_SUPPORTED, OPERATION_REMOTE_ERROR, OPERATION_TIMED_OUT, SDK_DISCONNECTED, SDK_NO_DATA,
    SERVICE_OTP_UNAVAILABLE, SERVICE_UNAVAILABLE, SERVICE_UNREGISTERED;

    /**
     * Enum constants are single shared instances, so a message set on one, e.g. SDK_NO_DATA, is
     * seen by every later holder of that constant.
     */
    private String message;

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public String toString() {
        // With no message it prints the bare name; with message "x" it prints "SDK_NO_DATA: x".
        return this.message == null ? name() : name() + ": " + this.message;
    }
}
