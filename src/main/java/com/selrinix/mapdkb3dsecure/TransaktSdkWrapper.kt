package com.selrinix.mapdkb3dsecure

import android.app.Application
import android.util.Log

import com.fensatia.sdk.AppMultifactor
import com.fensatia.sdk.Auth
import com.fensatia.sdk.Config
import com.fensatia.sdk.ConnectionContext
import com.fensatia.sdk.Logger
import com.fensatia.sdk.Notify
import com.fensatia.sdk.Otp
import com.fensatia.sdk.Service
import com.fensatia.sdk.TData
import com.fensatia.sdk.TransaktSDK
import com.fensatia.sdk.callback.AppMultifactorCallback
import com.fensatia.sdk.callback.FingerprintCallback
import com.fensatia.sdk.listener.AppMultifactorListener
import com.fensatia.sdk.listener.AuthListener
import com.fensatia.sdk.listener.ConnectionListener
import com.fensatia.sdk.listener.FingerprintListener
import com.fensatia.sdk.listener.NotifyListener
import com.fensatia.sdk.listener.OtpListener
import com.fensatia.sdk.listener.RegisterListener
import com.fensatia.sdk.listener.TDataListener

import java.security.Signature

/**
 * Wrapper for all the TransAKT SDK listeners. Any class in the application need only implement the required listeners and call the addListener method of
 * this class to receive SDK events.:
 *
 * e.g.:
 * transaktSdkWrapper.addListener(object : AuthListener {...})
 */
class TransaktSdkWrapper(application: Application) {

    companion object {
        private var TAG = "SDK Testing"
    }

    /**
     * Plain ArrayLists iterated with forEach. Adding or removing a listener of the same type from
     * inside its own callback would throw ConcurrentModificationException during dispatch.
     */
    private val authListeners = ArrayList<AuthListener>()
    private val registerListeners = ArrayList<RegisterListener>()
    private val connectionListeners = ArrayList<ConnectionListener>()
    private val tDataListeners = ArrayList<TDataListener>()
    private val otpListeners = ArrayList<OtpListener>()
    private val notifyListeners = ArrayList<NotifyListener>()
    private val fingerprintListeners = ArrayList<FingerprintListener>()
    private val appMultifactorListeners = ArrayList<AppMultifactorListener>()

    var sdk: TransaktSDK? = null

    /**
     * Init runs before any listener is registered, so if it throws, every setter below is skipped
     * too. The exception is swallowed with only a debug log, sdk stays null, and no SDK event
     * reaches the lists.
     */
    init {
        try {
            sdk = TransaktSDK.init(application)

            // Each setter gets one internal dispatcher that forwards to the matching list.
            // Listeners added later through addListener take effect without re-registering with
            // the SDK.
            TransaktSDK.setAuthListener(AuthListeners())
            TransaktSDK.setNotifyListener(NotifyListeners())
            TransaktSDK.setTDataListener(TDataListeners())
            TransaktSDK.setOtpListener(OtpListeners())
            TransaktSDK.setLogger(GlobalLogger())
            TransaktSDK.setConnectionListener(ConnectionListeners())
            TransaktSDK.setRegisterListener(RegisterListeners())
            TransaktSDK.setFingerprintListener(FingerprintListeners())
            TransaktSDK.setAppMultifactorListener(AppMultifactorListeners())
        } catch (e: Exception) {
            Log.d(TAG, "Init TransaktSDK failed ")
        }

    }

    /**
     * Null when TransaktSDK.init threw in the constructor.
     */
    fun sdk(): TransaktSDK? {
        return sdk
    }

    /**
     * Goes straight to the static config and does not check whether sdk is null.
     */
    fun setToken(token: String) {
        val config: Config = TransaktSDK.getConfig()
        config.setGoogleCloudMessagingId(token);
    }

