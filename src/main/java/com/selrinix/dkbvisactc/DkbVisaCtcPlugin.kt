/*
 * Opens the native card screen from a web view. startCCNative checks connectivity. When offline,
 * it sends a local error broadcast and may show an alert. When online, it posts work to the main
 * thread that reads the web view's URL and cookies, builds the host string, gets session headers
 * from DKBCookieManager and starts VisaCtcActivity with them. The companion's getInstance keeps
 * one shared instance. The private header builder derives Cookie, supplier-token and, outside
 * live, Basic Authorization headers.
 */
package com.selrinix.dkbvisactc

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selrinix.dkbsessionmanager.DKBCookieManager
import com.selrinix.map.networkmanager.NetworkManager
import com.selrinix.mapcoreconfiguration.MapCoreConfigurationPlugin

import java.io.Serializable
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.HashMap

class DkbVisaCtcPlugin private constructor(context: Context, application: Application, notificationIntent: Intent) {

	private var cachedInstance: DkbVisaCtcPlugin? = null
	private val LOG_TAG = DkbVisaCtcPlugin::class.java.getSimpleName()
	/**
	 * Both fields are overwritten each time the posted runnable runs; host is also read as a
	 * fallback domain when looking up SERVERID.
	 */
	private var host: String? = ""
	private var cookies: String? = ""

	@Synchronized
	fun instance(): DkbVisaCtcPlugin? {

		if (cachedInstance == null) {
			MapDkbVisaCtcPlugin()
		}
		return cachedInstance
	}

