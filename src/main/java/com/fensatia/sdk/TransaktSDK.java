/*
 * init lazily builds one process-wide instance, wiring a ConnectionManager with storage, crypto,
 * device checks and main-looper handlers; instance methods then delegate to that manager. The
 * static setters, getConfig and getInfo do not touch the instance, so they work before or after
 * init. connect runs on one shared background thread, while disconnect and sendAuthAnswer run on
 * the caller's thread.
 */
package com.fensatia.sdk;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.fensatia.sdk.ConnectionContext.Action;
import com.fensatia.sdk.ConnectionContext.Event;
import com.fensatia.sdk.callback.AuthAnswerCallback;
import com.fensatia.sdk.callback.ConnectCallback;
import com.fensatia.sdk.internal.*;
import com.fensatia.sdk.listener.*;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

/**
 * Entry point of the SDK. The work is done by ConnectionManager; listeners and logger go to
 * ListenerRegistry and SdkLogger.
 */
public final class TransaktSDK {
    /**
     * Created once by init and reused afterwards; written only under init's class lock.
     */
    private static TransaktSDK sdk;
    /**
     * Shared by the manager and getInfo, so both report from the same check state.
     */
    private static final CheckState checkState = new CheckState();
    /**
     * A single thread, so submitted connect calls queue and run strictly in submission order.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ConnectionManager manager;

    private TransaktSDK(ConnectionManager manager) {
        this.manager = manager;
    }

    /**
     * synchronized so concurrent first calls build only one instance; later calls ignore their
     * Application and return the first one.
     */
    public static synchronized TransaktSDK init(Application application) {
        if (sdk == null) {
            // Both HandlerExecutor and HandlerRunner receive this same main-looper Handler.
            Handler handler = new Handler(Looper.getMainLooper());
            // The database opens only on the first init and is shared by all five stores below.
            SQLiteDatabase db = SecureDatabase.openDatabase(application);
            // The SDK's trust anchors are among the literals its code keeps hidden.
            CertificateSource certificates = ArrayList<X509Certificate>::new;
            // The transport gets one list from the source at construction, while the manager keeps
            // the source itself.
            sdk = new TransaktSDK(new ConnectionManager(new HandlerExecutor(handler), new HandlerRunner(handler),
                    certificates, new TrustedHttpsTransport(certificates.getCertificates()), checkState,
                    SecurityConfigImpl.getInstance(), new KeystoreManager(application), new ManagedRecordStoreConfig(),
                    new AesGcmCipher(KeystoreKeyManager.getKey()), new AnswerFlow(), new CheckRunner(application),
                    new ConnectivityMonitor(application), new ClientInfoProvider(application, new IntHolder(Build.VERSION.SDK_INT)),
                    new SqliteEntryStore(db), new SqliteSetMapStore(db), new StringSetStore(db), new DatabaseEntryStore(db),
                    new SqliteKeyValueStore(db)));
        }
        return sdk;
    }

    /**
     * Static and independent of init, so listeners may be set before or after it.
     */
    public static void setAuthListener(AuthListener listener) {
        ListenerRegistry.setAuthListener(listener);
    }

    public static void setNotifyListener(NotifyListener listener) {
        ListenerRegistry.setNotifyListener(listener);
    }

    public static void setTDataListener(TDataListener listener) {
        ListenerRegistry.setTDataListener(listener);
    }

    public static void setOtpListener(OtpListener listener) {
        ListenerRegistry.setOtpListener(listener);
    }

    public static void setConnectionListener(ConnectionListener listener) {
        ListenerRegistry.setConnectionListener(listener);
    }

    public static void setRegisterListener(RegisterListener listener) {
        ListenerRegistry.setRegisterListener(listener);
    }

    public static void setFingerprintListener(FingerprintListener listener) {
        ListenerRegistry.setFingerprintListener(listener);
    }

    public static void setAppMultifactorListener(AppMultifactorListener listener) {
        ListenerRegistry.setAppMultifactorListener(listener);
    }

    /**
     * Assigns SdkLogger's static field directly, so the last call wins and null clears it.
     */
    public static void setLogger(Logger logger) {
        SdkLogger.logger = logger;
    }

    public static Config getConfig() {
        return ConnectionManager.getConfig();
    }

    /**
     * Builds a new SdkInfo on each call from the shared checkState and security config.
     */
    public static Info getInfo() {
        return new SdkInfo(checkState, SecurityConfigImpl.getInstance());
    }

    /**
     * Wraps the manager's registration lookup for this id in a new ServiceImpl on every call.
     */
    public Service getService(String serviceId) {
        return new ServiceImpl(manager.getRegistration(serviceId));
    }

    public boolean isConnected() {
        // Connected only once the manager's counter reaches 3; a count of 2 still reports false.
        return manager.connectCount.get() >= 3;
    }

    /** Runs off the calling thread: the first step may enroll the device certificate over HTTPS. */
    public void connect(final ConnectCallback callback) {
        // Queued on the single worker thread, so back-to-back connect calls run one after another.
        worker.execute(() -> manager.connect(Action.CONNECTING, Event.DATA, callback));
    }

    public void disconnect() {
        // Runs on the caller's thread, unlike connect, so it may execute before a connect still
        // waiting in the queue.
        manager.disconnect(Action.NO_ACTION, Event.DISCONNECT_CALLED);
    }

    public void sendAuthAnswer(Auth auth, AuthAnswerCallback callback) {
        // The cast accepts only AuthImpl; any other Auth implementation throws ClassCastException
        // here.
        manager.authenticate((AuthImpl) auth, callback);
    }
}
