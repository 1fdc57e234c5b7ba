/*
 * Serves as the WebViewClient for the main activity. It builds a NetworkManager with pinned
 * certificates and routes each intercepted resource request through MainActivity's
 * CertificateCheck. It also reacts to navigation, page start and page finish: it launches external
 * or in-app activities, copies session cookies into the GooglePayManager and injects JavaScript.
 * The context must be a MainActivity, because nearly every method casts it and reads or writes its
 * certificateCheck, certificate flags, googlePayManager and currentSessionCookies fields. The
 * delegate keeps its own pair of certificate flags and compares them with the activity's pair on
 * each pinned request. Timeouts and failed HTTP authentication are reported as NetworkEvent values
 * on the default EventBus.
 */
package de.dallalio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrinix.dkb_fingerprint_webinterface.DkbFingerprintWebInterface;
import com.selrinix.dkbsessionmanager.DKBCookieManager;
import com.selrinix.dkbsplashscreen.DkbSplashScreenPlugin;
import com.selrinix.dkbvisactc.VisaCtcActivity;
import com.selrinix.dkbvisactc.countrycontrols.CountryChangeNotificationOnClickHandler;
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry;
import com.selrinix.map.networkmanager.NetworkManager;
import com.selrinix.mapcorepersistence.MapCorePersistenceManager;
import com.selrinix.mapdkb3dsecure.Map3DSecurePlugin;
import com.selrinix.mapdkbgooglepay.GooglePayManager;
import com.selrinix.mapdkbgooglepay.appVerification.GooglePayConfirmationActivity;
import com.selrinix.mapspinner.Spinner;
import com.selrinix.webview.web.client.MapCoreAbstractDelegateWebViewClient;

import de.dallalio.constants.DkbMapConstants;
import de.dallalio.events.NetworkEvent;
import de.dallalio.portalapp.R;
import de.dallalio.security.CertificateCheck;
import de.dallalio.security.DkbSSLContextProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Each override either handles a case itself or falls through to the base delegate, so any case
 * not matched here keeps the base behavior.
 */
public class DKBMapWebViewDelegate extends MapCoreAbstractDelegateWebViewClient {
    private static final String TAG = DKBMapWebViewDelegate.class.getSimpleName();
    private Context context;
    private NetworkManager networkManager;

    /**
     * Counts HTTP auth challenges since the last reset. Only a value of 0 lets the stored
     * credentials be tried, so a second challenge in a row leads to the UNAUTHORIZED event and a
     * reset to 0.
     */
    private int authFailureCounter = 0;
    /**
     * Keeps the last card-refusal dialog. While it is still showing, a further refusal starts
     * MainActivity rather than creating a second dialog.
     */
    private AlertDialog authDialog;
    /**
     * The Android ID is read once here and appended as the did query parameter whenever this
     * delegate reloads the banking page.
     */
    private String deviceId;

    /**
     * showTimeout matches an error host either exactly against host or by suffix against
     * subDomainHost. The leading dot in subDomainHost means a host that only ends with the same
     * letters, without a dot before them, does not match.
     */
    private final String host;
    private final String subDomainHost;
    /**
     * These record which certificate variant this delegate last pinned for each of the two groups.
     * Both start true, which matches the all-old set built in the constructor.
     * areCertificatesValid compares them with MainActivity's flags of the same names.
     */
    private boolean useOldDkbCert = true;
    private boolean useOldAdobeCert = true;

