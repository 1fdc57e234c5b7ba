/*
 * A notification message with a type and text.
 */
package com.fensatia.sdk;

public interface Notify {
    String getType();

    String getText();
}
