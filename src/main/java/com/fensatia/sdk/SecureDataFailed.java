/*
 * Checked exception that SecureData.unlock declares when it cannot restore data.
 */
package com.fensatia.sdk;

public class SecureDataFailed extends Exception {
    public SecureDataFailed(String message) {
        super(message);
    }
}
