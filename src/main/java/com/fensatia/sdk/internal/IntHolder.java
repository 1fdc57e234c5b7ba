/*
 * Mutable box around an int whose public value field anyone may change.
 */
package com.fensatia.sdk.internal;

public final class IntHolder
{
    public int value;

    public IntHolder(int value)
    {
        this.value = value;
    }
}