    /**
     * Add a new AuthListener which can be called during SDK operations
     * @param listener  The listener to be added/called during SDK operations
     * @return This wrapper instance
     */
    fun addListener(listener: AuthListener): TransaktSdkWrapper {
        // Duplicates are kept, so a listener added twice is called twice per event.
        authListeners.add(listener)
        return this
    }

    /**
     * Removes a AuthListener from the listeners that are called during SDK operations
     * @param listener  The listener to be removed
     * @return This wrapper instance
     */
    fun removeListener(listener: AuthListener): TransaktSdkWrapper {
        // Removes only the first occurrence of a listener added more than once. Removing one that
        // was never added leaves the list unchanged.
        authListeners.remove(listener)
        return this
    }


    /**
     * Add a new RegisterListener which can be called during SDK operations
     * @param listener  The listener to be added/called during SDK operations
     * @return This wrapper instance
     */
    fun addListener(listener: RegisterListener): TransaktSdkWrapper {
        registerListeners.add(listener)
        return this
    }

    /**
     * Removes a RegisterListener from the listeners that are called during SDK operations
     * @param listener  The listener to be removed
     * @return This wrapper instance
     */
    fun removeListener(listener: RegisterListener): TransaktSdkWrapper {
        registerListeners.remove(listener)
        return this
    }

    /**
     * Add a new ConnectionListener which can be called during SDK operations
     * @param listener  The listener to be added/called during SDK operations
     * @return This wrapper instance
     */
    fun addListener(listener: ConnectionListener): TransaktSdkWrapper {
        connectionListeners.add(listener)
        return this
    }

    /**
     * Removes a ConnectionListener from the listeners that are called during SDK operations
     * @param listener  The listener to be removed
     * @return This wrapper instance
     */
    fun removeListener(listener: ConnectionListener): TransaktSdkWrapper {
        connectionListeners.remove(listener)
        return this
    }

    /**
     * Add a new TDataListener which can be called during SDK operations
     * @param listener  The listener to be added/called during SDK operations
     * @return This wrapper instance
     */
    fun addListener(listener: TDataListener): TransaktSdkWrapper {
        tDataListeners.add(listener)
        return this
    }

    /**
     * Removes a TDataListener from the listeners that are called during SDK operations
     * @param listener  The listener to be removed
     * @return This wrapper instance
     */
    fun removeListener(listener: TDataListener): TransaktSdkWrapper {
        tDataListeners.remove(listener)
        return this
    }

    /**
     * Add a new OtpListener which can be called during SDK operations
     * @param listener  The listener to be added/called during SDK operations
     * @return This wrapper instance
     */
    fun addListener(listener: OtpListener): TransaktSdkWrapper {
        otpListeners.add(listener)
        return this
    }

    /**
     * Removes a OtpListener from the listeners that are called during SDK operations
     * @param listener  The listener to be removed
     * @return This wrapper instance
     */
    fun removeListener(listener: OtpListener): TransaktSdkWrapper {
        otpListeners.remove(listener)
        return this
    }

    /**
     * Add a new NotifyListener which can be called during SDK operations
     * @param listener  The listener to be added/called during SDK operations
     * @return This wrapper instance
     */
    fun addListener(listener: NotifyListener): TransaktSdkWrapper {
        notifyListeners.add(listener)
        return this
    }

    /**
     * Removes a NotifyListener from the listeners that are called during SDK operations
     * @param listener  The listener to be removed
     * @return This wrapper instance
     */
    fun removeListener(listener: NotifyListener): TransaktSdkWrapper {
        notifyListeners.remove(listener)
        return this
    }

    /**
     * Add a new FingerprintListener which can be called during SDK operations
     * @param listener  The listener to be added/called during SDK operations
     * @return This wrapper instance
     */
    fun addListener(listener: FingerprintListener): TransaktSdkWrapper {
        fingerprintListeners.add(listener)
        return this
    }

    /**
     * Removes a FingerprintListener from the listeners that are called during SDK operations
     * @param listener  The listener to be removed
     * @return This wrapper instance
     */
    fun removeListener(listener: FingerprintListener): TransaktSdkWrapper {
        fingerprintListeners.remove(listener)
        return this
    }

