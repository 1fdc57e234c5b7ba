package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenStatus;
import com.google.gson.JsonParser;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Google Pay issuer API (TapAndPay), which is not served and only works by talking to
 * the Google Play services app. Only the members the app calls. The wallet lives in memory
 * ({@link Wallet}): active wallet id, tokens with their state, data-changed listeners; the API client
 * connection is made in process ({@link Connection}) instead of binding to Play services.
 */
public interface TapAndPay {
    int TOKEN_PROVIDER_VISA = 4;
    int CARD_NETWORK_VISA = 4;
    int TOKEN_STATE_UNTOKENIZED = 1;
    int TOKEN_STATE_PENDING = 2;
    int TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION = 3;
    int TOKEN_STATE_SUSPENDED = 4;
    int TOKEN_STATE_ACTIVE = 5;
    /** status code of a token the wallet does not hold */
    int TAP_AND_PAY_TOKEN_NOT_FOUND = 15003;
    int TAP_AND_PAY_NO_ACTIVE_WALLET = 15002;
    String ACTION_PUSH_TOKENIZE = "com.google.android.gms.tapandpay.PUSH_TOKENIZE";
    String EXTRA_ISSUER_TOKEN_ID = "extra_issuer_token_id";

    Api.ClientKey<Connection> CLIENT_KEY = new Api.ClientKey<>();
    Api<Api.ApiOptions.NoOptions> TAP_AND_PAY_API = new Api<>("TapAndPay.API", new Api.AbstractClientBuilder<Connection, Api.ApiOptions.NoOptions>() {
        @Override
        public Connection buildClient(Context c, Looper l, ClientSettings s, Api.ApiOptions.NoOptions o,
                                      GoogleApiClient.ConnectionCallbacks cb, GoogleApiClient.OnConnectionFailedListener f) {
            return new Connection(l, cb);
        }
    }, CLIENT_KEY);
    TapAndPay TapAndPay_2 = new Wallet();

    PendingResult<GetActiveWalletIdResult> getActiveWalletId(GoogleApiClient client);
    PendingResult<GetTokenStatusResult> getTokenStatus(GoogleApiClient client, int tokenServiceProvider, String issuerTokenId);
    PendingResult<GetStableHardwareIdResult> getStableHardwareId(GoogleApiClient client);
    void registerDataChangedListener(GoogleApiClient client, DataChangedListener listener);
    void pushTokenize(GoogleApiClient client, Activity activity, PushTokenizeRequest request, int requestCode);
    void createWallet(GoogleApiClient client, Activity activity, int requestCode);

    interface GetActiveWalletIdResult extends Result { String getActiveWalletId(); }
    interface GetTokenStatusResult extends Result { TokenStatus getTokenStatus(); }
    interface GetStableHardwareIdResult extends Result { String getStableHardwareId(); }
    interface DataChangedListener { void onDataChanged(); }

    /** The in-memory wallet (what the Google Pay app holds on a phone). */
    final class Wallet implements TapAndPay {
        public static String walletId;
        /** token reference id → {state, selected, last digits} */
        public static final Map<String, Object[]> tokens = new LinkedHashMap<>();
        static final List<DataChangedListener> listeners = new ArrayList<>();
        static final String hardwareId = UUID.randomUUID().toString();

        /** Changes what the wallet holds, as the wallet app does, and tells the listeners. */
        public static synchronized void change(String newWalletId, String tokenId, int state) {
            walletId = newWalletId;
            if (tokenId != null) tokens.put(tokenId, new Object[]{state, true, ""});
            for (DataChangedListener l : new ArrayList<>(listeners)) l.onDataChanged();
        }

        public static synchronized void reset() { walletId = null; tokens.clear(); listeners.clear(); }

        private static <R extends Result> PendingResult<R> result(R r) { return PendingResults.immediatePendingResult(r); }

