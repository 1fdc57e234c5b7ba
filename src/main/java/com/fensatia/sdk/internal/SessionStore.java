/*
 * Session storage keyed by guid: a CipherRequest goes in and an OathCodeGenerator comes out.
 */
package com.fensatia.sdk.internal;

public interface SessionStore {
    void putSession(String guid, CipherRequest cipherRequest);

    OathCodeGenerator getSession(String guid);

    void removeSession(String guid);
}
