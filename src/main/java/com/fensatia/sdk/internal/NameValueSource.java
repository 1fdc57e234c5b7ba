/*
 * A plain holder for one name string and one value string, both mutable.
 */
package com.fensatia.sdk.internal;

public final class NameValueSource {
    public String name;
    public String value;
}
