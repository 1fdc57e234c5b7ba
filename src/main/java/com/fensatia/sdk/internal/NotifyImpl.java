/*
 * Read-only notification whose type and text are copied from a Notice at construction; toString
 * prints them as Notify{type='...', text='...'}.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Notify;

final class NotifyImpl implements Notify {
    private String type;
    private String text;

    NotifyImpl(final Notice notice) {
                // Fields are read once here, so later reassignments on the Notice are not seen.
                this.type = notice.type;
        this.text = notice.text;
    }

    @Override
    public final String getType() {
        return this.type;
    }

    @Override
    public final String getText() {
        return this.text;
    }

    @Override
    public final String toString() {
        return new StringBuilder("Notify{type='").append(this.type).append('\'').append(", text='").append(this.text).append('\'').append('}').toString();
    }
}
