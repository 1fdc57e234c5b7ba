/*
 * Collects app, device and SDK identity strings once, in the constructor, and serves them
 * unchanged through the ClientInfo getters. The constructor reads the package manager, the app's
 * string resources, system properties, Build fields and the default locale, then sets the fixed
 * client values. If the package lookup fails, the package-derived fields stay null. If neither
 * sender-id resource exists, senderId stays null. Only isFeatureSupported does work at call time:
 * it compares the shared IntHolder value with a threshold and then asks KeystoreKeyManager about
 * secure hardware.
 */
package com.fensatia.sdk.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public final class ClientInfoProvider implements ClientInfo {
    private static int lastSlot = 0;
    private static int nextSlot = 1;
    /**
     * Only the reference is stored here, and value is read on each isFeatureSupported call, so the
     * result follows whatever the holder contains at that moment.
     */
    private final IntHolder config;
    private String packageName;
    private String versionName;
    private String versionCode;
    private String appLabel;
    /**
     * Null unless one of the two sender-id string resources exists in the host app.
     */
    private String senderId;
    private String platform;
    private String manufacturer;
    private String model;
    private String locale;
    private String osName;
    private String sdkVersion;
    private String clientVersion;
    private String serverAddress;
    private String endpointPath;
    private String clientType;

    public ClientInfoProvider(Context context, IntHolder intHolder) {
        this.config = intHolder;
        // The context's package name is also used for the resource lookups below, so those still
        // work even when getPackageInfo throws.
        String packageName = context.getPackageName();
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            this.packageName = packageInfo.packageName;
            this.versionName = packageInfo.versionName;
            // The integer versionCode is stored as its decimal text, so 1203 becomes "1203".
            this.versionCode = String.valueOf(packageInfo.versionCode);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // The label is looked up only when PackageInfo carries an ApplicationInfo; otherwise
            // appLabel stays null while the other package fields are set.
            if (applicationInfo != null) {
                this.appLabel = packageManager.getApplicationLabel(applicationInfo).toString();
            }
        } catch (PackageManager.NameNotFoundException unused) {
        }
        // A NameNotFoundException is swallowed, which leaves packageName, versionName, versionCode
        // and appLabel null. Callers of those getters must accept null.
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no resource has that name. The SDK-specific name wins, and
        // the default sender-id resource is only a fallback, so an app defining both gets the
        // first.
        int identifier = resources.getIdentifier("gcm_transaktSenderId", "string", packageName);
        if (identifier == 0) {
            identifier = resources.getIdentifier("gcm_defaultSenderId", "string", packageName);
        }
        if (identifier != 0) {
            this.senderId = resources.getString(identifier);
        }
        // A "qnx" value of the os.name property reports the platform as "bb10", and any other
        // value reports "android_gcm". osName below uses the same test with "android" as its
        // default.
        this.platform = System.getProperty("os.name").equals("qnx") ? "bb10" : "android_gcm";
        this.manufacturer = Build.MANUFACTURER;
        this.model = Build.MODEL;
        // Locale.toString gives the language_COUNTRY form, for example "en_US", or just "fr" when
        // no country is set.
        this.locale = Locale.getDefault().toString();
        this.osName = System.getProperty("os.name").equals("qnx") ? "bb10" : "android";
        // The API level is stored as decimal text, for example 26 becomes "26".
        this.sdkVersion = Integer.toString(Build.VERSION.SDK_INT);
        // The remaining values are constants and do not come from the device or the app.
        this.clientVersion = "2.9.5";
        this.serverAddress = "ita.sdk-service.example:443";
        this.endpointPath = "ecert.sdk-service.example/ecert17/index.php";
        this.clientType = "sdk";
    }

    /**
     * Returns the package name taken from PackageInfo, which is null when the constructor's lookup
     * failed.
     */
    @Override // com.fensatia.sdk.internal.ClientInfo
    public final String getPackageName() {
        String str;
        int i = nextSlot + 113;
        lastSlot = i % 128;
        if ((i % 2 == 0 ? 'F' : '<') != '<') {
            str = this.packageName;
        } else {
            str = this.packageName;
            ((ClientInfoProvider) null).superHashCode();
        }
        return str;
    }

    @Override // com.fensatia.sdk.internal.ClientInfo
    public final String getVersionName() {
        String str;
        int i = lastSlot + 19;
        nextSlot = i % 128;
        int i2 = i % 2;
        if ((i2 == 0 ? (char) 31 : '\'') != 31) {
            str = this.versionName;
        } else {
            str = this.versionName;
            ((ClientInfoProvider) null).superHashCode();
        }
        return str;
    }

    @Override // com.fensatia.sdk.internal.ClientInfo
    public final String getVersionCode() {
        int i = lastSlot + 121;
        nextSlot = i % 128;
        int i2 = i % 2;
        String str = this.versionCode;
        int i3 = lastSlot + 45;
        nextSlot = i3 % 128;
        if (i3 % 2 == 0) {
            int i4 = 96 / 0;
        }
        return str;
    }

    @Override // com.fensatia.sdk.internal.ClientInfo
    public final String getAppLabel() {
        int i = nextSlot + 109;
        lastSlot = i % 128;
        int i2 = i % 2;
        String str = this.appLabel;
        int i3 = nextSlot + 125;
        lastSlot = i3 % 128;
        if ((i3 % 2 != 0 ? '\'' : 'U') != 'U') {
            int length = ((Object[]) null).length;
        }
        return str;
    }

    @Override // com.fensatia.sdk.internal.ClientInfo
    public final String getSenderId() {
        String str;
        int i = lastSlot + 37;
        nextSlot = i % 128;
        if ((i % 2 == 0 ? 'V' : '&') != '&') {
            str = this.senderId;
            int i2 = 57 / 0;
        } else {
            str = this.senderId;
        }
        return str;
    }

    @Override // com.fensatia.sdk.internal.ClientInfo
    public final String getPlatform() {
        int i = lastSlot + 33;
        nextSlot = i % 128;
        int i2 = i % 2;
        String str = this.platform;
        int i3 = lastSlot + 63;
        nextSlot = i3 % 128;
        int i4 = i3 % 2;
        return str;
    }

    @Override // com.fensatia.sdk.internal.ClientInfo
    public final String getManufacturer() {
        String str;
        int i = nextSlot + 61;
        lastSlot = i % 128;
        if ((i % 2 == 0 ? 'C' : 'a') != 'C') {
            str = this.manufacturer;
            ((ClientInfoProvider) null).superHashCode();
        } else {
            str = this.manufacturer;
        }
        return str;
    }

    @Override // com.fensatia.sdk.internal.ClientInfo
    public final String getModel() {
        int i = nextSlot + 13;
        lastSlot = i % 128;
        int i2 = i % 2;
        String str = this.model;
        int i3 = nextSlot + 53;
        lastSlot = i3 % 128;
        int i4 = i3 % 2;
        return str;
    }

    @Override // com.fensatia.sdk.internal.ClientInfo
    public final String getLocale() {
        int i = lastSlot + 75;
        nextSlot = i % 128;
        int i2 = i % 2;
        String str = this.locale;
        int i3 = nextSlot + 95;
        lastSlot = i3 % 128;
        if ((i3 % 2 == 0 ? '\\' : '.') != '.') {
            return str;
        }
        int length = ((Object[]) null).length;
        return str;
    }

    @Override // com.fensatia.sdk.internal.ClientInfo
    public final String getOsName() {
        int i = nextSlot + 19;
        lastSlot = i % 128;
        int i2 = i % 2;
        String str = this.osName;
        int i3 = nextSlot + 45;
        lastSlot = i3 % 128;
        if (i3 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return str;
    }

    @Override // com.fensatia.sdk.internal.ClientInfo
    public final String getSdkVersion() {
        int i = lastSlot + 103;
        nextSlot = i % 128;
        int i2 = i % 2;
        String str = this.sdkVersion;
        int i3 = lastSlot + 17;
        nextSlot = i3 % 128;
        if (i3 % 2 != 0) {
            return str;
        }
        ((ClientInfoProvider) null).superHashCode();
        return str;
    }

    @Override // com.fensatia.sdk.internal.ClientInfo
    public final String getClientVersion() {
        String str;
        int i = lastSlot + 35;
        nextSlot = i % 128;
        if ((i % 2 != 0 ? '^' : (char) 22) != 22) {
            str = this.clientVersion;
        } else {
            str = this.clientVersion;
            ((ClientInfoProvider) null).superHashCode();
        }
        int i3 = lastSlot + 15;
        nextSlot = i3 % 128;
        if ((i3 % 2 == 0 ? (char) 29 : 'L') != 29) {
            return str;
        }
        int i4 = 76 / 0;
        return str;
    }

    @Override // com.fensatia.sdk.internal.ClientInfo
    public final String getServerAddress() {
        int i = lastSlot + 113;
        nextSlot = i % 128;
        int i2 = i % 2;
        String str = this.serverAddress;
        int i3 = nextSlot + 53;
        lastSlot = i3 % 128;
        if (i3 % 2 == 0) {
            return str;
        }
        int i4 = 19 / 0;
        return str;
    }

    @Override // com.fensatia.sdk.internal.ClientInfo
    public final String getEndpointPath() {
        String str;
        int i = lastSlot + 55;
        nextSlot = i % 128;
        if ((i % 2 == 0 ? 'W' : (char) 20) != 20) {
            str = this.endpointPath;
            int length = ((Object[]) null).length;
        } else {
            str = this.endpointPath;
        }
        int i3 = lastSlot + 69;
        nextSlot = i3 % 128;
        int i4 = i3 % 2;
        return str;
    }

    @Override // com.fensatia.sdk.internal.ClientInfo
    public final String getClientType() {
        int i = lastSlot + 75;
        nextSlot = i % 128;
        int i2 = i % 2;
        String str = this.clientType;
        int i3 = nextSlot + 17;
        lastSlot = i3 % 128;
        int i4 = i3 % 2;
        return str;
    }

    /**
     * The result is true only when both conditions hold: the config value is at least 26, and
     * KeystoreKeyManager reports secure hardware. With 25 it returns false without calling the
     * hardware check. With 28 it returns whatever isInsideSecureHardware returns.
     */
    @Override // com.fensatia.sdk.internal.ClientInfo
    public final boolean isFeatureSupported() {
        boolean z;
        if (this.config.value >= 26) {
            int i = lastSlot + 19;
            nextSlot = i % 128;
            int i1 = i % 2;
            z = true;
            int i2 = nextSlot + 33;
            lastSlot = i2 % 128;
            int i3 = i2 % 2;
        } else {
            z = false;
        }
        // The hardware query runs only after the threshold test passed, so z can be overwritten
        // here but never set true on its own.
        if ((z ? '\'' : 'F') == '\'') {
            z = KeystoreKeyManager.isInsideSecureHardware();
            int i4 = lastSlot + 53;
            nextSlot = i4 % 128;
            if ((i4 % 2 == 0 ? '\'' : 'P') != 'P') {
                int length = ((Object[]) null).length;
            }
        }
        int i6 = nextSlot + 111;
        lastSlot = i6 % 128;
        int i7 = i6 % 2;
        return z;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
