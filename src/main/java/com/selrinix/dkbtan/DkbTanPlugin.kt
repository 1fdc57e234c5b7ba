/*
 * Reads the cookies and origin of the page shown in a WebView, derives session and server IDs for
 * custom headers through DKBCookieManager, and starts TanActivity with them as extras.
 * startTanAuth posts its work to the main looper and stores host, cookies and the header map in
 * companion fields. startTanActivity reads those fields, so it must run only after they are set.
 * The companion's getInstance creates a single plugin. A private builder turns DKBSESSID and
 * SERVERID into a Cookie header plus a supplier token and, for every flavor except "live",
 * basic-auth credentials from the default core configuration.
 */
package com.selrinix.dkbtan

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebView
import com.selrinix.dkbsessionmanager.DKBCookieManager
import com.selrinix.mapcoreconfiguration.MapCoreConfigurationPlugin
import java.net.URL
import java.nio.charset.StandardCharsets

class DkbTanPlugin private constructor(context: Context, application: Application, notificationIntent: Intent) {

    /**
     * Singleton accessor method
     */
    @Synchronized
    fun instance(): DkbTanPlugin? {
        if (tanPlugin == null) {
            MapDkbTanPlugin()
        }

        return tanPlugin
    }

    fun startTanAuth(webView: WebView?, context: Context) {
        // The runnable is posted to the main looper because WebView methods are meant to be called
        // on the UI thread, so the fields below are set only after startTanAuth has returned.
        Handler(context.getMainLooper())
            .post(Runnable {
                val cookieManager = CookieManager.getInstance()
                // webView must be non-null; otherwise the posted runnable throws on the main
                // thread.
                cookies = cookieManager.getCookie(webView!!.getUrl())
                val url = URL(webView.getUrl())
                host = if (url.port != -1) {
                    url.protocol + "://" + url.host + ":" + url.port
                } else {
                    url.protocol + "://" + url.host
                }
                // host is assigned just above, so the non-null assertion cannot fail here; the
                // resulting map is stored for startTanActivity to read.
                sessionAndServerID = DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(context, host!!, cookies)

                startTanActivity(context)
            })
    }

    private var tanPlugin: DkbTanPlugin? = null

    private fun MapDkbTanPlugin() {
    }

    private fun startTanActivity(context: Context) {
        val mIntent = Intent(context, TanActivity::class.java)
        // Needed because context may be an Application or service context, and starting an
        // activity from a non-Activity context requires a new task.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mIntent.putExtra("host", host)
        // HashMap is Serializable, so the map is passed as a serializable extra.
        mIntent.putExtra("sessionAndServerID", sessionAndServerID)
        context.startActivity(mIntent)
    }

    /**
     * @param hostUrl
     * scheme, host and optional port of the current page
     */
    private fun getSessionIdAndServerIdForCustomHeaders(context: Context, hostUrl: String, cookies: String): HashMap<String, String> {
        // Looks up the session cookie stored for the domain first, then falls back to parsing the
        // raw cookie string captured from the WebView.
        var sessionId = DKBCookieManager.getCookieFromDomainName(hostUrl, "DKBSESSID")

        if (sessionId == null) {
            sessionId = DKBCookieManager.getCookieForKey(cookies, "DKBSESSID")
        }

        var serverId = DKBCookieManager.getCookieFromDomainName(hostUrl, "SERVERID")

        // Fall back to the stored host if no SERVERID was found for the given URL
        if (serverId == null) {
            serverId = DKBCookieManager.getCookieFromDomainName(host, "SERVERID")
        }

        // A DKBSESSID must be found by one of the two lookups, or this assertion throws; spaces
        // are stripped so the value fits in the header.
        sessionId = sessionId!!.replace(" ", "")
        // SERVERID is optional, and a missing one becomes an empty string.
        serverId = if (serverId != null) serverId.replace(" ", "") else ""

        val customPostTanKey = "DKBSUPPLIERTOKEN"
        val tanSupplierToken = "YOUR_SUPPLIER_TOKEN"

        val requestHeaders = hashMapOf<String, String>()
        requestHeaders[customPostTanKey] = tanSupplierToken
        // For sessionId "DKBSESSID=a" and serverId "SERVERID=s", this yields "DKBSESSID=a; Path=/;
        // Secure;SERVERID=s; Path=/; Secure".
        requestHeaders["Cookie"] = sessionId + "; Path=/; Secure;" + serverId + "; Path=/; Secure"

        if (FLAVOR != "live") {
            val config = MapCoreConfigurationPlugin.instance(context.applicationContext)
                .readDefaultConfig()!!

            val auth = config.webView.basicAuthPassword
            val authString = config.webView.basicAuthUsername + ":" + auth
            // NO_WRAP keeps the value on one header line, so "u:p" encodes to "dTpw".
            val base64AuthString = Base64.encodeToString(authString.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
            requestHeaders["Authorization"] = "Basic $base64AuthString"
        }

        return requestHeaders
    }

    companion object {

        private val LOG_TAG = DkbTanPlugin::class.java.simpleName

        // Build flavor; basic auth is added for every flavor except "live"
        private const val FLAVOR = ""

        /**
         * These fields live in the companion, so they are shared by every caller. startTanAuth
         * writes them, while startTanActivity and the header builder read them.
         */
        private var host: String? = ""
        private var cookies: String? = ""

        /**
         * Reading this before startTanAuth's runnable has run throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var sessionAndServerID: HashMap<String, String>

        @Volatile
        private var singleton: DkbTanPlugin? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the re-check inside synchronized ensures only one is built. After the first call, the
         * arguments of later calls are ignored.
         */
        fun getInstance(context: Context, application: Application, notificationIntent: Intent): DkbTanPlugin? {
            val tmp = singleton
            return tmp ?: synchronized(this) {
                singleton ?: run {
                    val instance = instantiate(context, application, notificationIntent)
                    singleton = instance
                    instance
                }
            }
        }

        private fun instantiate(context: Context, application: Application, notificationIntent: Intent): DkbTanPlugin {
            return DkbTanPlugin(context, application, notificationIntent)
        }
    }
}
