/*
 * Read-only pair of name and value copied from a NameValueSource's fields when constructed; for
 * name "id" and value "7", toString gives NameValue{name='id', value='7'}.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.NameValue;

final class NameValueImpl implements NameValue {
    private String value;
    private String name;

    NameValueImpl(final NameValueSource source) {
        this.name = source.name;
        this.value = source.value;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final String getValue() {
        return this.value;
    }

    @Override
    public final String toString() {
        return new StringBuilder("NameValue{name='").append(this.name).append('\'').append(", value='").append(this.value).append('\'').append('}').toString();
    }
}
