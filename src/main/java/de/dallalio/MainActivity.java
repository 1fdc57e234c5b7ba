/*
 * Hosts the banking portal in one WebView, held by MapCoreWebViewPlugin and looked up in
 * MapCorePluginRegistry's global space, and wires native features around it. onCreate registers
 * nineteen LocalBroadcastManager receivers keyed by action strings, and onDestroy unregisters the
 * same nineteen. The web layer and plugins use these receivers to toggle the spinner, post
 * notifications, run 3-D Secure and SCA flows, manage wallet tokens and close the app. Methods
 * marked @Subscribe react to network, certificate and app-shortcut events. The lifecycle callbacks
 * toggle FLAG_SECURE, WebView timers and a foreground flag, store the pause time and decide
 * whether to reload. The static mInstance and the cookie string currentSessionCookies are the
 * state that receivers and helpers share.
 */
package de.dallalio;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrinix.dkb_fingerprint_webinterface.DkbFingerprintWebInterface;
import com.selrinix.dkb_utils.InstallationID;
import com.selrinix.dkb_utils.notifications.LocalNotificationHelper;
import com.selrinix.dkb_utils.notifications.NotificationUtils;
import com.selrinix.dkbsca.services.PendingAuthService;
import com.selrinix.dkbsca.verification.ScaVerificationActivity;
import com.selrinix.dkbsessionmanager.DKBCookieManager;
import com.selrinix.dkbvisactc.VisaCtcActivity;
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry;
import com.selrinix.map.core.plugins.utils.MapCoreActivityStateTracker;
import com.selrinix.map.networkmanager.NetworkManager;
import com.selrinix.map_appshortcuts.MapAppShortcutsManager;
import com.selrinix.mapcoreconfiguration.MapCoreConfigurationPlugin;
import com.selrinix.mapcoreconfiguration.model.MapConfigurationModel;
import com.selrinix.mapcorepersistence.MapCorePersistenceManager;
import com.selrinix.mapdkb3dsecure.Map3DSecurePlugin;
import com.selrinix.mapdkb3dsecure.SecureCardActivity;
import com.selrinix.mapdkb3dsecure.SecureCardTransaction;
import com.selrinix.mapdkbgooglepay.GooglePayManager;
import com.selrinix.mapdownload.MapDownloadListener;
import com.selrinix.mapdownload.listener.BasicAuthListener;
import com.selrinix.mapdownload.model.BasicAuthModel;
import com.selrinix.mapfingerprint.MapFingerprintPlugin;
import com.selrinix.mapfingerprint.callback.MapFingerprintCallbackModel;
import com.selrinix.mapfingerprint.events.MapFingerprintAuthCallbackErrorEvent;
import com.selrinix.mapfingerprint.utils.MapFingerprintAuthCallbackUtils;
import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model.TokenCard;
import com.selrinix.mapphotoremittanceginiandroid.gini.GiniPresenter;
import com.selrinix.mapphotoremittancewebinterfaceandroid.MapPhotoRemittanceWebInterface;
import com.selrinix.maprating.MapRatingPlugin;
import com.selrinix.mapspinner.Spinner;
import com.selrinix.webview.MapCoreWebViewPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import de.dallalio.appshortcuts.DkbAppShortcutHelper;
import de.dallalio.appshortcuts.DkbAppShortcutIntentReceiverActivity;
import de.dallalio.error.ErrorActivity;
import de.dallalio.events.AppShortcutLinkEvent;
import de.dallalio.events.LiveCycleEvent;
import de.dallalio.events.NetworkEvent;
import de.dallalio.portalapp.R;
import de.dallalio.pushdevicemananger.MapPushDeviceManager;
import de.dallalio.security.CertificateCheck;
import de.dallalio.security.DkbSSLContextProvider;
import de.dallalio.services.GetCardWalletStateService;
import de.dallalio.utils.GoogleApiHelper;
import de.dallalio.utils.SetFingerprintCallbackReceiver;

import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.Executor;

import kotlin.UninitializedPropertyAccessException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.gini.android.vision.GiniVisionError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GoogleApiClient callbacks implemented here are separate from the ConnectionListener that
 * onCreate installs on GoogleApiHelper. That listener creates googlePayManager, and onConnected
 * here writes to it.
 */
public class MainActivity extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks   {

    /**
     * Action under which onCreate registers setFingerprintCallbackReceiver. It is public so that
     * senders can use the same string.
     */
    public static String BROADCAST_SET_FINGERPRINT_CALLBACK         = "com.selrinix.map_fingerprint_nativeui.BROADCAST.setFingerprintCallback";

    private final static String LOG_TAG                             = MainActivity.class.getSimpleName();

    /**
     * Extra key that showBiometricPrompt reads to get a MapFingerprintPlugin.DIALOG value, which
     * selects between encrypting and decrypting with the fingerprint key.
     */
    public static final String DIALOG_TYPE                          = "$DialogType";
    /**
     * Time in milliseconds of the last "press back again" toast. It is static, so it is shared by
     * all instances, and onBackPressed lets the system handle back only when the next press comes
     * within 2000 ms of it.
     */
    private static  long back_pressed;
    public static final String ABOUT_BLANK_URL                      = "about:blank";
    private static final String TAG                                 = "MainActivity";
    /**
     * Loaded before ErrorActivity is shown so that the WebView leaves the current page. Because it
     * equals ABOUT_BLANK_URL, reloadUrl recognises this page and steps back from it instead of
     * reloading the blank page.
     */
    private static final String CERTIFICATE_FAILURE_URL             = "about:blank";
    /**
     * These URLs are compared with WebView.getUrl() using exact equals, so a changed query string
     * or path no longer matches. onResume uses the start and login URLs for its reload rule, and
     * onBackPressed treats the start, financial-status, login and logout URLs as root pages.
     */
    public static final String BANKING_START_URL                    = "https://www.bank.example/banking";
    public static final String BANKING_LOGIN_URL                    = "https://www.bank.example/DkbTransactionBanking/login.xhtml";
    public static final String BANKING_FINANCIALSTATUS_URL          = "https://www.bank.example/DkbTransactionBanking/content/banking/financialstatus/FinancialComposite/FinancialStatus.xhtml?$event=init";
    public static final String BANKING_LOGOUT_URL                   = "https://www.bank.example/logout.html";
    public static final String BANKING_CONFIRM_LOGIN_URL            = "https://www.bank.example/confirmLogin.xhtml";
    public static final String BANKING_3DS_REGISTRATION_URL         = "https://www.bank.example/DkbTransactionBanking/content/service/Secure3D/process/Activate3DSecureProcess/submitDyn.xhtml";
    /**
     * Request code matched in onActivityResult. It differs from the upload codes 2 and 3 and from
     * 0, which startSecureCardActivity uses for SecureCardActivity.
     */
    private static final int REQUEST_GINI_VISION                    = 1;
    public static final String FILE_UPLOAD_REMITTANCE_START_URL     = "https://www.bank.example/DkbTransactionBanking/content/banking/payments/JoinedPaymentComp/FileUploadRemittance.xhtml?$event=init";
    public static final String FILE_UPLOAD_REMITTANCE_INTENT_NAME   = "FILE_UPLOAD_REMITTANCE";

    /**
     * Set in onCreate only after setupMainActivity returns, so getInstance returns null until
     * then. Each newly created instance overwrites it.
     */
    private static MainActivity mInstance;

    /**
     * Assigned this in onCreate. Receivers use it for findViewById, as the context for services
     * and plugins, and to reach fields such as updateCardWalletStateIntent.
     */
    MainActivity act;
    /**
     * The same object as act, typed as Context. It is null until onCreate runs, and
     * onAttachedToWindow, setupMainActivity and startActivity all cast it to Activity.
     */
    private Context context                                         = null;
    private AlertDialog authDialog;


    LocalBroadcastManager localBroadcastManager;
    private MapCorePersistenceManager mapCorePersistenceManager;
    private Intent updateCardWalletStateIntent;

    public CertificateCheck certificateCheck;
    private NetworkManager networkManager;
    private GoogleApiHelper googleApiHelper;
    public GooglePayManager googlePayManager;

    /**
     * Written only by the writeCurrentSessionCookies receiver and null before the first broadcast.
     * DKBCookieManager turns it into session headers for PendingAuthService, VisaCtcActivity and
     * ScaVerificationActivity. It is also passed to push-token registration and to
     * SecureCardActivity.
     */
    public String currentSessionCookies;
    GiniPresenter giniPresenter;

