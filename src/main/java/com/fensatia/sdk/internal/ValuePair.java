/*
 * Mutable holder pairing an integer code with an untyped result object.
 */
package com.fensatia.sdk.internal;

public final class ValuePair
{
    public int code;

    public Object result;

    public ValuePair(int code, Object result) {
        this.code = code;
        this.result = result;
    }
}
