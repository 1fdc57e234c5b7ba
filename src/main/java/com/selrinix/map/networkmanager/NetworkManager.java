package com.selrinix.map.networkmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import javax.net.ssl.SSLSocketFactory;

/**
 * Owns one Volley queue and answers connectivity questions from the currently active network only.
 */
public class NetworkManager {

  public static final String TAG = "VolleyRequest";

  private final RequestQueue requestQueue;
  private final ConnectivityManager connectivityManager;

  public NetworkManager(final Context context) {
    // Uses Volley's default HTTP stack.
    requestQueue = Volley.newRequestQueue(context);
    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  public NetworkManager(final Context context, final SSLSocketFactory sslSocketFactory) {
    // A null URL rewriter leaves URLs unchanged, and HTTPS connections use the given factory, for
    // example one built from ServerCertificate's context. The application context keeps the queue
    // from holding on to an Activity.
    requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(null, sslSocketFactory));
    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  public synchronized RequestQueue getRequestQueue() {
    return requestQueue;
  }

  /**
   * Add a Request in the Request Queue.
   *
   * @param req the {@link Request} to add
   * @param tag the tag used to identify the {@link Request}
   * @param <T> the class of the {@link Request}
   */
  public <T> void addToRequestQueue(final Request<T> req, String tag) {
    // set the default tag if tag is empty
    req.setTag(TextUtils.isEmpty(tag) ? NetworkManager.TAG : tag);
    // The tag lets cancelPendingRequests cancel this request together with others that share the
    // tag.
    getRequestQueue().add(req);
  }

  /**
   * Add a Request in a RequestQueue.
   *
   * @param req the {@link Request} to add
   * @param <T> the class of the {@link Request}
   */
  public <T> void addToRequestQueue(Request<T> req) {
    // The request keeps whatever tag it already carries.
    getRequestQueue().add(req);
  }

  /**
   * Cancel all Request specified with the Tag param
   *
   * @param tag identify the requests
   */
  public void cancelPendingRequests(Object tag) {
    if (requestQueue != null) {
      requestQueue.cancelAll(tag);
    }
  }

  /**
   * Get the current Network Info through Connectivity Manager
   *
   * @return the current {@link NetworkInfo}
   */
  private synchronized NetworkInfo getNetworkInfoFromConnectivityManager() {
    // Null when no network is active, so the public checks test for that first.
    return connectivityManager.getActiveNetworkInfo();
  }

  /**
   * Check if some networks are available
   *
   * @return a boolean indicating the availability of the network
   */
  public synchronized boolean isNetworkInfoAvailable() {
    return getNetworkInfoFromConnectivityManager() != null;
  }

  /**
   * Check if the internet is reachable
   *
   * @return a boolean indicating the Internet availability
   */
  public synchronized boolean isInternetAvailable() {
    final NetworkInfo networkInfo = getNetworkInfoFromConnectivityManager();
    // check if there is a network
    if (networkInfo == null) {
      return false;
    }
    // now check if a connection is available
    return networkInfo.isConnected();
  }

  /**
   * Check if a Wi-Fi network is reachable
   *
   * @return a boolean indicating if a Wi-Fi network is reachable
   */
  public synchronized boolean isWifiConnectionAvailable() {
    final NetworkInfo networkInfo = getNetworkInfoFromConnectivityManager();
    if (networkInfo == null) {
      return false;
    }
    // Only the type of the active network is compared. A network that is still connecting counts,
    // because isConnected is not checked here.
    return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
  }

  /**
   * check if a LAN network is available
   *
   * @return a boolean indicating if a LAN network is reachable
   */
  public synchronized boolean isLANConnectionAvailable() {
    final NetworkInfo networkInfo = getNetworkInfoFromConnectivityManager();
    if (networkInfo == null) {
      return false;
    }
    // Same rule as the Wi-Fi check: active network type only, whether connected or not.
    return networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
  }

  /**
   * check if Mobile Data is available
   *
   * @return a boolean indicating if Mobile Data is available
   */
  public synchronized boolean isMobileDataPossible() {
    final NetworkInfo networkInfo = getNetworkInfoFromConnectivityManager();
    if (networkInfo == null) {
      return false;
    }
    // Same rule as the Wi-Fi check: active network type only, whether connected or not.
    return networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
  }
}