	fun startCCNative(webView: WebView?, context: Context) {
		val manager = NetworkManager(context)
		val isOnline = manager.isInternetAvailable()

		// Offline: the error broadcast goes out first, then the alert is shown when context is an Activity; its OK button only
		// closes the dialog.
		if (!isOnline) {
			val localBroadcastManager = LocalBroadcastManager.getInstance(context)
			Log.d(LOG_TAG, "NetworkError: device is not online")
			val intentShowNetworkError = Intent(DkbVisaCtcManager.BROADCAST_ERROR_HANDLING)
			intentShowNetworkError.putExtra("type", DkbVisaCtcManager.NETWORK_ERROR)
			localBroadcastManager.sendBroadcast(intentShowNetworkError)

			val builder: AlertDialog.Builder
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder = AlertDialog.Builder(context,
					android.R.style.Theme_Material_Light_Dialog_Alert)
			} else {
				builder = AlertDialog.Builder(context)
			}
			val alertDialog = builder.setTitle(context.getString(R.string.error_title))
				.setMessage(context.getString(R.string.network_error))
				.setPositiveButton(android.R.string.ok, object: DialogInterface.OnClickListener {
					override fun onClick(dialog: DialogInterface, which: Int) {
					}
				})
				.setIcon(R.drawable.ic_dialog_alert_holo_light).create()

			// The button colour is set in onShow because the dialog's buttons exist only once it
			// is shown.
			alertDialog.setOnShowListener(object: DialogInterface.OnShowListener {
				override fun onShow(dialogInterface: DialogInterface) {
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
						.setTextColor(context.getResources().getColor(R.color.colorPrimary))
				}
			})
			// A dialog needs a window from a live Activity, so non-Activity or finishing contexts
			// get only the broadcast.
			if (context is Activity && !context.isFinishing) {
				alertDialog.show()
			}

		} else {
			val Run = object: Runnable {
				override fun run() {

					cookies = CookieManager.getInstance().getCookie(webView!!.getUrl())
					val url = URL(webView.getUrl())
					// URL.port is -1 when the URL names no port; an explicit port such as 8443 is
					// appended after a colon.
					if (url.port != -1) {
						host = url.protocol + "://" + url.host + ":" + Integer.toString(url.port)
					} else {
						host = url.protocol + "://" + url.host
					}
					// The session id and server id are passed on as custom headers
					val ctcIntent = Intent(context, VisaCtcActivity::class.java)
					// Needed because the context may not be an Activity, and starting an activity
					// from outside one requires a new task.
					ctcIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

					val sessionIdAndServerIdForCustomHeaders = DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(context, host!!, cookies)
					ctcIntent.putExtra("sessionAndServerID", sessionIdAndServerIdForCustomHeaders as Serializable)
					ctcIntent.putExtra("host", host)
					context.startActivity(ctcIntent)
				}
			}
			// Posting to the main looper keeps the web view reads and the activity start on the UI
			// thread; startCCNative returns before they run.
			val mainHandler = Handler(context.getMainLooper())
			mainHandler.post(Run)
		}

	}

	private fun getSessionIdAndServerIdForCustomHeaders(context: Context, hostUrl: String, cookies: String): HashMap<String, String> {
		var session_id = DKBCookieManager.getCookieFromDomainName(hostUrl, "DKBSESSID")
		if (session_id == null) {
			session_id = DKBCookieManager.getCookieForKey(cookies, "DKBSESSID")
		}

		var server_id = DKBCookieManager.getCookieFromDomainName(hostUrl, "SERVERID")
		if (server_id == null) {
			// Falls back to the host field from the last startCCNative run, not to the cookies
			// string.
			server_id = DKBCookieManager.getCookieFromDomainName(host, "SERVERID")
		}

		// Spaces are stripped; the !! throws when neither the domain lookup nor the cookie string
		// yields DKBSESSID.
		session_id = session_id!!.replace(" ", "")

		if (server_id != null) {
			server_id = server_id.replace(" ", "")
		} else {
			server_id = ""
		}
		val sessionAndIdMap = HashMap<String, String>()
		sessionAndIdMap.put("DKBSUPPLIERTOKEN", "YOUR_SUPPLIER_TOKEN")
		var concat = session_id + "; Path=/; Secure;"
		// With session abc and server xyz this gives "abc; Path=/; Secure;xyz; Path=/; Secure",
		// and a missing server id leaves that slot empty.
		concat = concat + server_id + "; Path=/; Secure"
		sessionAndIdMap.put("Cookie", concat)

		// Adds the basic auth credentials as custom header outside the live environment.
		val stage = "" // env
		if (stage != "live") {
			val mapCoreConfigurationModel = MapCoreConfigurationPlugin.instance(context.getApplicationContext())
				.readDefaultConfig()
			val basicAuthPassword = mapCoreConfigurationModel!!.getWebView().getBasicAuthPassword()

			val userCredentialsDetails = mapCoreConfigurationModel.getWebView().getBasicAuthUsername() + ":" + basicAuthPassword
			// For username u and password p, the UTF-8 bytes of "u:p" encode to "dTpw", giving
			// "Basic dTpw"; NO_WRAP keeps line breaks out of the header.
			sessionAndIdMap.put("Authorization", "Basic " + Base64.encodeToString(userCredentialsDetails.toByteArray(StandardCharsets.UTF_8),
				Base64.NO_WRAP))
		}
		return sessionAndIdMap

	}

	private fun MapDkbVisaCtcPlugin() {
	}

	companion object {
		@Volatile
		private var INSTANCE: DkbVisaCtcPlugin? = null

		/**
		 * The volatile read skips the lock once the instance exists, and the second check inside
		 * the lock stops two threads from both creating one; arguments of later calls are ignored.
		 */
		fun getInstance(context: Context, application: Application,
						notificationIntent: Intent): DkbVisaCtcPlugin {
			val localInstance = INSTANCE
			if (localInstance != null) {
				return localInstance
			}
			return synchronized(this) {
				val localInstance2 = INSTANCE
				if (localInstance2 != null) {
					localInstance2
				} else {
					val instance = instantiate(context, application, notificationIntent)
					INSTANCE = instance
					instance
				}
			}
		}

		private fun instantiate(context: Context, application: Application,
								notificationIntent: Intent): DkbVisaCtcPlugin {
			return DkbVisaCtcPlugin(context, application, notificationIntent)
		}
	}
}
