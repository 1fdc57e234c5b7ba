/*
 * Receives an app multifactor request together with its callback object.
 */
package com.fensatia.sdk.listener;

import com.fensatia.sdk.AppMultifactor;
import com.fensatia.sdk.callback.AppMultifactorCallback;

public interface AppMultifactorListener {
    void onAppMultifactor(AppMultifactor appMultifactor, AppMultifactorCallback callback);
}
