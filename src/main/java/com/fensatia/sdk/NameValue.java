/*
 * A labelled value shown with an auth.
 */
package com.fensatia.sdk;

public interface NameValue {
    String getName();

    String getValue();
}
