/*
 * Contract for objects that expose a string identifier.
 */
package com.fensatia.sdk.internal;

public interface Identifiable {
    String getId();
}
