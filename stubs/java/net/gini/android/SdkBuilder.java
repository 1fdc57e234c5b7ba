// Stand-in for the Gini API SDK's builder (not served). The client credentials name the app to the Gini cloud;
// the stand-in's extraction runs in the app, so it needs none of them.
package net.gini.android;

import android.content.Context;

public class SdkBuilder {

    public SdkBuilder(final Context context, final String clientId, final String clientSecret, final String emailDomain) {
    }

    public Gini build() {
        return new Gini(new DocumentTaskManager());
    }
}