        @Override public PendingResult<GetActiveWalletIdResult> getActiveWalletId(GoogleApiClient client) {
            final String id = walletId;
            final Status s = id == null ? new Status(TAP_AND_PAY_NO_ACTIVE_WALLET) : Status.RESULT_SUCCESS;
            return result(new GetActiveWalletIdResult() {
                public String getActiveWalletId() { return id; }
                public Status getStatus() { return s; }
            });
        }

        /**
         * The tsp argument is ignored: tokens are looked up by issuer token id alone, and every
         * token reads as not found while no wallet id is set.
         */
        @Override public PendingResult<GetTokenStatusResult> getTokenStatus(GoogleApiClient client, int tsp, String issuerTokenId) {
            final Object[] t = tokens.get(issuerTokenId);
            final Status s = t == null || walletId == null ? new Status(TAP_AND_PAY_TOKEN_NOT_FOUND) : Status.RESULT_SUCCESS;
            return result(new GetTokenStatusResult() {
                public TokenStatus getTokenStatus() { return t == null ? null : new TokenStatus(issuerTokenId, (Integer) t[0], (Boolean) t[1]); }
                public Status getStatus() { return s; }
            });
        }

        /**
         * Unlike the library's stable hardware id, which stays the same on a device, this one is a
         * random UUID made once per process, so it changes on every restart.
         */
        @Override public PendingResult<GetStableHardwareIdResult> getStableHardwareId(GoogleApiClient client) {
            return result(new GetStableHardwareIdResult() {
                public String getStableHardwareId() { return hardwareId; }
                public Status getStatus() { return Status.RESULT_SUCCESS; }
            });
        }

        @Override public synchronized void registerDataChangedListener(GoogleApiClient client, DataChangedListener listener) {
            listeners.add(listener);
        }

        /** Adds an active token under the card's tokenReferenceID (from the opaque payment card) and opens the wallet's push screen for the result. */
        @Override public void pushTokenize(GoogleApiClient client, Activity activity, PushTokenizeRequest request, int requestCode) {
            // Unlike the library, which hands the opaque card to the wallet app, this stub parses
            // it itself as UTF-8 JSON and throws if it is not an object holding tokenReferenceID;
            // the token is then stored as active at once, with no provisioning flow.
            String tokenId = JsonParser.parseString(new String(request.getOpaquePaymentCard(), StandardCharsets.UTF_8)).getAsJsonObject().get("tokenReferenceID").getAsString();
            synchronized (Wallet.class) { tokens.put(tokenId, new Object[]{TOKEN_STATE_ACTIVE, true, request.getLastDigits()}); }
            activity.startActivityForResult(new Intent(ACTION_PUSH_TOKENIZE).putExtra(EXTRA_ISSUER_TOKEN_ID, tokenId), requestCode);
        }

        @Override public void createWallet(GoogleApiClient client, Activity activity, int requestCode) {
            // Unlike the library, which starts the wallet's setup screen for a result, this
            // ignores the activity and request code and sets a new random wallet id at once,
            // telling the listeners.
            change(UUID.randomUUID().toString(), null, 0);
        }
    }

    /** The API client's connection, made in process. */
    final class Connection implements Api.Client {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private boolean connected;

        Connection(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        /** Binding always succeeds: the wallet is in this process. */
        @Override public void connect(BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            handler.post(() -> {
                connected = true;
                progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                callbacks.onConnected(new Bundle());
            });
        }
        @Override public void disconnect() { connected = false; }
        @Override public void disconnect(String message) { connected = false; }
        @Override public boolean isConnected() { return connected; }
        @Override public boolean isConnecting() { return false; }
        @Override public int getMinApkVersion() { return 0; }
        @Override public Intent getSignInIntent() { return null; }
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public String getEndpointPackageName() { return "com.google.android.gms"; }
        @Override public String getLastDisconnectMessage() { return null; }
        @Override public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
        @Override public void dump(String p, FileDescriptor fd, PrintWriter w, String[] a) { }
        @Override public void getRemoteService(IAccountAccessor a, Set<Scope> s) { }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks c) { c.onSignOutComplete(); }
        @Override public boolean providesSignIn() { return false; }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean requiresSignIn() { return false; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
    }
}
