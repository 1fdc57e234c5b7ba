/*
 * Stores the push token in MapCorePersistenceManager under one key and later sends it, with device
 * and app data, to the bank's push device API. saveToken must run before registerToken, which
 * otherwise logs a warning and sends nothing. registerToken builds headers from the given cookies
 * for the configured host and makes the call on a new thread, so callers get no result and
 * failures only reach the log. The companion keeps one instance per process, bound to the
 * application context.
 */
package de.dallalio.pushdevicemananger

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.Log
import com.selrinix.dkb_utils.BuildConfigUtils
import com.selrinix.dkb_utils.InstallationID
import com.selrinix.dkbsessionmanager.DKBCookieManager
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.api.PushDeviceApi
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.PushDeviceInformation
import com.selrinix.mapcorepersistence.MapCorePersistenceManager

/**
 * Keeps the device's push token and registers it with the bank for a use case (3DS, CTC, SCA):
 * POST {host}/dkb-api/msggw/devices/{instId} with the session headers of the current cookies.
 */
class MapPushDeviceManager private constructor(private val context: Context) {

    fun saveToken(token: String) {
        MapCorePersistenceManager.instance(context).store(PUSH_TOKEN, token)
    }

    fun registerToken(cookies: String?, useCase: String) {
        val token = MapCorePersistenceManager.instance(context).lookupString(PUSH_TOKEN)
        // Null and empty tokens are both treated as absent.
        if (token.isNullOrEmpty()) {
            Log.w(TAG, "no push token to register")
            return
        }
        // HOST is read by name from the app's build constants at run time; the cast throws if the
        // value is null or not a String.
        val host = BuildConfigUtils.getBuildConfigValue(context, "HOST") as String
        val header = DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(context, host, cookies)
        // The installation id is sent twice: as the path parameter and as deviceId in the body.
        val instId = InstallationID(context).getInstallationID()
        val device = PushDeviceInformation(deviceId = instId, deviceName = Build.MODEL, pushChannel = "FCM", pushToken = token,
                applicationId = context.packageName, appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName,
                useCase = useCase)
        // The request runs off the calling thread, which may be the main thread where network
        // calls are refused; exceptions are caught here and only logged.
        Thread {
            try {
                PushDeviceApi(context, "$host/dkb-api", header).registerDevice(instId, device, HashMap())
            } catch (e: Exception) {
                Log.e(TAG, "push device registration failed", e)
            }
        }.start()
    }

    companion object {
        private const val TAG = "MapPushDeviceManager"
        private const val PUSH_TOKEN = "pushToken"

        @SuppressLint("StaticFieldLeak")
        private var instance: MapPushDeviceManager? = null

        /**
         * Synchronized so concurrent first calls build one instance; keeping the application
         * context rather than an activity is why the static field warning is suppressed.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapPushDeviceManager =
                instance ?: MapPushDeviceManager(context.applicationContext).also { instance = it }
    }
}
