/*
 * A one-time password, optionally PIN-protected, with its expiry and time step.
 */
package com.fensatia.sdk;

public interface Otp {
    String getValue();

    String getValue(String pin);

    boolean isPinEnabled();

    int expiresInMillis();

    int getTimestepSeconds();
}
