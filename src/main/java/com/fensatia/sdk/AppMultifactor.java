/*
 * Exposes a multifactor challenge string together with the id of the auth it belongs to.
 */
package com.fensatia.sdk;

public interface AppMultifactor {
    String getChallenge();

    String getAuthId();
}
