/*
 * Outcome callback with no service argument: onSuccess takes nothing, onError takes an Error.
 */
package com.fensatia.sdk.callback;

import com.fensatia.sdk.Error;

public interface ConnectCallback {
    void onSuccess();

    void onError(Error error);
}