    /**
     * File-chooser request codes. Code 2 completes mFilePathCallback with a Uri array, and code 3
     * completes mUploadMessage with a single Uri. Both callbacks are public so that code outside
     * this class can store them before it launches a picker.
     */
    final int UPLOAD_FILE_REQUEST_CODE                              = 2;
    final int UPLOAD_FILE_KITKAT_REQUEST_CODE                       = 3;
    public ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> mFilePathCallback;
    public boolean useOldDkbCert                                    = true;
    public boolean useOldAdobeCert                                  = true;
    /**
     * Cleared at the end of switchCertificate.
     */
    public boolean certificateSwitchRunning                         = false;
    /**
     * Set to true by loadStartUrl. checkPendingAuthentications and pendingAuthRequestReceiver call
     * loadStartUrl only while this is false, so their calls cause one start-URL load per instance.
     */
    public boolean isWebviewPrepared                                = false;
    /**
     * Set once loadStartUrl has started the Map3DSecurePlugin connect. Later calls skip connect
     * and load the configured start URL directly.
     */
    private boolean map3dSecureWebInterfacePlugged                  = false;
    /**
     * Replaced on every showBiometricPrompt call.
     */
    BiometricPrompt biometricPrompt                                 = null;

    /**
     * onCreate sets the receiver's act field before registering it.
     */
    private SetFingerprintCallbackReceiver setFingerprintCallbackReceiver  = new SetFingerprintCallbackReceiver();


    // prepare BiometricPrompt
    private Handler handler = new Handler();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread. As a result, the BiometricPrompt callbacks that run on this
     * executor arrive on the main thread.
     */
    private Executor executor = (runnable -> handler.post(runnable));

    String activityName = MainActivity.class.toString();
    /**
     * onCreate marks this tracker entry true and onDestroy marks it false.
     */
    MapCoreActivityStateTracker mActivityState = MapCoreActivityStateTracker.Companion.getInstance(activityName, false);


    /**
     * Returns the instance stored in onCreate, or null before any instance has been stored.
     */
    public static synchronized MainActivity getInstance() {
        return mInstance;
    }

    public GoogleApiHelper getGoogleApiHelperInstance() {
        return googleApiHelper;
    }

    /**
     * Dereferences getInstance(), so it throws NullPointerException until onCreate has set
     * mInstance.
     */
    public static GoogleApiHelper getGoogleApiHelper() {
        return getInstance().getGoogleApiHelperInstance();
    }

    /**
     * Acts only on UNAUTHORIZED and does nothing while the dialog is already showing. It first
     * stores the configured default credentials and posts RELOAD so the page retries with them. If
     * either configured value is empty, it also opens a non-cancelable dialog, whose login button
     * stores what the user typed and posts RELOAD, which reloadUrl handles.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showBasicAuthDialog(NetworkEvent event) {
        if (event != NetworkEvent.UNAUTHORIZED) return;
        if (authDialog != null && authDialog.isShowing()) return;
        MapConfigurationModel model = MapCoreConfigurationPlugin.instance(this).readDefaultConfig();

        MapCorePersistenceManager.instance(getApplicationContext()).store("basicAuthUser",model.getWebView().getBasicAuthUsername());
        MapCorePersistenceManager.instance(getApplicationContext()).store("basicAuthPassword",model.getWebView().getBasicAuthPassword());
        EventBus.getDefault().post(NetworkEvent.RELOAD);

        if (TextUtils.isEmpty(model.getWebView().getBasicAuthUsername()) || TextUtils.isEmpty(model.getWebView().getBasicAuthPassword())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(getLayoutInflater().inflate(R.layout.basic_auth_dialog, null))
                    .setTitle(R.string.basic_auth_dialog_title)
                    .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The fields are found on the dialog because the basic_auth_dialog
                            // layout was set as the dialog's view. Its ids are user and password.
                            AlertDialog dialog = (AlertDialog) dialogInterface;
                            EditText userField = (EditText) dialog.findViewById(R.id.user);
                            EditText passwordField = (EditText) dialog.findViewById(R.id.password);
                            MapCorePersistenceManager.instance(getApplicationContext()).store("basicAuthUser",userField.getText().toString());
                            MapCorePersistenceManager.instance(getApplicationContext()).store("basicAuthPassword",passwordField.getText().toString());
                            EventBus.getDefault().post(NetworkEvent.RELOAD);
                        }
                    }).setCancelable(false);
            authDialog = builder.create();
            authDialog.show();
        }
    }

    /**
     * Mirrors onPause by clearing FLAG_SECURE, setting the foreground flag and resuming the
     * WebView timers. It also schedules the pending-authentication check and the delivery of any
     * parked 3-D Secure transaction, and may reload a stale start or login page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The check runs 1000 ms after resume. It starts PendingAuthService or loads the start
        // URL, and either path ends in loadStartUrl.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkPendingAuthentications();
            }
        }, 1000);

        long onPauseTime;
        long currentTime = System.currentTimeMillis();
        if (mapCorePersistenceManager == null) {
            mapCorePersistenceManager = MapCorePersistenceManager.instance(getApplicationContext());
        }
        // onPause stores the pause time. The default of 0 means a first resume yields a pauseTime
        // equal to the current epoch milliseconds, which is far above the 120000 threshold.
        onPauseTime = mapCorePersistenceManager.lookupLong("onPauseTime",0L);
        long pauseTime = currentTime - onPauseTime;

        // FLAG_SECURE is set in onPause and cleared here, so the window is marked secure only
        // while the activity is paused.
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_SECURE);
        // Needs to happen before the 500 ms task below, because startSecureCardActivityReveiver
        // acts only when isInForeground() is true.
        setForeground();
        EventBus.getDefault().post(LiveCycleEvent.ON_RESUME);
        MapCoreWebViewPlugin webViewPlugin = (MapCoreWebViewPlugin) MapCorePluginRegistry.instance().lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME);
        // A page left on the logout URL is replaced by the configured start URL when the app
        // returns.
        if(BANKING_LOGOUT_URL.equals(webViewPlugin.getWebView().getUrl())) {
            MapConfigurationModel model = MapCoreConfigurationPlugin.instance(this).readDefaultConfig();
            webViewPlugin.getWebView().loadUrl(model.getWebView().getStartUrl());
        }
        // Pairs with pauseTimers in onPause. These calls affect the timers of all WebViews in the
        // process, not just this one.
        webViewPlugin.getWebView().resumeTimers();

        // After 500 ms, a transaction JSON parked under "transObj" is removed from persistence and
        // rebroadcast as startSecureCardActivity. Removing it first means a later resume does not
        // deliver it again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String transactionObject = MapCorePersistenceManager.instance(getApplicationContext()).lookupString("transObj");
                if (transactionObject != null) {
                    MapCorePersistenceManager.instance(getApplicationContext()).remove("transObj");
                    Intent intent = new Intent("startSecureCardActivity")
                            .putExtra("transObj", transactionObject);
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        }, 500);
        // Example: a pause at 1000000 ms and a resume at 1150000 ms give a pauseTime of 150000.
        // That is above 120000, so the page reloads if it is exactly the start or login URL.
        if(pauseTime > 120000 && webViewPlugin.getWebView().getUrl() != null && (webViewPlugin.getWebView().getUrl().equals(BANKING_START_URL) || webViewPlugin.getWebView().getUrl().equals(BANKING_LOGIN_URL))) {
            webViewPlugin.getWebView().reload();
        }
        // Stops GetCardWalletStateService if updateCardWalletStateReceiver has started it.
        stopRunningServices();
    }


    /**
     * Shows the spinner as soon as the window attaches. The hideSpinner receiver or the
     * startActivity override hides it later.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Spinner progressbar = (Spinner)((Activity) context).findViewById(R.id.spinner);
        if (progressbar != null) {
            progressbar.showSpinner();
        }
    }

    /**
     * updateCardWalletStateIntent stays null until updateCardWalletStateReceiver runs. A
     * UninitializedPropertyAccessException thrown while stopping the service is caught and
     * ignored.
     */
    private void stopRunningServices () {
        // stop GetCardWalletStateService if it was started
        try {
            if (updateCardWalletStateIntent != null) {
                stopService(updateCardWalletStateIntent);
            }
        } catch (UninitializedPropertyAccessException exception) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action =  getIntent().getAction();
        if (mapCorePersistenceManager == null) {
            mapCorePersistenceManager = MapCorePersistenceManager.instance(getApplicationContext());
        }
        // If the registry still holds a WebView from an earlier instance, that WebView is
        // destroyed. The activity result is then set to RESULT_OK carrying a "failure"
        // BANKING_APP_ACTIVATION_RESPONSE under the GooglePayManager confirmation request code.
        MapCoreWebViewPlugin mapCoreWebViewPlugin = (MapCoreWebViewPlugin) MapCorePluginRegistry.instance().lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME);
        if (mapCoreWebViewPlugin != null && mapCoreWebViewPlugin.getWebView() != null) {
            mapCoreWebViewPlugin.getWebView().destroy();
            Intent result = new Intent();
            result.putExtra("requestCode", GooglePayManager.Companion.getGooglePayConfirmationResultCode());
            result.putExtra("BANKING_APP_ACTIVATION_RESPONSE", "failure");
            setResult(RESULT_OK,result);
        }
        // Every new activity instance starts with the GooglePayManager session flagged as invalid.
        GooglePayManager.Companion.setSessionIsValid(false);
        mActivityState.setChangeState(activityName, true);
        act        = this;
        context    = this;
        mapCorePersistenceManager = MapCorePersistenceManager.instance(getApplicationContext());


