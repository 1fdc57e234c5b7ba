/*
 * Holds one mutable payload string, set and read directly.
 */
package com.fensatia.sdk.internal;

public final class TDataEventInput {
    public String payload;
}