    /**
     * The CertificateCheck is stored on the activity before it is registered with EventBus, and
     * the activity itself is registered too. Both casts require the context to be a MainActivity.
     */
    DKBMapWebViewDelegate(Context context) {

        this.context = context;
        // The initial set uses the old variant of both groups plus FINANZMODUL_DE_CERTIFICATE.
        // This agrees with both flags starting as true.
        EnumSet<DkbSSLContextProvider> certificatesForPinning = EnumSet.of(DkbSSLContextProvider.DKB_CERTIFICATE_OLD, DkbSSLContextProvider.IHRE_DKB_CERTIFICATE_OLD, DkbSSLContextProvider.FINANZMODUL_DE_CERTIFICATE);
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String serverUrl = "https://www.bank.example";
        host = "bank.example";
        subDomainHost = ".bank.example";
        // The socket factory comes from an SSL context built for exactly this pinning set, and the
        // resulting NetworkManager is handed to the CertificateCheck created next.
        networkManager = new NetworkManager(context, DkbSSLContextProvider.getSslContext(certificatesForPinning).getSocketFactory());
        ((MainActivity)context).certificateCheck = new CertificateCheck(serverUrl, context, networkManager);
        EventBus.getDefault().register(((MainActivity)context).certificateCheck);
        EventBus.getDefault().register(context);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError e) {
        // Forwards the code and URL to the shared handler first, then lets the base class handle
        // the error.
        onReceivedError(e.getErrorCode(), request.getUrl());
        super.onReceivedError(view, request, e);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // On API 23 and later, the super call in the request-based overload can call this overload
        // as well. The version guard keeps one error from being handled twice there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            onReceivedError(errorCode, Uri.parse(failingUrl));
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Posts TIMEOUT only for the three listed WebView error codes, and only when the failing host
     * belongs to the configured domain. For example, code -2 on a subdomain host posts TIMEOUT,
     * while the same code on an unrelated host posts nothing.
     */
    public void onReceivedError(int errorCode, Uri uri) {
        if ((-6 == errorCode || -2 == errorCode || -8 == errorCode) && showTimeout(uri)) {
            EventBus.getDefault().post(NetworkEvent.TIMEOUT);
        }
    }

    /**
     * String-based overload that applies the same pinning, whitelisting and blocking rules as the
     * request-based overload below.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // If parsing fails, requestUrl stays null, and then only the CertificateCheck listing can
        // mark the request as pinned.
        URL requestUrl = null;
        // Any URL containing the about:blank text skips every check and is loaded by the base
        // class.
        if(!url.contains("about:blank")) {
            try {
                requestUrl = new URL(url);
            } catch (MalformedURLException e) {

            }
                // Requests to the domain, or to URLs listed for pinning, get the certificate step.
                // If the flags still agree with the activity's flags, executeCall is given the
                // URL; otherwise the pinning set is rebuilt and switched. In both cases the
                // request is still loaded by the base class afterwards.
                if ((requestUrl != null && requestUrl.getHost().endsWith("bank.example")) || (((MainActivity) context).certificateCheck.isUrlListedForCertificatePinning(url))) {
                    {
                        if (areCertificatesValid()) {
                            ((MainActivity)context).certificateCheck.executeCall(url);
                        } else {
                            changeCertificateToNewOne();
                        }
                    }
                } else if (((MainActivity)context).certificateCheck.checkIsWhitelistedCall(url)) {
                    // Whitelisted URLs load normally without any certificate step.
                    return super.shouldInterceptRequest(view, url);
                } else {
                    // block requests to hosts that are neither pinned nor whitelisted
                    return new WebResourceResponse("text/javascript", "UTF-8", null);
                }

            return super.shouldInterceptRequest(view, url);
        }
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Returns true only when both delegate flags equal the activity's flags. For example, delegate
     * true/true against activity false/true gives false, which makes the caller run
     * changeCertificateToNewOne.
     */
    private boolean areCertificatesValid() {
        boolean areCertificatesValid;
        boolean isOldDkbValid = useOldDkbCert == ((MainActivity)context).useOldDkbCert;
        boolean isOldAdobeValid = useOldAdobeCert == ((MainActivity)context).useOldAdobeCert;
        areCertificatesValid = isOldDkbValid && isOldAdobeValid;
        return areCertificatesValid;
    }

    /**
     * Request-based overload with the same rules. The request URL is turned into a string, and the
     * string-based base method is used for loading.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String requestUrl = request.getUrl().toString();

        if(!requestUrl.contains("about:blank")){
            URL url = null;
            try {
                url = new URL(requestUrl);
            } catch (MalformedURLException e) {

            }
            // If the URL cannot be parsed, url stays null and only
            // isUrlListedForCertificatePinning can select the pinned branch.
            if ((url != null && url.getHost().endsWith("bank.example")) || (((MainActivity)context).certificateCheck.isUrlListedForCertificatePinning(requestUrl))) {
                {
                    if (areCertificatesValid()) {
                        ((MainActivity)context).certificateCheck.executeCall(requestUrl);
                    } else {
                        changeCertificateToNewOne();
                    }
                }
            } else if (((MainActivity)context).certificateCheck.checkIsWhitelistedCall(requestUrl)) {
                // Whitelisted URLs pass through without a certificate step.
                return super.shouldInterceptRequest(view, requestUrl);
            } else {
                // block requests to hosts that are neither pinned nor whitelisted
                return new WebResourceResponse("text/javascript", "UTF-8", null);
            }

        return super.shouldInterceptRequest(view, requestUrl);
        }
        // about:blank URLs bypass pinning entirely.
        return super.shouldInterceptRequest(view, requestUrl);
    }

    /**
     * Rebuilding the set also copies the activity's flags into this delegate. Once
     * switchCertificate runs, the next pinned request finds the two pairs in agreement, unless the
     * activity changes its flags again.
     */
    private void changeCertificateToNewOne() {
        EnumSet<DkbSSLContextProvider> certificatesForPinning = getCertificateEnumForPinninng();
        ((MainActivity) context).switchCertificate(certificatesForPinning);
    }

    /**
     * Reads the flags through MainActivity.getInstance() and maps them to a pinning set.
     * useOldDkbCert chooses DKB_CERTIFICATE_OLD or DKB_CERTIFICATE, and useOldAdobeCert chooses
     * IHRE_DKB_CERTIFICATE_OLD or IHRE_DKB_CERTIFICATE. FINANZMODUL_DE_CERTIFICATE is in every
     * result. In all four cases the delegate's flags end up equal to the activity's.
     */
    private EnumSet<DkbSSLContextProvider> getCertificateEnumForPinninng() {
        // These defaults cover the case where both activity flags are true; none of the branches
        // below matches it.
        EnumSet<DkbSSLContextProvider> certificatesForPinning = EnumSet.of(DkbSSLContextProvider.DKB_CERTIFICATE_OLD, DkbSSLContextProvider.IHRE_DKB_CERTIFICATE_OLD, DkbSSLContextProvider.FINANZMODUL_DE_CERTIFICATE);
        useOldDkbCert = true;
        useOldAdobeCert = true;

        if(!MainActivity.getInstance().useOldDkbCert && !MainActivity.getInstance().useOldAdobeCert){
            certificatesForPinning = EnumSet.of(DkbSSLContextProvider.DKB_CERTIFICATE, DkbSSLContextProvider.IHRE_DKB_CERTIFICATE, DkbSSLContextProvider.FINANZMODUL_DE_CERTIFICATE);
            useOldDkbCert = false;
            useOldAdobeCert = false;
        }
        else if (MainActivity.getInstance().useOldDkbCert && !MainActivity.getInstance().useOldAdobeCert) {
            certificatesForPinning = EnumSet.of(DkbSSLContextProvider.DKB_CERTIFICATE_OLD, DkbSSLContextProvider.IHRE_DKB_CERTIFICATE, DkbSSLContextProvider.FINANZMODUL_DE_CERTIFICATE);
            useOldDkbCert = true;
            useOldAdobeCert = false;
        }
        else if (!MainActivity.getInstance().useOldDkbCert && MainActivity.getInstance().useOldAdobeCert) {
            // Example: activity flags false/true give DKB_CERTIFICATE with
            // IHRE_DKB_CERTIFICATE_OLD.
            certificatesForPinning = EnumSet.of(DkbSSLContextProvider.DKB_CERTIFICATE, DkbSSLContextProvider.IHRE_DKB_CERTIFICATE_OLD, DkbSSLContextProvider.FINANZMODUL_DE_CERTIFICATE);
            useOldAdobeCert = true;
            useOldDkbCert = false;
        }

        return certificatesForPinning;
    }

    /**
     * Same flag copying, but with the ABNAHME variants. DKB_ABNAHME_CERTIFICATE and
     * ABNAHME_FINANZMODUL_DE_CERTIFICATE are in every result. Only useOldAdobeCert changes the
     * set, choosing between IHRE_DKB_CERTIFICATE_OLD and IHRE_DKB_CERTIFICATE.
     */
    private EnumSet<DkbSSLContextProvider> getAbnahmeCertificateEnumForPinninng() {
        EnumSet<DkbSSLContextProvider> certificatesForPinning = EnumSet.of(DkbSSLContextProvider.DKB_ABNAHME_CERTIFICATE, DkbSSLContextProvider.IHRE_DKB_CERTIFICATE_OLD, DkbSSLContextProvider.ABNAHME_FINANZMODUL_DE_CERTIFICATE);
        useOldDkbCert = true;
        useOldAdobeCert = true;

        if(!MainActivity.getInstance().useOldDkbCert && !MainActivity.getInstance().useOldAdobeCert){
            certificatesForPinning = EnumSet.of(DkbSSLContextProvider.DKB_ABNAHME_CERTIFICATE, DkbSSLContextProvider.IHRE_DKB_CERTIFICATE, DkbSSLContextProvider.ABNAHME_FINANZMODUL_DE_CERTIFICATE);
            useOldDkbCert = false;
            useOldAdobeCert = false;
        }
        else if (MainActivity.getInstance().useOldDkbCert && !MainActivity.getInstance().useOldAdobeCert) {
            certificatesForPinning = EnumSet.of(DkbSSLContextProvider.DKB_ABNAHME_CERTIFICATE, DkbSSLContextProvider.IHRE_DKB_CERTIFICATE, DkbSSLContextProvider.ABNAHME_FINANZMODUL_DE_CERTIFICATE);
            useOldDkbCert = true;
            useOldAdobeCert = false;
        }
        else if (!MainActivity.getInstance().useOldDkbCert && MainActivity.getInstance().useOldAdobeCert) {
            certificatesForPinning = EnumSet.of(DkbSSLContextProvider.DKB_ABNAHME_CERTIFICATE, DkbSSLContextProvider.IHRE_DKB_CERTIFICATE_OLD, DkbSSLContextProvider.ABNAHME_FINANZMODUL_DE_CERTIFICATE);
            useOldDkbCert = false;
            useOldAdobeCert = true;
        }

        return certificatesForPinning;
    }

    /**
     * The spinner shows for every navigation. A tan2go URL goes to an external ACTION_VIEW
     * handler, and the WebView does not load it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        Spinner spinner = (Spinner) ((Activity)context).findViewById(R.id.spinner);
        if (spinner != null) {
            spinner.showSpinner();
        }
        // The spinner shown above is hidden again here, because this navigation is handed to
        // another app.
        if (url.contains("/_tan2go/tan2go/")) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
            view.stopLoading();
            if (spinner != null) {
                spinner.hideSpinner();
            }
            return true;
        }
        // tel: and mailto: links are opened by an external app, and the WebView does not load
        // them.
        if (url.startsWith("tel:") || url.startsWith("mailto:")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    /**
     * String-based overload with the same tan2go, tel: and mailto: handling as the request-based
     * one.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Spinner spinner = (Spinner) ((Activity)context).findViewById(R.id.spinner);
        if (spinner != null) {
            spinner.showSpinner();
        }
        if (url.contains("/_tan2go/tan2go/")) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
            view.stopLoading();
            if (spinner != null) {
                spinner.hideSpinner();
            }
            return true;
        }
        if (url.startsWith("tel:") || url.startsWith("mailto:")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * A host equal to host, or any host ending in subDomainHost, counts as the app's own domain
     * for timeout reporting.
     */
    private boolean showTimeout(Uri uri) {
        String errorHost = uri.getHost();
        if (host.equals(errorHost)
                || errorHost.endsWith(subDomainHost)) {
            return true;
        }
        return false;
    }

    /**
     * Handles three URL cases before the normal start. The financial-status init URL copies
     * cookies and then continues. The tan2go and card-control deep links stop the load and return
     * early, so the spinner and the super call are reached only for other URLs.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // currentSessionCookies is always updated. The parsed session id and server id reach
        // GooglePayManager only when the activity has one.
        if(url.contains("https://www.bank.example/DkbTransactionBanking/content/banking/financialstatus/FinancialComposite/FinancialStatus.xhtml?$event=init")){
            // get cookies from link url from cookie manager
            String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
            ((MainActivity)context).currentSessionCookies = cookie;
            HashMap<String,String> returnSessionCookies =  DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(context,
                    url,
                    cookie);
            if (((MainActivity)context).googlePayManager != null) {
                ((MainActivity)context).googlePayManager.setSessionCookie(returnSessionCookies);
            }
        }

        // Pages that have already started on the tan2go path are also handed to an external app,
        // and the load is stopped.
        if(url.contains("/_tan2go/tan2go/")){ //startApp deep-link
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            this.context.startActivity(i);
            view.stopLoading();
            return;
        }

        // Stops this load and, whether or not a GooglePayManager exists, reloads the banking page
        // with the device id afterwards.
        if(url.contains("/info/card-control/start-app-card-control")){ //start-app deep-link
            view.stopLoading();
            if (((MainActivity)context).googlePayManager != null) {

                // The cookie is looked up for the bare host plus path, without a scheme.
                String urlForCookie = host + "/banking";
                String cookie = android.webkit.CookieManager.getInstance().getCookie(urlForCookie);
                HashMap<String,String> returnSessionCookies =  DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(context,
                        url,
                        cookie);
                    GooglePayManager googlePayManager = ((MainActivity)context).googlePayManager;
                    // If a session is available, card control opens directly with the cookie
                    // already stored in GooglePayManager. Otherwise the fresh cookie is stored,
                    // and the card-control path is kept through setDeeplink.
                    if (GooglePayManager.Companion.checkSessionAvailability(googlePayManager, "https://www.bank.example")) {
                        Intent intent = new Intent(context, VisaCtcActivity.class);
                        intent.putExtra("sessionAndServerID", ((MainActivity)context).googlePayManager.getSessionCookie());
                        intent.putExtra("host","https://www.bank.example");
                        context.startActivity(intent);
                    }else{
                        ((MainActivity)context).currentSessionCookies = cookie;
                        ((MainActivity)context).googlePayManager.setSessionCookie(returnSessionCookies);
                        GooglePayManager.Companion.setDeeplink("/info/card-control/start-app-card-control");
                    }
            }
            view.loadUrl("https://www.bank.example/banking?did=" + deviceId);

            return;
        }
        Spinner spinner = (Spinner) ((Activity)context).findViewById(R.id.spinner);

        if (spinner != null) {
            spinner.showSpinner();
        }
        super.onPageStarted(view, url, favicon);
    }

    /**
     * Hides the spinner, then runs URL-based steps in order. The confirmation and refusal branches
     * return early and skip the later steps, the JavaScript injection and the handleDeeplink
     * broadcast.
     */
    @Override
    public void onPageFinished(final WebView view, String url) {
        DkbFingerprintWebInterface fingerPrintPlugin = (DkbFingerprintWebInterface) MapCorePluginRegistry.instance().findSingletonByPluginName("MapFingerprintWebInterface");

        // NATIVE_UI on the fingerprint plugin is set to true after every finished page.
        fingerPrintPlugin.NATIVE_UI = true;

        Spinner spinner = (Spinner) ((Activity)context).findViewById(R.id.spinner);
        if (spinner != null) {
            spinner.hideSpinner();
        }
        // Pages carrying the deep-link prefix resolve a pending card activation, but only when the
        // activity has a GooglePayManager.
        if (url.contains(GooglePayManager.Companion.getBANKING_FINANCIALSTATUS_URL_PREFIX_WITH_DEEPLINK())){
            if (((MainActivity)context).googlePayManager != null) {
                String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
                ((MainActivity)context).currentSessionCookies = cookie;
                HashMap<String,String> returnSessionCookies =  DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(context,
                        url,
                        cookie);

                // When parsing returns null, setSessionCookie is skipped and the previously stored
                // cookie stays.
                if (returnSessionCookies != null) {
                    ((MainActivity)context).googlePayManager.setSessionCookie(returnSessionCookies);
                }
                if (GooglePayManager.Companion.checkSessionAvailability(((MainActivity)context).googlePayManager,
                        "https://www.bank.example")) {
                        GooglePayManager.Companion.setDeeplink("");
                        // If the card belongs to the user, the confirmation activity is started
                        // for a result with the manager's result code. History is cleared first,
                        // so going back does not return to this page.
                        if (GooglePayManager.Companion.checkCardAccordingToUser(context,
                                        ((MainActivity)context).googlePayManager, "https://www.bank.example", GooglePayManager.Companion.getTokenReferenceIdDeeplink())) {
                            Intent intent = new Intent(context, GooglePayConfirmationActivity.class);
                            GooglePayManager gpm = ((MainActivity)context).googlePayManager;
                            intent.putExtra("panLast4", GooglePayManager.Companion.getPanLast4());
                            intent.putExtra("host", "https://www.bank.example");
                            intent.putExtra("sessionAndServerID", returnSessionCookies);
                            view.clearHistory();
                            ((MainActivity)context).startActivityForResult(intent, GooglePayManager.Companion.getGooglePayConfirmationResultCode());
                            return;
                        } else {
                            GooglePayManager.Companion.setDeeplink("");
                            //dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            // From API 21 the dialog uses the Material light alert theme; older
                            // versions use the default theme.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // Lollipop specific call
                                builder = new AlertDialog.Builder((FragmentActivity) context, android.R.style.Theme_Material_Light_Dialog_Alert);
                            } else {
                                // Pre-Lollipop
                                builder = new AlertDialog.Builder((FragmentActivity) context);
                            }
                            // The only button reports RESULT_OK with a declined activation
                            // response in the extras, then finishes the activity.
                            // setCancelable(false) makes this button the only way to dismiss the
                            // dialog.
                            builder.setTitle("Aktivierung Google Pay")
                                    .setMessage("Die Karte konnte Ihrem Nutzer nicht zugeordnet werden. Diese Karte kann nur vom Karteninhaber aktiviert werden.")
                                    .setPositiveButton("schlie\u00dfen", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Send result to Google Pay via .setResult(..
                                            Intent output = new Intent();
                                            output.putExtra("requestCode", GooglePayManager.Companion.getGooglePayConfirmationResultCode());
                                            output.putExtra("BANKING_APP_ACTIVATION_RESPONSE", "declined");
                                            ((FragmentActivity)context).setResult(Activity.RESULT_OK, output);
                                            ((FragmentActivity)context).finish();
                                        }
                                    })
                                    .setCancelable(false);

                            // While a refusal dialog is still showing, MainActivity is started in
                            // a new task rather than showing a second dialog.
                            if (authDialog != null && authDialog.isShowing()) {

                                Intent intent = new Intent(context, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } else {
                                authDialog = builder.create();
                                authDialog.show();
                            }
                            return;
                        }
                } else {
                    // Without a session, the banking page is reloaded with the device id. There is
                    // no return here, so the later steps below still run for this URL.
                    view.loadUrl("https://www.bank.example/banking?did=" + deviceId);
                }


            }
        }
        // Copies cookies the same way as onPageStarted. It then opens card control if the
        // country-change handler asked for it after login, and otherwise starts the splash screen
        // on this WebView.
        if(url.contains("https://www.bank.example/DkbTransactionBanking/content/banking/financialstatus/FinancialComposite/FinancialStatus.xhtml?$event=init")){
            // get cookies from financialstatus page url from cookie manager
            String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
            ((MainActivity)context).currentSessionCookies = cookie;
            HashMap<String,String> returnSessionCookies =  DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(context,
                    url,
                    cookie);
            if (((MainActivity)context).googlePayManager != null) {
                ((MainActivity)context).googlePayManager.setSessionCookie(returnSessionCookies);
            }
            //if deeplink openCardConrolAfterLogin true open card control
            if(CountryChangeNotificationOnClickHandler.Companion.getOpenCardControlAfterLogin()){
                Intent intent = new Intent(context, VisaCtcActivity.class);
                intent.putExtra("sessionAndServerID",returnSessionCookies);
                intent.putExtra("host","https://www.bank.example");
                context.startActivity(intent);
            }else{
                //otherwise start the splash screen
                DkbSplashScreenPlugin splashScreenPlugin = DkbSplashScreenPlugin.Companion.getInstance(context, ((MainActivity)context).getApplication());
                splashScreenPlugin.startSplashScreen(view, context);
            }

        }
        // After the 3D Secure activation submit page, a local registerToken broadcast with use
        // case 3DS is sent.
        if(url.contains("https://www.bank.example/DkbTransactionBanking/content/service/Secure3D/process/Activate3DSecureProcess/submitDyn.xhtml")){
            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
            Intent intentUC = new Intent("registerToken");
            intentUC.putExtra("useCase", "3DS");
            broadcaster.sendBroadcast(intentUC);
        }
        // The logout page sets the 3D Secure plugin status to Inactive.
        if(url.contains("https://www.bank.example/logout.html")){
            Map3DSecurePlugin .Companion.getInstance(this.context, ((Activity)context).getApplication(), new Intent()).setStatus(Map3DSecurePlugin.MAP3DUserStatus.Inactive);
        }
        // On the login pages, replaces the login form's submit handler so it shows the spinner and
        // then submits. Calling form.submit() from script does not fire the submit event again, so
        // the handler does not recurse.
        if(url.contains("https://www.bank.example/DkbTransactionBanking/login.xhtml") || url.contains("https://www.bank.example/banking") || url.contains("https://www.bank.example/confirmLogin.xhtml")) {
            view.evaluateJavascript(" var form = document.getElementById('login');\n" +
                    "    form.onsubmit = function() {\n" +
                    "       MapSpinnerWebInterface.showSpinner();\n" +    //spinner open at login
                    "       form.submit();\n" +
                    "    }", new ValueCallback<String>() {
                // The script's return value is not used.
                @Override
                public void onReceiveValue(String s) {
                }
            });
        }
        // For every input whose id ends in amountToTransfer, the type becomes tel and a pattern
        // allowing an optional sign and one decimal separator is set. For example, "-12,50"
        // matches: "-" for the sign, "12" for the digits, "," for the separator and "50" for the
        // final digits.
        String javaScript = "var inputElements = document.querySelectorAll('input[id$=\"amountToTransfer\"]');\n" +
                "for (var i in inputElements) {\n" +
                "   var element = inputElements[i];\n" +
                "   element.type = \"tel\";\n" +
                "   element.pattern = \"[-+]?[0-9]*[.,]?[0-9]+\";\n" +
                "   element.formnovalidate = \"formnovalidate\";\n" +
                "}";

        // This script runs on every page that reaches this point, whatever its URL.
        view.evaluateJavascript(javaScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });

        // Sent after every finished page except the confirmation and refusal paths, which return early.
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("handleDeeplink"));
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // The stored credentials are tried once; otherwise MainActivity asks for them and reloads.
        MapCorePersistenceManager preferences = MapCorePersistenceManager.instance(context);
        String user = preferences.lookupString(DkbMapConstants.HTTP_BASIC_AUTH_USERNAME);
        String password = preferences.lookupString(DkbMapConstants.HTTP_BASIC_AUTH_PASSWORD);
        // The post-increment compares the old value. On the first challenge (0) with both values
        // stored, the stored credentials are sent and the counter becomes 1. The next challenge
        // sees 1, resets to 0 and posts UNAUTHORIZED. A missing user or password also ends up at
        // the reset and the event.
        if (authFailureCounter++ == 0 && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {
            handler.proceed(user, password);
            return;
        }
        authFailureCounter = 0;
        EventBus.getDefault().post(NetworkEvent.UNAUTHORIZED);
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    /**
     * SSL errors are passed unchanged to the base delegate.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error );
    }
}
