package com.fensatia.sdk.internal;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

/** The check groups the server can ask for. Busybox and harmful-app detection hold no checks in this SDK. */
final class CheckFactory {
    static CheckGroup root() {
        return new CheckGroup(Arrays.<SecurityCheck>asList(new RootDetector(), new SuBinaryCheck(), new RootFileCheck(),
                new BuildTagsCheck(), new SuspiciousNameCheck(), new DeviceSecurityCheck()), "root");
    }

    static CheckGroup busybox() {
        return new CheckGroup(new ArrayList<SecurityCheck>(), "busybox");
    }

    static CheckGroup blacklist(Context context) {
        return new CheckGroup(new ArrayList<SecurityCheck>(), "blacklist_apps");
    }
}
