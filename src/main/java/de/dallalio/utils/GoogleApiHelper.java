/*
 * Wraps one GoogleApiClient with the TapAndPay API and forwards its connection callbacks to a
 * single, replaceable ConnectionListener. The constructor starts connecting at once, so callbacks
 * may arrive before any listener is set. The bundle from the last onConnected is kept so that a
 * listener set later still learns of the connection. With no listener set, suspension and failure
 * events are dropped, not queued.
 */
package de.dallalio.utils;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tapandpay.TapAndPay;

/**
 * Builds the Google API client with the wallet (TapAndPay) API, connects it and reports the connection
 * to the listener set by the caller.
 */
public class GoogleApiHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public interface ConnectionListener {
        void onConnected(@Nullable Bundle bundle);
        void onConnectionSuspended(int i);
        void onConnectionFailed(ConnectionResult connectionResult);
    }

    private final GoogleApiClient googleApiClient;
    /**
     * One listener at a time: setting a new one replaces the old, and null stops all forwarding.
     */
    private ConnectionListener connectionListener;
    /**
     * Last bundle from onConnected, replayed to listeners set afterwards; it may be null.
     */
    private Bundle connectionBundle;

    public GoogleApiHelper(Context context) {
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(TapAndPay.TAP_AND_PAY_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        googleApiClient.connect();
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /** A listener set after the connection came up is told at once. */
    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
        if (connectionListener != null && isConnected()) {
            connectionListener.onConnected(connectionBundle);
        }
    }

    public boolean isConnected() {
        return googleApiClient != null && googleApiClient.isConnected();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        connectionBundle = bundle;
        if (connectionListener != null) connectionListener.onConnected(bundle);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The cause code from GoogleApiClient is passed through unchanged.
        if (connectionListener != null) connectionListener.onConnectionSuspended(i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (connectionListener != null) connectionListener.onConnectionFailed(connectionResult);
    }
}
