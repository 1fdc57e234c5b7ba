/*
 * Enum singleton that builds one Gini SDK object from three string resources on the first
 * startService call and returns that same object on later calls, whose context is then not used.
 */
package com.selrinix.mapphotoremittanceginiandroid;

import android.content.Context;

import net.gini.android.Gini;
import net.gini.android.SdkBuilder;

/**
 * GiniService, a singleton that is needed to start the Gini SDK
 */
public enum GiniService {
    INSTANCE;

    private Gini giniSDK;

    public Gini startService(Context context) {
        if (giniSDK == null) {
            giniSDK = new SdkBuilder(context,
                    context.getString(R.string.gini_client_id),
                    context.getString(R.string.gini_client_secret),
                    context.getString(R.string.gini_client_email_domain)
            ).build();
        }
        return giniSDK;
    }
}
