/*
 * Wraps a token string copied from a TokenHolder at construction. getToken returns that string,
 * and toString embeds it in the form TrustToken{token='...'}.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.TrustToken;

final class TrustTokenImpl implements TrustToken {
    private static int lastSlot = 0;
    private static int nextSlot = 1;
    private String token;

    TrustTokenImpl(TokenHolder tokenHolder) {
        // Only the string reference is read here, so later reassigning tokenHolder.token does not
        // change this object.
        this.token = tokenHolder.token;
    }

    @Override // com.fensatia.sdk.TrustToken
    public final String getToken() {
        int i = nextSlot + 85;
        lastSlot = i % 128;
        int i2 = i % 2;
        String str = this.token;
        int i3 = lastSlot + 71;
        nextSlot = i3 % 128;
        if (i3 % 2 != 0) {
            return str;
        }
        int i4 = 80 / 0;
        return str;
    }

    @Override
    public final String toString() {
        // The full token value appears in this string, so logging the object writes out the token.
        StringBuilder sb = new StringBuilder("TrustToken{token='");
        sb.append(this.token);
        sb.append('\'');
        sb.append('}');
        String string = sb.toString();
        int i = lastSlot + 49;
        nextSlot = i % 128;
        if (i % 2 != 0) {
            return string;
        }
        int i2 = 55 / 0;
        return string;
    }
}