        getWindow().setFlags(16777216, 16777216);
        // Each receiver registered here is unregistered in onDestroy. A new receiver needs an
        // entry in both places.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(sendNotificationListener, new IntentFilter("sendNotification"));
        localBroadcastManager.registerReceiver(hideSpinner, new IntentFilter("hideSpinner"));
        localBroadcastManager.registerReceiver(showSpinner, new IntentFilter("showSpinner"));
        localBroadcastManager.registerReceiver(startSecureCardActivityReveiver, new IntentFilter("startSecureCardActivity"));
        localBroadcastManager.registerReceiver(authenticateTransaction, new IntentFilter("authenticateTransaction"));
        localBroadcastManager.registerReceiver(registerToken, new IntentFilter("registerToken"));
        localBroadcastManager.registerReceiver(activateTokenReceiver, new IntentFilter("activateToken"));
        localBroadcastManager.registerReceiver(pendingAuthRequestReceiver, new IntentFilter("com.selrinix.dkbsca.PendingAuthService.result.BROADCAST"));
        localBroadcastManager.registerReceiver(filterCardsAccordingWalletStateReceiver, new IntentFilter("filterCardsAccordingWalletState"));
        localBroadcastManager.registerReceiver(updateCardWalletStateReceiver, new IntentFilter("updateCardWalletState"));
        localBroadcastManager.registerReceiver(startPushProvisioningReceiver, new IntentFilter("startPushProvisioning"));
        localBroadcastManager.registerReceiver(sessionTimedOutReceiver, new IntentFilter("sessionTimeOutTriggered"));
        localBroadcastManager.registerReceiver(sessionTimedOutGooglePayManagerReceiver, new IntentFilter("handleSessionTimeOutGooglePayManager"));
        localBroadcastManager.registerReceiver(deeplinkReceiver, new IntentFilter("handleDeeplink"));
        localBroadcastManager.registerReceiver(isGooglePayManagerAvailableReceiver, new IntentFilter("isGooglePayManagerAvailable"));
        localBroadcastManager.registerReceiver(startCardControl, new IntentFilter("startCardControl"));
        localBroadcastManager.registerReceiver(finishAppReceiver, new IntentFilter("finishApp"));
        localBroadcastManager.registerReceiver(writeCurrentSessionCookies, new IntentFilter("writeCurrentSessionCookies"));
        // act is assigned before registration so the receiver can call back into this activity as
        // soon as a broadcast arrives.
        setFingerprintCallbackReceiver.act = this;
        localBroadcastManager.registerReceiver(setFingerprintCallbackReceiver, new IntentFilter(BROADCAST_SET_FINGERPRINT_CALLBACK));