    /**
     * Add a new AppMultifactorListener which can be called during SDK operations
     * @param listener  The listener to be added/called during SDK operations
     * @return This wrapper instance
     */
    fun addListener(listener: AppMultifactorListener): TransaktSdkWrapper {
        appMultifactorListeners.add(listener)
        return this
    }

    /**
     * Removes a AppMultifactorListener from the listeners that are called during SDK operations
     * @param listener  The listener to be removed
     * @return This wrapper instance
     */
    fun removeListener(listener: AppMultifactorListener): TransaktSdkWrapper {
        appMultifactorListeners.remove(listener)
        return this
    }

    /**
     * Listeners are called in the order they were added. With an empty list the event is dropped
     * without any log.
     */
    private inner class AuthListeners : AuthListener {
        override fun onAuthReceived(service: Service, auth: Auth) {
            authListeners.forEach { l -> l.onAuthReceived(service, auth) }
        }
    }

    private inner class FingerprintListeners : FingerprintListener {
        /**
         * The same fingerprintCallback goes to every registered listener. With none, nothing here
         * ever calls the callback, and with several, each one receives it.
         */
        override fun authenticate(reason: FingerprintListener.Reason, signature: Signature, fingerprintCallback: FingerprintCallback) {
            fingerprintListeners.forEach { l -> l.authenticate(reason, signature, fingerprintCallback) }
        }

        override fun authenticateWithMessage(message: String, signature: Signature, fingerprintCallback: FingerprintCallback) {
            fingerprintListeners.forEach { l -> l.authenticateWithMessage(message, signature, fingerprintCallback) }
        }
    }

    private inner class AppMultifactorListeners : AppMultifactorListener {
        /**
         * The callback is shared the same way as in the fingerprint case: none registered means it
         * is never used here, several means each listener receives it.
         */
        override fun onAppMultifactor(appMultifactor: AppMultifactor, callback: AppMultifactorCallback) {
            appMultifactorListeners.forEach { l -> l.onAppMultifactor(appMultifactor, callback) }
        }
    }

    private inner class NotifyListeners : NotifyListener {
        override fun onNotify(service: Service, notify: Notify) {
            notifyListeners.forEach { l -> l.onNotify(service, notify) }
        }
    }

    private inner class TDataListeners : TDataListener {
        override fun onTData(service: Service, tData: TData) {
            tDataListeners.forEach { l -> l.onTData(service, tData) }
        }
    }

    private inner class OtpListeners : OtpListener {
        override fun onOtpUpdated(service: Service, otp: Otp) {
            otpListeners.forEach { l -> l.onOtpUpdated(service, otp) }
        }
    }

    /**
     * Routes SDK log output to logcat under the same TAG the wrapper uses.
     */
    private inner class GlobalLogger : Logger {
        override fun isDebug(): Boolean {
            // Reports debug mode as off to the SDK on every call.
            return false
        }

        override fun write(logLevel: Int, message: String) {
            // The SDK's level is passed through unchanged as the Android log priority.
            Log.println(logLevel, TAG, message)
        }

    }

    private inner class ConnectionListeners : ConnectionListener {
        override fun onConnected(connectionContext: ConnectionContext) {
            connectionListeners.forEach { l -> l.onConnected(connectionContext) }
        }

        override fun onDisconnected(connectionContext: ConnectionContext) {
            connectionListeners.forEach { l -> l.onDisconnected(connectionContext) }
        }
    }

    private inner class RegisterListeners : RegisterListener {
        /**
         * Registration and unregistration events share one listener list, so each RegisterListener
         * receives both kinds.
         */
        override fun onRegister(service: Service) {
            registerListeners.forEach { l -> l.onRegister(service) }
        }

        override fun onUnregister(service: Service) {
            registerListeners.forEach { l -> l.onUnregister(service) }
        }
    }

}
