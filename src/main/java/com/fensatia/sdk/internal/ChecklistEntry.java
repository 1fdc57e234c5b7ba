/*
 * Key and value pair that a security rule reports as detail.
 */
package com.fensatia.sdk.internal;

final class ChecklistEntry
{
    final String key;
    final String value;

    ChecklistEntry(String key, String value)
    {
        this.key = key;
        this.value = value;
    }
}
