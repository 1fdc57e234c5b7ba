/*
 * Probes a configured URL whenever an ON_CREATE or ON_RESUME lifecycle event arrives, and reports
 * the outcome by posting a CertificateCheckResult on the default EventBus. URLs whose host matches
 * the whitelisting map are skipped and post nothing. Otherwise a GET request tagged
 * "certificateCheck" is queued on the NetworkManager. A successful response counts as success only
 * when the host ends with a DkbSSLContextProvider alias. An SSLHandshakeException can flip
 * certificate flags held on the MainActivity singleton once. Other errors, and having no network,
 * post a failed result whose succeeded() rethrows the cause.
 */
package de.dallalio.security;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.selrinix.map.networkmanager.NetworkManager;

import de.dallalio.MainActivity;
import de.dallalio.events.LiveCycleEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLHandshakeException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class CertificateCheck {

	private static final String TAG = CertificateCheck.class.getSimpleName();

	private final Context context;

	public final NetworkManager networkManager;

	/**
	 * Supplies the domain list read by checkIsWhitelistedCall; each CertificateCheck builds its
	 * own.
	 */
	private DkbWhitelisting dkbWhitelisting = new DkbWhitelisting();

	private String url;

	public CertificateCheck(String url, Context context, NetworkManager networkManager) {
		this.url = Objects.requireNonNull(url);
		this.context = Objects.requireNonNull(context);
		this.networkManager = Objects.requireNonNull(networkManager);
	}

	/**
	 * Runs only after this object is registered with an EventBus. It probes the URL given to the
	 * constructor and ignores every lifecycle event other than creation and resumption.
	 */
	@Subscribe
	public void execute(LiveCycleEvent lifeCycleEvent) {
		if (lifeCycleEvent == LiveCycleEvent.ON_CREATE || lifeCycleEvent == LiveCycleEvent.ON_RESUME) {
			executeCall(url);
		}
	}

	/**
	 * Each queued request posts exactly one result, and does so asynchronously from a listener. A
	 * whitelisted or unparsable URL returns without queuing anything and without posting.
	 */
	public void executeCall(String urlString) {
		if (checkIsWhitelistedCall(urlString) == false) {

			if (networkManager.isNetworkInfoAvailable()) {

				Response.Listener<String> responseSuccessListener = new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// A reachable server still counts as failed unless its host matches a
						// pinning alias, so an HTTP 200 from an unlisted host posts
						// SUCCEEDED_FALSE.
						if (isUrlListedForCertificatePinning(urlString)) {
							EventBus.getDefault().post(CheckSucceededResult.SUCCEEDED_TRUE);
						} else {
							EventBus.getDefault().post(CheckSucceededResult.SUCCEEDED_FALSE);
						}
					}
				};

				Response.ErrorListener responseFailureListener = error -> {

					// a failed SSL handshake may switch once from the old to the new certificate
					if (error.getCause() instanceof SSLHandshakeException) {
						// The switch happens at most once while certificateSwitchRunning stays
						// true. The first handshake failure on a matching host turns the matching
						// useOld flag off and reports success. Once the switch is running, later
						// handshake failures cancel queued checks and also report success.
						if (!MainActivity.getInstance().certificateSwitchRunning) {
							// if DKB-url, set certificateSwitchRunning true
							if (isDkbUrl(urlString) && MainActivity.getInstance().useOldDkbCert) {
								MainActivity.getInstance().certificateSwitchRunning = true;
								MainActivity.getInstance().useOldDkbCert = false;
								EventBus.getDefault().post(CheckSucceededResult.SUCCEEDED_TRUE);

								// do the same as above, but for Adobe
							} else if (isAdobeUrl(urlString) && MainActivity.getInstance().useOldAdobeCert) {
								MainActivity.getInstance().certificateSwitchRunning = true;
								MainActivity.getInstance().useOldAdobeCert = false;
								EventBus.getDefault().post(CheckSucceededResult.SUCCEEDED_TRUE);
							} else {
								EventBus.getDefault().post(CheckSucceededResult.SUCCEEDED_FALSE);
							}
						} else {
							// Cancels every still-queued request that shares the tag, so those
							// checks deliver no further responses.
							networkManager.cancelPendingRequests("certificateCheck");
							EventBus.getDefault().post(CheckSucceededResult.SUCCEEDED_TRUE);
						}
					} else {
						// Covers every other error, including one with no cause such as a plain
						// timeout; succeeded() on this result rethrows the original Volley error.
						EventBus.getDefault().post(new CheckFailedResult(error));
					}
				};

				CertificateCheckRequest request = new CertificateCheckRequest(Request.Method.GET, urlString, responseSuccessListener, responseFailureListener);

				// The shared tag is what lets the handshake branch cancel these requests as a
				// group.
				networkManager.addToRequestQueue(request, "certificateCheck");
			} else {
				EventBus.getDefault().post(new CheckFailedResult(new NoConnectionError()));
			}
		}
	}

	/**
	 * A host matches a domain when it equals the domain or ends with a dot plus the domain. With
	 * domain a.example, host x.a.example matches but xa.example does not. An unparsable URL
	 * returns true, so executeCall treats it as whitelisted and skips it.
	 */
	public boolean checkIsWhitelistedCall (String urlString){
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {}
		if (url == null) {
			return true;
		}
		String host = url.getHost();
		boolean whitelisted = false;
		for (Map.Entry<String, String> entry : dkbWhitelisting.whitelistingMap.entrySet()) {
			String domain = entry.getValue();
			if(host.equals(domain) || host.endsWith("." + domain)){
				whitelisted = true;
			}
		}
		return whitelisted;
	}

	/**
	 * Matches the host exactly against two names, one with and one without the www prefix; any
	 * other subdomain returns false.
	 */
	public boolean isDkbUrl(String urlString) {
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
		}

		String host = url.getHost();

		if(host.equals("bank.example") || host.equals("www.bank.example")){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses a substring test, so any host that contains the literal anywhere returns true,
	 * including a longer host such as x.ihre.bank.example.org.
	 */
	public boolean isAdobeUrl(String urlString) {
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
		}

		String host = url.getHost();

		if(host.contains("ihre.bank.example")){
			return true;
		} else {
			return false;
		}
	}

	public boolean isUrlListedForCertificatePinning(String accessUrl)
	{
		URL url = null;
		try {
			url = new URL(accessUrl);
		} catch (MalformedURLException e) {
		}
		if (url == null) {
			return true;
		}

		String host = url.getHost();

		if(host.startsWith("www")){
			host = host.substring(4);
		}

		boolean checkHost = false;
		for (DkbSSLContextProvider client : DkbSSLContextProvider.values()) {
			if(host.endsWith(client.alias)){
				checkHost = true;
			}
		}

		return checkHost;
	}

	/**
	 * Carries the failure inside the result. Subscribers learn the cause only by catching what
	 * succeeded() throws, and toString reads the cause's message.
	 */
	private static class CheckFailedResult implements CertificateCheckResult {

		private final Exception cause;

		CheckFailedResult(Exception e) {
			this.cause = e;
		}

		@Override
		public boolean succeeded() throws Exception {
			throw cause;
		}

		@Override
		public String toString() {
			return "Certificate check failed with exception. Exception message: " + cause.getMessage();
		}

	}

	public interface CertificateCheckResult {

		/**
		 * Did the certificate check succeed?
		 *
		 * @return {@code true} if succeeded
		 * @throws Exception a certificate check could not be performed for some reason
		 */
		boolean succeeded() throws Exception;

	}

	/**
	 * Two shared constants cover both outcomes; for these, succeeded() returns the stored flag and
	 * never throws.
	 */
	private enum CheckSucceededResult implements CertificateCheckResult {

		SUCCEEDED_TRUE(true),

		SUCCEEDED_FALSE(false);

		private final boolean succeeded;

		CheckSucceededResult(boolean succeeded) {
			this.succeeded = succeeded;
		}

		@Override
		public boolean succeeded() throws Exception {
			return succeeded;
		}

		@Override
		public String toString() {
			return "Certificate check " + (succeeded ? "succeeded" : "failed");
		}

	}

	/**
	 * Replaces the request headers with an empty map, so the probe sends no custom headers.
	 */
	private final class CertificateCheckRequest extends StringRequest {

		CertificateCheckRequest(int method, String url, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
			super(method, url, successListener, errorListener);
		}

		@Override
		public Map<String, String> getHeaders()
		{
			return new HashMap<String, String>();
		}

	}

}