        // Asynchronous: the token reaches the push manager and the 3-D Secure SDK only when
        // Firebase succeeds.
        listenToTokenCreation();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new NotificationUtils(this);
        }

        // Must run after context is set, because it casts context to Activity. It also initialises
        // MapCorePluginRegistry, which creates the WebView plugin that the loadUrl calls below
        // depend on.
        setupMainActivity(savedInstanceState);

        giniPresenter        = new GiniPresenter(this);
        mInstance = this;
        // googlePayManager stays null until the helper reports a connection and the listener
        // creates it. That is why receivers check it for null.
        googleApiHelper = new GoogleApiHelper(mInstance);

        getGoogleApiHelper().setConnectionListener(new GoogleApiHelper.ConnectionListener() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                // The manager is built from the connected client, an empty header map and the
                // portal host, and getHardwareID is called on it immediately.
                googlePayManager = new GooglePayManager(getGoogleApiHelper().getGoogleApiClient(),  new HashMap<String,String>(), "https://www.bank.example",act);
                if(googlePayManager != null) {
                    googlePayManager.getHardwareID();
                }
            }

            @Override
            public void onConnectionSuspended(int i) {
            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
            }
        });

        getGoogleApiHelper().isConnected();

        // card control deeplinks are opened directly, anything else may be a file upload
        if(getIntent() != null) {
            Uri deeplink = getIntent().getData();

            // Card-control deep links on the portal host are loaded as they are. Any other intent
            // goes to loadFileUploadRemittance, which acts only on SEND and VIEW actions.
            if (isCardControlDeeplink(deeplink)) {
                loadUrl(deeplink.toString());
            }
            else {
                loadFileUploadRemittance(getIntent());
            }
        }

        handleA2aIntent(getIntent());
    }

    /**
     * Acts only on the action "de.dallalio.portalapp.a2a". It turns off NATIVE_UI on the
     * fingerprint web interface and reads EXTRA_TEXT as Base64-encoded JSON. tokenReferenceID and
     * panLast4 from that JSON go into GooglePayManager's static state. A JSONException is
     * swallowed, and the financial-status deep link is still stored and loaded.
     */
    private void handleA2aIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals("de.dallalio.portalapp.a2a")) {
            ((DkbFingerprintWebInterface)MapCorePluginRegistry.instance().findSingletonByPluginName("MapFingerprintWebInterface")).NATIVE_UI = false;
            String plainText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (plainText != null && !plainText.isEmpty()) {
                byte[] data = Base64.decode(plainText, Base64.DEFAULT);
                try {
                    // new String(byte[]) uses the platform default charset, which is UTF-8 on
                    // Android.
                    String text = new String(data);
                    JSONObject jsonArray = new JSONObject(text);
                    String tokenReferenceID = jsonArray.get("tokenReferenceID").toString();
                    String panLAst4 = jsonArray.get("panLast4").toString();


                    GooglePayManager.Companion.setTokenReferenceIdDeeplink(tokenReferenceID);
                    GooglePayManager.Companion.setPanLast4(panLAst4);

                } catch (JSONException e) {

                }
            }

            // The deep link is stored as well as loaded. deeplinkReceiver later reads the stored
            // value and clears it.
            GooglePayManager.Companion.setDeeplink(GooglePayManager.Companion.getBANKING_FINANCIALSTATUS_URL_PREFIX_WITH_DEEPLINK());
            loadUrl("https://www.bank.example" + GooglePayManager.Companion.getBANKING_FINANCIALSTATUS_URL_PREFIX_WITH_DEEPLINK());
        }
    }

    /**
     * Compares the current time with a fixed Calendar limit; months are zero-based. After the
     * limit, it starts PendingAuthService with the host, installation id and session headers, and
     * pendingAuthRequestReceiver later loads the start URL. Before the limit, it loads the start
     * URL itself if that has not happened yet.
     */
    private void checkPendingAuthentications() {
        final Calendar current = Calendar.getInstance();
        Calendar limit = Calendar.getInstance();
        limit.set(2019,8,4,0,0); // 8 is September!
        if (limit.before(current)) {
            Intent intent = new Intent(getApplicationContext(),  PendingAuthService.class);
            intent.putExtra("host","https://www.bank.example");
            intent.putExtra("instId",new InstallationID(context).getInstallationID());
            intent.putExtra("sessionAndServerID",DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(context, "https://www.bank.example", currentSessionCookies));

            startService(intent);
        }else if (!isWebviewPrepared){
            loadStartUrl();
        }
    }


    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return super.onCreatePanelMenu(featureId, menu);
    }

    /**
     * Copies the configured basic-auth user and password into persistence under the same keys that
     * showBasicAuthDialog uses.
     */
    private void setUsernamePwdBasicAuth() {
        MapConfigurationModel model = MapCoreConfigurationPlugin.instance(this).readDefaultConfig();
        MapCorePersistenceManager.instance(getApplicationContext()).store("basicAuthUser",model.getWebView().getBasicAuthUsername());
        MapCorePersistenceManager.instance(getApplicationContext()).store("basicAuthPassword",model.getWebView().getBasicAuthPassword());
    }


    /**
     * Builds the UI and the WebView. It initialises the plugin registry, clears the cache and
     * cookies on a fresh start, applies the WebView settings, sets up networking, ratings and the
     * task colour, and on API 25+ installs app shortcuts and honours a shortcut reload extra.
     */
    private void setupMainActivity(final Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        Spinner progressbar = (Spinner)((Activity) context).findViewById(R.id.spinner);
        // Hardware layers are used from API 19 and software layers below it. The WebView below
        // uses the same rule.
        if (Build.VERSION.SDK_INT >= 19) {
            progressbar.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            progressbar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // init must come before the lookup, because the WebView plugin is created by the registry.
        MapCorePluginRegistry.instance().init(this);
        final MapCoreWebViewPlugin webViewPlugin = (MapCoreWebViewPlugin) MapCorePluginRegistry.instance().lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME);
        webViewPlugin.getWebView().stopLoading();


        if ( progressbar != null) {
            progressbar.showSpinner();
        }

        // Only a fresh start, with no saved state, wipes the cache and cookies, so no earlier
        // session survives. On recreation, cookies are kept and onRestoreInstanceState restores
        // the WebView state.
        if(savedInstanceState == null) {
            webViewPlugin.getWebView().clearCache(true);
            removeCookies();
        }

        setUsernamePwdBasicAuth();
        // The only overridden callback returns true for double taps. The touch event that
        // completes a double tap is therefore reported as handled and not passed to the WebView,
        // while other touches return false and reach it.
        final GestureDetector gd = new GestureDetector(this,new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }
        });

        webViewPlugin.getWebView().setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gd.onTouchEvent(event);
            }
        });

        // The BasicAuthListener returns null, so this download listener receives no basic-auth
        // credentials from here.
        webViewPlugin.getWebView().setDownloadListener(new MapDownloadListener(this, new BasicAuthListener() {
            @Override
            public BasicAuthModel fetchBasichAuthModel() {
                return null;
            }
        }));
        // Form data is not saved, DOM storage is on, and geolocation is enabled with its database
        // in the app's files directory.
        webViewPlugin.getWebView().getSettings().setSaveFormData(false);
        webViewPlugin.getWebView().getSettings().setGeolocationEnabled(true);
        webViewPlugin.getWebView().getSettings().setDomStorageEnabled(true);
        webViewPlugin.getWebView().setWebChromeClient(new DKBMapWebChromeClient(this));
        String databasePath = getFilesDir().getPath();
        webViewPlugin.getWebView().getSettings().setGeolocationDatabasePath(databasePath);
        webViewPlugin.getWebView().getSettings().setLoadsImagesAutomatically(true);
        webViewPlugin.getWebView().getSettings().setLoadWithOverviewMode(true);
        webViewPlugin.getWebView().getSettings().setUseWideViewPort(true);
        // LOAD_NO_CACHE makes every load go to the network, which adds to the cache clearing done
        // on a fresh start.
        webViewPlugin.getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (Build.VERSION.SDK_INT >= 19) {
            webViewPlugin.getWebView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webViewPlugin.getWebView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webViewPlugin.getWebView().getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // reloadUrl uses this manager to check connectivity. switchCertificate replaces it.
        networkManager = new NetworkManager(getApplicationContext());
        EventBus.getDefault().post(LiveCycleEvent.ON_CREATE);

        // Records the first launch date and counts this launch on each onCreate.
        MapRatingPlugin.instance(this)
                .evaluateFirstLaunchDate()
                .incrementLaunchCounter();

        // On API 21+, the recents entry is tinted with the dkb_blue colour and has no label or
        // icon override.
        if (Build.VERSION.SDK_INT >= 21) {
            int dkbBlue = ResourcesCompat.getColor(getResources(), R.color.dkb_blue, null);
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null, dkbBlue);
            setTaskDescription(taskDescription);
        }

        if(Build.VERSION.SDK_INT >= 25){
            DkbAppShortcutHelper appShortcutHelper = new DkbAppShortcutHelper(this);
            DkbAppShortcutIntentReceiverActivity receiverActivityInterface = new DkbAppShortcutIntentReceiverActivity();
            MapAppShortcutsManager appShortcutsManager = new MapAppShortcutsManager(this, receiverActivityInterface, appShortcutHelper.prepareAppShortcutsFromJsonString());
            appShortcutsManager.addShortcuts();

            Intent intent = getIntent();
            // The reload extra is loaded only when isPortalUrl accepts it, meaning its scheme and
            // host match the portal.
            if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey("ASCURL_RELOAD_INTENT") && isPortalUrl(intent.getExtras().getString("ASCURL_RELOAD_INTENT"))){
                loadUrl(getIntent().getExtras().getString("ASCURL_RELOAD_INTENT"));
            }
        }
    }

    /**
     * Marks the WebView as prepared and loads the configured start URL. For a2a launches, or once
     * the 3-D Secure plugin is connected, it loads directly. Otherwise it connects
     * Map3DSecurePlugin first and, on success, replaces the user agent before loading. If the
     * connect fails, it still loads the start URL.
     */
    private void loadStartUrl() {
        final MapCoreWebViewPlugin webViewPlugin = (MapCoreWebViewPlugin) MapCorePluginRegistry.instance().lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME);
        isWebviewPrepared=true;

        String action =  getIntent().getAction();
        if ((action != null && action.equals("de.dallalio.portalapp.a2a")) || map3dSecureWebInterfacePlugged){
            MapConfigurationModel model = MapCoreConfigurationPlugin.instance(context).readDefaultConfig();
            webViewPlugin.getWebView().loadUrl(model.getWebView().getStartUrl());
        }
        else{
            final Intent softTokenIntent = new Intent(context, MainActivity.class);
            // Uses the application obtained from context, and a fresh intent that targets this
            // activity.
            final Map3DSecurePlugin _3dSecurePlugin = Map3DSecurePlugin.Companion.getInstance(context, ((MainActivity)context).getApplication(), softTokenIntent);
            _3dSecurePlugin.connect(new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean aBoolean) {
                    if (aBoolean) {
                        _3dSecurePlugin.updateUserAgent(webViewPlugin.getWebView(), new Function1<String, Unit>() {
                            @Override
                            public Unit invoke(final String modifiedUserAgent) {
                                // Posted to the WebView because its settings and loadUrl must be
                                // called on the UI thread.
                                webViewPlugin.getWebView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        webViewPlugin.getWebView().getSettings().setUserAgentString(modifiedUserAgent);
                                        webViewPlugin.getWebView().getSettings().getUserAgentString();
                                        MapConfigurationModel model = MapCoreConfigurationPlugin.instance(context).readDefaultConfig();
                                        webViewPlugin.getWebView().loadUrl(model.getWebView().getStartUrl());
                                    }
                                });
                                return null;
                            }
                        });
                    }
                    else{ // connect failed
                        MapConfigurationModel model = MapCoreConfigurationPlugin.instance(context).readDefaultConfig();
                        webViewPlugin.getWebView().loadUrl(model.getWebView().getStartUrl());

                    }
                    return null;
                }
            });

            // Set right after connect is called, before its callback arrives. A second
            // loadStartUrl in the meantime therefore loads the start URL directly.
            map3dSecureWebInterfacePlugged = true;
        }
    }

    /**
     * Up to API 19 it uses the synchronous removeAllCookie. Later versions use removeAllCookies
     * with a null callback, which removes cookies asynchronously without notifying anyone.
     */
    private void removeCookies() {
        if (Build.VERSION.SDK_INT <= 19) {
            CookieManager.getInstance().removeAllCookie();
        }else {
            CookieManager.getInstance().removeAllCookies(null);
        }
    }

    /**
     * The counterpart of onResume. It marks the window secure, clears the foreground flag, pauses
     * the WebView timers and stores the pause time that onResume uses for its 120000 ms reload
     * rule.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        setNotForeground();
        MapCoreWebViewPlugin webViewPlugin = (MapCoreWebViewPlugin) MapCorePluginRegistry.instance().lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME);
        webViewPlugin.getWebView().pauseTimers();
        mapCorePersistenceManager.store("onPauseTime",System.currentTimeMillis());
    }

    /**
     * Only calls through this one-argument startActivity hide the spinner, such as ErrorActivity
     * launches. startActivityForResult in startSecureCardActivity does not pass through here.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        Spinner progressbar = (Spinner)((Activity) context).findViewById(R.id.spinner);
        if (progressbar != null) {
            progressbar.hideSpinner();
        }
    }

    @Override
    protected void onDestroy() {
        // Resets the stored BiometricPromptIsPresented flag to false whenever the activity is
        // destroyed.
        MapCorePersistenceManager.instance(context.getApplicationContext()).store("BiometricPromptIsPresented", false);

        mActivityState.setChangeState(activityName, false);
        EventBus.getDefault().post(LiveCycleEvent.ON_DESTROY);

        // The CertificateCheck created in switchCertificate is also unregistered from EventBus,
        // alongside this activity.
        if(certificateCheck != null) {
            EventBus.getDefault().unregister(certificateCheck);
        }
        EventBus.getDefault().unregister(this);
        localBroadcastManager.unregisterReceiver(pendingAuthRequestReceiver);
        localBroadcastManager.unregisterReceiver(sendNotificationListener);
        localBroadcastManager.unregisterReceiver(hideSpinner);
        localBroadcastManager.unregisterReceiver(showSpinner);
        localBroadcastManager.unregisterReceiver(startSecureCardActivityReveiver);
        localBroadcastManager.unregisterReceiver(authenticateTransaction);
        localBroadcastManager.unregisterReceiver(registerToken);
        localBroadcastManager.unregisterReceiver(activateTokenReceiver);
        localBroadcastManager.unregisterReceiver(filterCardsAccordingWalletStateReceiver);
        localBroadcastManager.unregisterReceiver(updateCardWalletStateReceiver);
        localBroadcastManager.unregisterReceiver(startPushProvisioningReceiver);
        localBroadcastManager.unregisterReceiver(sessionTimedOutReceiver);
        localBroadcastManager.unregisterReceiver(sessionTimedOutGooglePayManagerReceiver);
        localBroadcastManager.unregisterReceiver(deeplinkReceiver);
        localBroadcastManager.unregisterReceiver(isGooglePayManagerAvailableReceiver);
        localBroadcastManager.unregisterReceiver(startCardControl);
        localBroadcastManager.unregisterReceiver(finishAppReceiver);
        localBroadcastManager.unregisterReceiver(writeCurrentSessionCookies);
        localBroadcastManager.unregisterReceiver(setFingerprintCallbackReceiver);

        super.onDestroy();
    }


    /**
     * If the WebView cannot go back, the app exits only on a second press within 2000 ms of the
     * toast. If it can go back, it does so unless the page is one of the four root URLs. On a root
     * page, the history is cleared and the toast is shown. Example: a press on the start page
     * clears the history, and a second press 1500 ms later finds canGoBack false and 1500 < 2000,
     * so the app exits.
     */
    @Override
    public void onBackPressed() {
        MapCoreWebViewPlugin webViewPlugin = (MapCoreWebViewPlugin) MapCorePluginRegistry.instance().lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME);

        if (webViewPlugin == null || webViewPlugin.getWebView() == null || !webViewPlugin.getWebView().canGoBack()) {
            if (back_pressed + 2000 > System.currentTimeMillis()) super.onBackPressed();
            else {
                Toast.makeText(getApplicationContext(), R.string.press_back_again_for_exit,
                        Toast.LENGTH_SHORT).show();
                back_pressed = System.currentTimeMillis();
            }
        } else {
            if (!webViewPlugin.getWebView().getUrl()
                    .equals(BANKING_START_URL) && !webViewPlugin.getWebView().getUrl()
                    .equals(BANKING_FINANCIALSTATUS_URL) && !webViewPlugin
                    .getWebView().getUrl()
                    .equals(BANKING_LOGIN_URL) && !webViewPlugin.getWebView()
                    .getUrl().equals(BANKING_LOGOUT_URL)) {
                webViewPlugin.getWebView().goBack();
            } else {
                webViewPlugin.getWebView().clearHistory();
                // Display toast again for exit
                Toast.makeText(getApplicationContext(), R.string.press_back_again_for_exit,
                        Toast.LENGTH_SHORT).show();
                back_pressed = System.currentTimeMillis();
            }
        }
    }

    /**
     * Shows the certificate error for a failed check. Any exception thrown while handling it is
     * swallowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void certificateError(CertificateCheck.CertificateCheckResult result) {
        try{
            if (!result.succeeded())
                showCertificateError();
        }catch (Exception e){
        }
    }

    /**
     * Three handlers receive NetworkEvent, and each filters for its own value. This one handles
     * TIMEOUT, which reloadUrl posts when no connection exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void networkTimeout(NetworkEvent event) {
        if (NetworkEvent.TIMEOUT == event) {
            showError();
        }
    }

    /**
     * Loads any non-empty shortcut URL. Unlike the intent extra path, there is no isPortalUrl
     * check here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadAppShortcut(AppShortcutLinkEvent event){
        if(!event.getUrl().isEmpty()) loadUrl(event.getUrl());
    }

    /**
     * Hands giniPresenter to the photo-remittance web interface on every call. For SEND or VIEW
     * intents, it also passes the intent along and opens the file-upload remittance page. VIEW
     * intents for card control never reach here, because callers divert them first.
     */
    public void loadFileUploadRemittance(Intent myIntent) {
        String action =  myIntent.getAction();
        MapPhotoRemittanceWebInterface mprwi = (MapPhotoRemittanceWebInterface)MapCorePluginRegistry.instance().findSingletonByPluginName("MapPhotoRemittanceWebInterface");
        mprwi.setGiniPresenter(giniPresenter);

        if ((myIntent != null && Intent.ACTION_SEND.equals(action)) ||
            Intent.ACTION_VIEW.equals(action)) {
            mprwi.setFileIntent(myIntent, this);
            loadUrl(FILE_UPLOAD_REMITTANCE_START_URL);
        }
    }

    /**
     * Blanks the WebView, then opens ErrorActivity with the certificate text. The extras hide the
     * normal button and show the marketplace button.
     */
    private void showCertificateError () {
        loadUrl(CERTIFICATE_FAILURE_URL);
        Intent intent = new Intent(this, ErrorActivity.class);
        intent.putExtra("text", getString(R.string.error_text_certificate));
        intent.putExtra("showButton", false);
        intent.putExtra("showButtonMarketplace", true);
        startActivity(intent);
    }

    /**
     * Blanks the WebView and opens ErrorActivity with no extras, so it falls back on whatever that
     * activity shows by default.
     */
    private void showError () {
        loadUrl(CERTIFICATE_FAILURE_URL);
        Activity activity = (Activity) this.act;
        Intent intent = new Intent(activity, ErrorActivity.class);
        startActivity(intent);
    }

    /**
     * On RELOAD, if Wi-Fi, mobile data or LAN is available, it goes back from an about:blank error
     * page when there is history, and reloads otherwise. With no connection, or with no
     * networkManager, it posts TIMEOUT, which networkTimeout turns into an error screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reloadUrl(NetworkEvent event) {
        if (NetworkEvent.RELOAD == event) {
            if (networkManager != null && (networkManager.isWifiConnectionAvailable() || networkManager.isMobileDataPossible() || networkManager.isLANConnectionAvailable())) {
                WebView wv = ((MapCoreWebViewPlugin) MapCorePluginRegistry.instance().lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME)).getWebView();

                if (ABOUT_BLANK_URL.equals(wv.getUrl())
                        && wv.canGoBack()) {
                    wv.goBack();
                } else {
                    wv.reload();
                }
            } else { // no data connection reachable
                EventBus.getDefault().post(NetworkEvent.TIMEOUT);
            }
        }
    }

    /**
     * Assumes setupMainActivity has already registered the WebView plugin.
     */
    private void loadUrl (String url) {
        ((MapCoreWebViewPlugin) MapCorePluginRegistry.instance().lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME)).getWebView().loadUrl(url);
    }

    private boolean isCardControlDeeplink(Uri deeplink) {
        if (deeplink == null || deeplink.getPath() == null) {
            return false;
        }
        Uri portal = Uri.parse("https://www.bank.example");
        return portal.getScheme().equalsIgnoreCase(deeplink.getScheme())
                && portal.getHost().equalsIgnoreCase(deeplink.getHost())
                && deeplink.getPath().contains("/info/card-control/start-app-card-control");
    }

    /**
     * Checks only the scheme and host, and ignores the path. A URL without a scheme parses to a
     * null scheme, and equalsIgnoreCase(null) returns false.
     */
    private boolean isPortalUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri portal = Uri.parse("https://www.bank.example");
        return portal.getScheme().equalsIgnoreCase(uri.getScheme())
                && portal.getHost().equalsIgnoreCase(uri.getHost());
    }

    /**
     * Every result goes first to googlePayManager, once it exists. After that the request codes
     * are handled: 1 for the remittance scanner, 2 and 3 for the file choosers, and 0 for
     * SecureCardActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(googlePayManager != null && mapCorePersistenceManager != null){
            googlePayManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode ==  REQUEST_GINI_VISION) {
            switch (resultCode) {
                case RESULT_CANCELED:
                    giniPresenter.onGVLWasCanceled();
                    break;
                // With a bundle of extractions, the presenter shows them. Without one, it returns
                // the WebView to the remittance start page. A null data intent does nothing.
                case RESULT_OK:
                    if(data != null) {
                        Bundle bundle = data.getBundleExtra("EXTRA_OUT_EXTRACTIONS");
                        if (bundle != null) {
                            giniPresenter.showExtractions(bundle, false, false);
                        } else {
                            MapCoreWebViewPlugin webViewPlugin = (MapCoreWebViewPlugin) MapCorePluginRegistry.instance().lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME);
                            giniPresenter.remittanceStartPage(webViewPlugin.getWebView());
                        }
                    }
                    break;
                case 2: // Gini Vision error result
                    GiniVisionError error = data.getParcelableExtra("GV_EXTRA_OUT_ERROR");
                    giniPresenter.onGVLErrorReceived(error);
                    break;
            }
        }

        // A non-OK result or a missing data intent gives the callback null rather than an array.
        // If no callback is stored, the method returns at once.
        if (requestCode == UPLOAD_FILE_REQUEST_CODE) {
            Uri[] result = new Uri[1];
            result[0] = (data == null || resultCode != RESULT_OK) ? null : data.getData();
             if (null == mFilePathCallback) {
                    return;
            }
            // If the file uploader returned success set the results.
            if (resultCode == Activity.RESULT_OK) {
                mFilePathCallback.onReceiveValue(result);
            }else if(resultCode !=RESULT_OK){
                // If it returns anything but RESULT_OK, which stands for -1 for whatever reason, it returns null.
                mFilePathCallback.onReceiveValue(null);
                return;
            }
        }

        // Passes a single Uri, or null on cancel or missing data, then clears mUploadMessage so
        // that the same callback is not completed twice.
        if (requestCode == UPLOAD_FILE_KITKAT_REQUEST_CODE) {
            if (null == mUploadMessage) {
                return;
            }
            Uri result = data == null || resultCode != RESULT_OK ? null
                    : data.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }


        // Request code 0 belongs to SecureCardActivity. On cancel, a toast is shown and the parked
        // "transObj" is removed so that onResume does not deliver the transaction again.
        if (requestCode == 0 ) {
            if(resultCode == RESULT_CANCELED){
                Toast.makeText(getApplicationContext(), "Zahlung abgebrochen", Toast.LENGTH_SHORT).show();
                MapCorePersistenceManager.instance(context).remove("transObj");
            }
        }
    }

    /**
     * Routes a new intent the same way onCreate does: card-control deep link, file upload,
     * shortcut reload extra, then a2a handling. setIntent is not called, so getIntent() elsewhere
     * still returns the launching intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri deeplink = null;

        Uri dataUri = intent.getData();
        if(dataUri != null) {
            deeplink = dataUri;
        }

        if (isCardControlDeeplink(deeplink)) {
            loadUrl(deeplink.toString());
        }
        else {
            loadFileUploadRemittance(intent);
        }
        if (intent.getExtras() != null && intent.getExtras().containsKey("ASCURL_RELOAD_INTENT") && isPortalUrl(intent.getExtras().getString("ASCURL_RELOAD_INTENT"))) {
            loadUrl(intent.getExtras().getString("ASCURL_RELOAD_INTENT"));
        }
        handleA2aIntent(intent);
    }

    /**
     * The WebView plugin restores its own state. This pairs with onSaveInstanceState below.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        MapCoreWebViewPlugin webViewPlugin = (MapCoreWebViewPlugin) MapCorePluginRegistry.instance().lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME);
        webViewPlugin.onViewStateRestored(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final MapCoreWebViewPlugin webViewPlugin = (MapCoreWebViewPlugin) MapCorePluginRegistry.instance().lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME);
        webViewPlugin.onSaveInstanceState(outState);
    }

    /**
     * If the launching intent is not flagged with NotiClick, a local notification is posted when
     * the app is in the background or the 3-D Secure user is not Active. If the flag is set, it is
     * cleared instead, so only the next broadcast is skipped.
     */
    private BroadcastReceiver sendNotificationListener              = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (!getIntent().getBooleanExtra("NotiClick",false)) {
                final Map3DSecurePlugin _3dSecurePlugin = Map3DSecurePlugin.Companion.getInstance(ctx, (Application) ctx.getApplicationContext(), new Intent(ctx, MainActivity.class));

                if (!isInForeground() || _3dSecurePlugin.getStatus() != Map3DSecurePlugin.MAP3DUserStatus.Active) {

                    String channelId        = bundle.getString("channelId");
                    String title            = bundle.getString("title");
                    String message          = bundle.getString("message");
                    LocalNotificationHelper.INSTANCE.sendNotification(ctx, channelId, title, message, MainActivity.class);
                }
            }else{
                getIntent().putExtra("NotiClick",false);
            }
        }
    };

    /**
     * act provides the view lookup. The spinner is hidden only if the layout contains it.
     */
    private BroadcastReceiver hideSpinner = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Spinner progressbar = (Spinner)act.findViewById(R.id.spinner);
            if (progressbar != null) {
                progressbar.hideSpinner();
            }
        }
    };

    private BroadcastReceiver showSpinner = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Spinner progressbar = (Spinner)act.findViewById(R.id.spinner);
            if (progressbar != null) {
                progressbar.showSpinner();
            }
        }
    };

    /**
     * LocalBroadcastManager passes its application context as ctx, so FLAG_ACTIVITY_NEW_TASK is
     * needed to start VisaCtcActivity from it. The session headers are built from the current
     * cookies at the moment of receipt.
     */
    private BroadcastReceiver startCardControl = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            Intent startCardControl = new Intent(ctx, VisaCtcActivity.class);
            startCardControl.putExtra("sessionAndServerID", DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(ctx, "https://www.bank.example", currentSessionCookies));
            startCardControl.putExtra("host", "https://www.bank.example");
            startCardControl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ctx.startActivity(startCardControl);
        }
    };

    /**
     * Posted to the main-thread handler. A missing or empty useCase is registered as "undefined".
     */
    private BroadcastReceiver registerToken                         = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    String useCase = intent.getStringExtra("useCase");

                    if (useCase == null || useCase.isEmpty()) {
                        useCase = "undefined";
                    }

                    MapPushDeviceManager.getInstance(ctx).registerToken(currentSessionCookies, useCase);
                }
            });
        }
    };

    /**
     * Overwrites the shared cookie string. A broadcast without a "cookie" extra sets it to null.
     */
    private BroadcastReceiver writeCurrentSessionCookies            = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            currentSessionCookies = intent.getStringExtra("cookie");
        }
    };

    /**
     * Set in onResume and cleared in onPause. It is read through isInForeground.
     */
    private boolean mIsInForegroundMode                             = false;

    /**
     * Acts only in the foreground, which onResume's delayed rebroadcast relies on. It removes the
     * parked "transObj" and starts SecureCardActivity only when the 3-D Secure user is Active. A
     * missing extra makes Gson return null, which startSecureCardActivity turns into an empty JSON
     * string.
     */
    private BroadcastReceiver startSecureCardActivityReveiver       = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent startsecureCardActivityIntent) {
            if (isInForeground()) {
                MapCorePersistenceManager.instance(getApplicationContext()).remove("transObj");

                final Map3DSecurePlugin _3dSecurePlugin = Map3DSecurePlugin.Companion.getInstance(act, act.getApplication(), startsecureCardActivityIntent);
                if (_3dSecurePlugin.getStatus() == Map3DSecurePlugin.MAP3DUserStatus.Active) {
                    String transactionObject = startsecureCardActivityIntent != null ? startsecureCardActivityIntent.getStringExtra("transObj") : "";

                    SecureCardTransaction transaction = new Gson().fromJson(transactionObject, SecureCardTransaction.class);
                    startSecureCardActivity(transaction);
                }
            }
        }
    };

    /**
     * A null intent authenticates with an empty authId and confirmed set to false. The SDK
     * callback answers with a "transactionResult" broadcast whose "succeeded" extra is false when
     * an error arrives, with the error attached, and true otherwise.
     */
    private BroadcastReceiver authenticateTransaction               = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent intent) {

            String authId = "";
            Boolean confirmed = false;

            if (intent != null){
                  authId = intent.getStringExtra("authID");
                  confirmed = intent.getBooleanExtra("confirmed", false);
            }

            Map3DSecurePlugin.Companion.getInstance(act, act.getApplication(), intent).authenticate(authId, confirmed, new Function1<com.fensatia.sdk.Error, Unit>() {
                @Override
                public Unit invoke(com.fensatia.sdk.Error error) {
                    Intent intent = new Intent("transactionResult");

                    if(error != null){
                        intent.putExtra("error", error);
                        intent.putExtra("succeeded", false);
                        localBroadcastManager.sendBroadcast(intent);
                    }else{
                        intent.putExtra("succeeded", true);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                    return Unit.INSTANCE;
                }
            });

        }
    };



    /**
     * Receives the PendingAuthService result. It first makes sure the start URL has been loaded
     * once. If a PENDING_AUTH extra is present, it opens ScaVerificationActivity in a new task
     * with that payload, the login state and session headers built at receipt.
     */
    private BroadcastReceiver pendingAuthRequestReceiver            = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            if (!isWebviewPrepared) {
                loadStartUrl();
            }
            if(intent.hasExtra("PENDING_AUTH"))
            {
                Intent scaIntent =  new Intent(ctx, ScaVerificationActivity.class);
                HashMap<String, String> customHeaders =  DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(ctx, "https://www.bank.example", currentSessionCookies);
                scaIntent.putExtra("host","https://www.bank.example");
                scaIntent.putExtra("pendingAuth",  intent.getSerializableExtra("PENDING_AUTH"));
                scaIntent.putExtra("sessionAndServerID",  customHeaders);
                scaIntent.putExtra("userLoggedIn",intent.getBooleanExtra("userLoggedIn",false));
                scaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(scaIntent);
            }
        }
    };


    /**
     * Maps the boolean from activateToken onto one of two reply broadcasts, succeeded or failed.
     */
    private BroadcastReceiver activateTokenReceiver                 = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent startsecureCardActivityIntent) {
            if(GooglePayManager.Companion.activateToken(ctx, googlePayManager,"https://www.bank.example")) {
                Intent intent = new Intent(GooglePayManager.Companion.getBROADCAST_TOKEN_ACTIVATION_SUCCEEDED());
                localBroadcastManager.sendBroadcast(intent);
            }else{
                Intent intent = new Intent(GooglePayManager.Companion.getBROADCAST_TOKEN_ACTIVATION_FAILED());
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    };



    /**
     * Does nothing without a googlePayManager. Otherwise it requests the active wallet id, resets
     * filteredCardsSplashscreen and filters the received cards.
     */
    private BroadcastReceiver filterCardsAccordingWalletStateReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            TokenCard[] cardList = (TokenCard[]) intent.getSerializableExtra("cardList");

            if(googlePayManager != null) {
                googlePayManager.getActiveWalletId(act);
                googlePayManager.filteredCardsSplashscreen = null;
                googlePayManager.filterCardsAccordingWalletState(cardList);
            }
        }
    };

    /**
     * Always replaces updateCardWalletStateIntent, but starts GetCardWalletStateService only when
     * the card id, receiver name and host URL are all present. stopRunningServices in onResume
     * stops the service through this same intent.
     */
    private BroadcastReceiver updateCardWalletStateReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            act.updateCardWalletStateIntent = new Intent(act, GetCardWalletStateService.class);
            String ephemeralCardIDCard = intent.getStringExtra("ephemeralCardId");
            String requestorActionReceiverName = intent.getStringExtra("requestorActionReceiverName");
            String hostUrl = intent.getStringExtra("hostUrl");

            if(ephemeralCardIDCard != null && requestorActionReceiverName  != null  && hostUrl  != null) {
                act.updateCardWalletStateIntent.putExtra("ephemeralCardId", ephemeralCardIDCard);
                act.updateCardWalletStateIntent.putExtra("requestorActionReceiverName", requestorActionReceiverName);
                act.updateCardWalletStateIntent.putExtra("hostUrl", hostUrl);
                act.startService(act.updateCardWalletStateIntent);
            }
        }
    };

    /**
     * Relays the timeout as a "finishActivity" broadcast for other screens to act on.
     */
    private BroadcastReceiver sessionTimedOutReceiver               = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            Intent finishActivityIntent = new Intent("finishActivity");
            localBroadcastManager.sendBroadcast(finishActivityIntent);
        }
    };

    /**
     * Shown only when googlePayManager exists. Otherwise the timeout is ignored here.
     */
    private BroadcastReceiver sessionTimedOutGooglePayManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            if(googlePayManager != null) {
                googlePayManager.showSessionTimeoutDialog(MainActivity.this, "Es ist ein Fehler aufgetreten.\\nBitte loggen Sie sich erneut ein.");
            }
        }
    };

    /**
     * The zero-delay post runs after the current main-thread work. The stored deep link is loaded
     * only when a manager exists, the link is non-empty and checkSessionAvailability passes.
     * Clearing it afterwards means it loads once.
     */
    private BroadcastReceiver deeplinkReceiver                      = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (googlePayManager != null && !GooglePayManager.Companion.getDeeplink().isEmpty() && GooglePayManager.Companion.checkSessionAvailability(googlePayManager, "https://www.bank.example")) {
                        ((MapCoreWebViewPlugin) MapCorePluginRegistry.instance().lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME)).getWebView().loadUrl("https://www.bank.example" + GooglePayManager.Companion.getDeeplink());
                        GooglePayManager.Companion.setDeeplink("");
                    }
                }
            }, 0);
        }
    };

    private BroadcastReceiver startPushProvisioningReceiver         = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            // Without the wallet (no Play services connection) the push fails like a refused one.
            if (googlePayManager == null) {
                localBroadcastManager.sendBroadcast(new Intent(GooglePayManager.Companion.getBROADCAST_PUSH_PROVISIONING_FAILED()));
                return;
            }
            // Defaults used when the intent is null. getStringExtra can still yield null for each
            // extra.
            String ephemeralCardID      = null;
            String panLast4             = "";
            String displayCardName      = "";

            if(intent != null) {
                ephemeralCardID = intent.getStringExtra("ephemeralCardId");
                act.googlePayManager.setEphemeralCardID("");
                displayCardName = intent.getStringExtra("displayCardName");
                panLast4 = intent.getStringExtra("lastFourDigits");
            }

            // With no wallet id yet, the card data is handed to getActiveWalletId and nothing is
            // broadcast from here. With a wallet id, success is broadcast only when a card id
            // exists and triggerPushProvisioningService returns true; otherwise failure is
            // broadcast.
            if(googlePayManager.getWalletID() == null || googlePayManager.getWalletID().isEmpty()) {
                googlePayManager.getActiveWalletId(act, ephemeralCardID, displayCardName, panLast4);
            }else if(ephemeralCardID != null && GooglePayManager.Companion.triggerPushProvisioningService(act, googlePayManager,"https://www.bank.example",ephemeralCardID, displayCardName, panLast4)){
                Intent broadcastIntent = new Intent(GooglePayManager.Companion.getBROADCAST_PUSH_PROVISIONING_SUCCEEDED());
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }else{
                Intent broadcastIntent = new Intent(GooglePayManager.Companion.getBROADCAST_PUSH_PROVISIONING_FAILED());
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    };

    /**
     * Replies through its own LocalBroadcastManager lookup with "available" set to whether
     * googlePayManager has been created yet.
     */
    private BroadcastReceiver isGooglePayManagerAvailableReceiver   = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
            Intent googlePayCheckIntent = new Intent("googlePayManagerIsAvailable");

            if(googlePayManager != null) {
                googlePayCheckIntent.putExtra("available", true);
            }else{
                googlePayCheckIntent.putExtra("available", false);
            }
            localBroadcastManager.sendBroadcast(googlePayCheckIntent);
        }
    };

    /**
     * Finishes this activity and removes its task from recents.
     */
    private BroadcastReceiver finishAppReceiver                     = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            finishAndRemoveTask();
        }
    };


    public void setForeground () {mIsInForegroundMode = true;}

    public void setNotForeground () {
        mIsInForegroundMode = false;
    }

    public boolean isInForeground () {
        return mIsInForegroundMode;
    }

    /**
     * On success, the Firebase instance-id token is saved in MapPushDeviceManager and passed to
     * the 3-D Secure SDK wrapper. No failure listener is attached, so nothing happens on failure.
     */
    public void listenToTokenCreation()
    {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                MapPushDeviceManager.getInstance(context).saveToken(instanceIdResult.getToken());
                final Intent softTokenIntent = new Intent(context, MainActivity.class);
                Map3DSecurePlugin _3dSecurePlugin = Map3DSecurePlugin.Companion.getInstance(context, (Application) context.getApplicationContext(), softTokenIntent);
                _3dSecurePlugin.getSDKWrapper().setToken(instanceIdResult.getToken());
            }
        });
    }

    /**
     * Runs on a new background thread. The transaction is serialised back to JSON, or to an empty
     * string when null, and SecureCardActivity is started for request code 0 with the current
     * cookies. onActivityResult handles the cancel case for that code.
     */
    void startSecureCardActivity(SecureCardTransaction transactionObject) {
        class StartSecureCardTask implements Runnable {
            SecureCardTransaction transactionObj;

            StartSecureCardTask(SecureCardTransaction transactionObj) {
                this.transactionObj = transactionObj;
            }

            public void run() {
                String jsonStr = transactionObj != null ? new Gson().toJson(transactionObj).toString() : "";
                Intent intent = new Intent(context, SecureCardActivity.class)
                        .putExtra("transObj",jsonStr)
                        .putExtra("currentSessionCookies", currentSessionCookies);
                startActivityForResult(intent, 0);
            }
        }

        new Thread(new StartSecureCardTask(transactionObject)).start();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Selects TapAndPay_2 on the manager when the client connects.
        googlePayManager.tapAndPay = TapAndPay.TapAndPay_2;
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Tells the manager that initialisation failed, but only once it exists.
        if(googlePayManager != null)
            googlePayManager.initalizationFailed();
    }

    /**
     * Marks the model as an error of message type, wraps it with the given code and message in an
     * error event, and posts that event on the default EventBus.
     */
    private void postErrorEvent (MapFingerprintCallbackModel mapFingerprintCallbackModel, String eventCode, String eventMessage) {
        mapFingerprintCallbackModel.setError(true);
        mapFingerprintCallbackModel.setFingerprintType(MapFingerprintCallbackModel.FINGERPRINT_TYPE.MESSAGE);
        MapFingerprintAuthCallbackErrorEvent errorEvent = new MapFingerprintAuthCallbackErrorEvent();
        errorEvent.setMapFingerprintCallbackModel(mapFingerprintCallbackModel);
        errorEvent.setEventCode(eventCode);
        errorEvent.setEventMessage(eventMessage);
        errorEvent.setError(true);
        EventBus.getDefault().post(errorEvent);
    }

    /**
     * LOOKUP gets a callback created with the flag true, and every other type gets false. STORE
     * and UPDATE encrypt the model's key and LOOKUP and AUTHENTICATE decrypt it, both through the
     * new prompt. Any other non-null type posts an error. A null type does nothing. Each key or
     * keystore exception clears persistence, then posts its own code and message.
     */
    public void showBiometricPrompt(Context context, final MapFingerprintCallbackModel mapFingerprintCallbackModel, Intent force_deviceCredential  ) {
        MapFingerprintPlugin.DIALOG dialogType = (MapFingerprintPlugin.DIALOG) force_deviceCredential.getExtras().get(DIALOG_TYPE);

        BiometricPrompt.AuthenticationCallback authenticationCallbackPin = (dialogType != null  && dialogType.equals(MapFingerprintPlugin.DIALOG.LOOKUP)) ? MapFingerprintAuthCallbackUtils.createCallback(context, mapFingerprintCallbackModel, true ) : MapFingerprintAuthCallbackUtils.createCallback(context, mapFingerprintCallbackModel, false );

        // Initialize the BiometricPrompt object
        biometricPrompt = new BiometricPrompt(this, executor, authenticationCallbackPin);
        {
            if (dialogType != null) {
                try {
                    switch (dialogType) {
                        case STORE:
                        case UPDATE:
                            MapFingerprintPlugin.instance(this).encryptWithFingerprint(mapFingerprintCallbackModel.getKey(), new CancellationSignal(), authenticationCallbackPin, biometricPrompt, dialogType);
                            break;
                        case LOOKUP:
                        case AUTHENTICATE:
                            MapFingerprintPlugin.instance(this).decryptWithFingerprint(mapFingerprintCallbackModel.getKey(), new CancellationSignal(), authenticationCallbackPin, biometricPrompt, dialogType);
                            break;
                        default:
                            postErrorEvent(mapFingerprintCallbackModel, this.getResources().getString(R.string.map_error_fingerprint_encryption_failed_code), "Dialog type unknown");
                            break;
                    }
                } catch (UnrecoverableKeyException unrecoverableKeyException) {
                    MapCorePersistenceManager.instance(this).clear();
                    postErrorEvent(mapFingerprintCallbackModel, this.getResources().getString(R.string.map_error_fingerprint_unrecoverable_key_code), this.getResources().getString(R.string.map_error_fingerprint_unrecoverable_key_message));
                } catch (CertificateException certificateException) {
                    MapCorePersistenceManager.instance(this).clear();
                    postErrorEvent(mapFingerprintCallbackModel, this.getResources().getString(R.string.map_error_fingerprint_certificate_error_code), this.getResources().getString(R.string.map_error_fingerprint_certificate_error_message));
                } catch (KeyStoreException keyStoreException) {
                    MapCorePersistenceManager.instance(this).clear();
                    postErrorEvent(mapFingerprintCallbackModel, this.getResources().getString(R.string.map_error_fingerprint_keystore_error_code), this.getResources().getString(R.string.map_error_fingerprint_keystore_error_message));
                } catch (InvalidKeyException invalidKeyException) {
                    MapCorePersistenceManager.instance(this).clear();
                    postErrorEvent(mapFingerprintCallbackModel, this.getResources().getString(R.string.map_error_fingerprint_invalid_key_code), this.getResources().getString(R.string.map_error_fingerprint_invalid_key_message));
                }
            }
        }
    }


    /**
     * Cancels pending "certificateCheck" requests, and when an instance exists builds a new
     * NetworkManager on the SSL socket factory for the given providers. It then swaps the
     * EventBus-registered CertificateCheck for one bound to that manager. reloadUrl then checks
     * connectivity through the new manager. Without an instance, the old manager is kept and
     * reused.
     */
    public void switchCertificate(EnumSet<DkbSSLContextProvider> dkbSslContextProvider){
        ((MainActivity)context).certificateCheck.networkManager.cancelPendingRequests("certificateCheck");
        if(MainActivity.getInstance() != null) {
            networkManager = new NetworkManager(this.context, DkbSSLContextProvider.getSslContext(dkbSslContextProvider).getSocketFactory());
        }
        ((MainActivity)context).certificateCheck.networkManager.cancelPendingRequests("certificateCheck");
        EventBus.getDefault().unregister(((MainActivity)context).certificateCheck);
        ((MainActivity)context).certificateCheck = new CertificateCheck("https://www.bank.example", context, networkManager);
        EventBus.getDefault().register(((MainActivity)context).certificateCheck);
        certificateSwitchRunning = false;
    }


}
