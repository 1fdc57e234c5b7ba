/*
 * Owns the server connection and tracks in connectCount how far a connection attempt has got.
 * connect builds a ConnectRetryStep then ConnectStep chain to open the socket. Once the socket
 * starts, ServerConnection.start2 runs a second chain that raises connectCount through its phases
 * and answers the callbacks queued in connectCallbacks. Resets, exhausted retries and stateChecker
 * changes schedule ReconnectTask or DelayedConnectTask on the shared timer. The constructor also
 * loads or creates the AES and RSA keys, and getRegistration keeps one ConnectionFlow per service
 * id.
 */
package com.fensatia.sdk.internal;

import android.util.Log;

import com.fensatia.sdk.ConnectionContext.Action;
import com.fensatia.sdk.ConnectionContext.Event;
import com.fensatia.sdk.Error;
import com.fensatia.sdk.SecureData;
import com.fensatia.sdk.SecurityConfig;
import com.fensatia.sdk.callback.AuthAnswerCallback;
import com.fensatia.sdk.callback.ConnectCallback;
import com.fensatia.sdk.listener.AppMultifactorListener;
import com.fensatia.sdk.listener.ConnectionListener;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Manages the SDK's connection to the server.
 */
public class ConnectionManager {

    /**
     * Connection phase: 0 not connected, 1 socket started (start2), 2 after StateUpdateStep, 3
     * connected after ConnectedStep, 4 after DisconnectStep; onDisconnected resets it to 0.
     * connect treats 1 or 2 as an attempt in flight, and checkAuthError needs at least 3.
     */
    public final AtomicInteger connectCount = new AtomicInteger(0);

    /**
     * Holds callbacks from connect calls waiting on the current attempt; connect casts this field
     * to ConnectCallbackGroup to add to it, so it must keep that type.
     */
    final ConnectCallback connectCallbacks = new ConnectCallbackGroup();

    /**
     * Shared action/event pair written by connect, disconnect and the reset paths; whether a
     * reconnect gets scheduled depends on it.
     */
    public final ConnectionState state = new ConnectionState();

    /**
     * Assigned in the constructor, so getInstance returns the most recently built manager.
     */
    private static ConnectionManager instance;

    /**
     * 15 s, i.e. 15000 ms, waited before ReconnectTask runs after a reset or after
     * ConnectRetryStep gives up.
     */
    static final long connectTimeoutMillis = TimeUnit.SECONDS.toMillis(15);
    /**
     * 3 s, i.e. 3000 ms, waited by StateChangeHandler before DelayedConnectTask disconnects.
     */
    static final long retryDelayMillis = TimeUnit.SECONDS.toMillis(3);

    /**
     * One Timer, so its single thread runs ReconnectTask and DelayedConnectTask one after another.
     */
    final Timer timer;

    private static SdkConfig config;
    /**
     * One ConnectionFlow per service id, created on demand by getRegistration; every access takes
     * the ConnectionManager.class lock.
     */
    private final Map<String, ConnectionFlow> registrations;
    final RecordRepository listenerRegistry;
    final PropertyStore callbackGroup;

    private final CheckState wireContext;
    private final SecurityConfig securityConfig;
    private final RecordStoreManager deviceStore;
    private final BlockTransform messageStore;
    private final AuthFlow sessionRegistry;
    private final ServiceRefresher authStore;
    private final SecureData secureData;
    private final SecureDataKeys keyStorage;
    private final ClientInfo connectionInfo;
    final SettingsStore storage;
    final StringSets serverList;
    final SecurityCheckRequest engine;
    final AuthStateMachine requestHandler;
    private final StateHandler stateChecker;

    final SessionStore cryptoSource;
    private final MessageCodec codec;
    final CertificateStore messageQueue;
    final CallbackExecutor callbackExecutor;
    private final UiExecutor sessionStore;
    final ServerConnection serverConnection;
    final ClientHandshake responseProcessor;

    /**
     * reconnectTask holds the DelayedConnectTask from StateChangeHandler, and connectTask holds
     * the pending ReconnectTask. The old connectTask is cancelled and nulled before a new one is
     * scheduled, so reconnects do not stack.
     */
    TimerTask reconnectTask;
    TimerTask connectTask;

    public ConnectionManager(final UiExecutor uiExecutor, final CallbackExecutor callbackExecutor,
            CertificateSource certificateSource, PostTransport messageSender, CheckState wireContext,
            SecurityConfig securityConfig, RecordStoreManager deviceStore, ManagedRecordStoreConfig managedRecordStoreConfig,
            BlockTransform messageStore, AuthFlow sessionRegistry, ServiceRefresher authStore,
            StateHandler stateChecker, ClientInfo connectionInfo, SessionStore cryptoSource, SettingsStore storage,
            StringSets serverList, RecordRepository listenerRegistry, PropertyStore callbackGroup) {

        this.storage = storage;
        this.serverList = serverList;
        this.callbackGroup = callbackGroup;
        registrations = new HashMap<>();

        instance = this;
        this.cryptoSource = cryptoSource;
        this.listenerRegistry = listenerRegistry;
        this.callbackExecutor = callbackExecutor;
        timer = new Timer("FensatiaConnection");
        this.sessionStore = uiExecutor;
        this.connectionInfo = connectionInfo;
        this.wireContext = wireContext;
        this.securityConfig = securityConfig;
        this.deviceStore = deviceStore;
        this.messageStore = messageStore;
        this.sessionRegistry = sessionRegistry;
        this.authStore = authStore;
        this.stateChecker = stateChecker;

        wireContext.setCallback(null);
        wireContext.status = new AtomicInteger(1);
        wireContext.observers.add(wireContext.new StatusObserver(null));

        // StateListener turns stateChecker's active/background changes into connect or disconnect
        // calls through StateChangeHandler.
        stateChecker.setObserver(new StateListener());

        // getConfig() creates a default SdkConfig if setConfig has not run yet, so a custom config
        // must be set before construction to reach the engine and the access point.
        engine = new SecurityCheckRequest(new SecurityCheckRequest.MessageHandler(this, listenerRegistry),
                wireContext, getConfig().getSecurityConfig(), connectionInfo, listenerRegistry);
        // A codec failure aborts construction by rethrowing EntryException unchecked.
        try {
            codec = new MessageCodec(managedRecordStoreConfig);
        } catch (EntryException e) {
            throw new RuntimeException(e);
        }
        messageQueue = new CertificateStore(codec);
        SecureRandom secureRandom = SecureRandomUtil.getRandom();
        GcmContentCipher cryptoGcm = new GcmContentCipher(secureRandom);
        RsaOaepCipher cryptoRsaOaep = new RsaOaepCipher(secureRandom);
        keyStorage = new SecureDataKeys(deviceStore, messageStore);

        // Load the stored AES key, or generate and store a new one.
        SecureDataKeys keys = keyStorage;
        // Reuses the stored AES key when getAesKey finds one. Otherwise it generates a 256-bit key
        // from the GCM cipher's SecureRandom and stores its encoded bytes under symmetricKeyAlias.
        // Any failure throws, so no manager is built without an AES key.
        keys.aesKey = keys.getAesKey();
        if (keys.aesKey == null) {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256, cryptoGcm.random);
                keys.aesKey = generator.generateKey();
                SecretKey aesKey = keys.aesKey;
                byte[] encoded = aesKey.getEncoded();
                keys.keyStore.put(SecureDataKeys.symmetricKeyAlias, new KeyByteArray(encoded));
            } catch (NoSuchAlgorithmException | EntryException | IOException e) {
                throw new RuntimeException("Cannot generate aes key");
            }
        }
        // Load the stored RSA key pair, or generate one on a background thread.
        keys.rsaKeyPair = keys.loadRsaKey();
        // Without a stored pair, RsaKeyGenTask builds one on a separate thread so the constructor
        // does not wait. With a stored pair, keyReadyLatch is counted down here at once.
        if (keys.rsaKeyPair == null) {
            new Thread(new RsaKeyGenTask(keys, cryptoRsaOaep), "TransaktGenerationThread").start();
        } else {
            keys.keyReadyLatch.countDown();
        }

        secureData = new JweSecureData(cryptoGcm, new KeyWrapper(keyStorage, new CryptoHolder(cryptoGcm)),
                new RsaKeyHolder(keyStorage, cryptoRsaOaep), messageQueue);
        ValueResolver valueResolver = new ValueResolver(connectionInfo.getEndpointPath());
        responseProcessor = new ClientHandshake(valueResolver, messageQueue, certificateSource, messageSender);

        DefaultRequestFactory factory = new DefaultRequestFactory(deviceStore, messageStore);
        AuthDispatcher dispatcher = new AuthDispatcher(this, uiExecutor, callbackExecutor,
                messageQueue,
                deviceStore, messageStore, connectionInfo);
        requestHandler = new AuthStateMachine(dispatcher, factory);
        serverConnection = new ServerConnection(engine, codec, messageQueue, responseProcessor);
        serverConnection.messages.addElement(
                "esocket://" + TextUtil.describeAccessPoint(getConfig().accessPoint, connectionInfo.getServerAddress()));
        this.sessionRegistry.reset();
    }

    /**
     * Records action and event, then branches on stateChecker and connectCount. Inactive gives
     * SDK_NO_DATA to the callback. Phase 0 queues the callback and starts opening the socket.
     * Phase 1 or 2 only queues it for the running attempt. Phase 3 or more reports success at
     * once. ReconnectTask and StateChangeHandler pass a null callback, which every branch allows.
     */
    public final void connect(Action action, Event event, ConnectCallback callback) {
        state.action = action;
        state.event = event;

        // authPending is overwritten on every call with stateChecker's activity, which
        // StateChangeHandler reads later.
        authPending = stateChecker.isActive();
        if (!authPending) {
            // The callback is answered on callbackExecutor, not on the calling thread.
            state.event = Event.NO_DATA;

            if (callback != null)
                callbackExecutor.execute(new NoDataErrorNotifier(this, callback));
        } else {
            // Queuing before starting the chain ensures ConnectStep's onError or ConnectedStep's
            // onSuccess answers this callback.
            if (connectCount.get() <= 0) {
                if (callback != null)
                    ((ConnectCallbackGroup) connectCallbacks).callbacks.add(callback);

                // Not connected yet: fetch the certificate if needed, then open the connection.
                new ConnectRetryStep(this).markFinished().setNext(new ConnectStep(this)).run();
            } else if (3 > connectCount.get()) {
                // An attempt is already in flight, so adding the callback is enough; the group is
                // drained when that attempt succeeds or fails.
                if (callback != null)
                    ((ConnectCallbackGroup) connectCallbacks).callbacks.add(callback);
            } else {
                // Already connected: report success straight away.
                state.action = Action.NO_ACTION;

                if (callback != null)
                    callbackExecutor.execute(new ConnectSuccessNotifier(this, callback));
            }
        }

    }

    /**
     * Sets action and event, closes every registered flow, drops the socket and cancels a pending
     * ReconnectTask. When nothing is connected and the caller asked to disconnect, action becomes
     * NO_ACTION so no reconnect follows.
     */
    public final void disconnect(Action action, Event event) {
        state.action = action;
        state.event = event;

        if (connectCount.get() <= 0 && event == Event.DISCONNECT_CALLED)
            state.action = Action.NO_ACTION;

        final List<ConnectionFlow> flows;
        synchronized (ConnectionManager.class) {
            // The flows are copied under the lock and closed after it is released, so
            // closeIfActive never runs while the class lock is held.
            flows = new ArrayList<>(registrations.values());
        }
        for (final ConnectionFlow registration : flows)
            registration.closeIfActive();

        serverConnection.disconnect();

        // Drops any ReconnectTask still waiting on the timer.
        if (connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }
    }

    /**
     * Set by connect from stateChecker and toggled by StateChangeHandler, which uses it to choose
     * between connecting, disconnecting at once and disconnecting after a delay.
     */
    boolean authPending;

    /**
     * Synchronized on this manager. Clears the action when the user asked to disconnect. Tells the
     * ConnectionListener on callbackExecutor only if phase 3 or more was reached. Resets
     * connectCount to 0 in every case, so a drop during phase 2 resets the count without any
     * listener call.
     */
    final synchronized void onDisconnected() {
        final ConnectionState state = this.state;

        if (state.getEvent() == Event.DISCONNECT_CALLED) state.action = Action.NO_ACTION;

        if (connectCount.get() >= 3) {

            SdkLogger.log(Log.DEBUG, "onDisconnected");

            final ConnectionListener listener = ListenerRegistry.getConnectionListener();
            if (listener != null) callbackExecutor.execute(new DisconnectNotifier(this, listener));
        }

        connectCount.set(0);
    }

    /**
     * Returns the cached flow for serviceId, building it on first use from the stored AppInfo, or
     * from a new AppInfo holding only the id. Repeated calls with one id return the same flow. The
     * whole lookup holds the class lock, so two threads cannot build two flows for one id.
     */
    public final ConnectionFlow getRegistration(String serviceId) {
        synchronized (ConnectionManager.class) {
            ConnectionFlow registration = registrations.get(serviceId);
            if (registration == null) {
                AppInfo record = listenerRegistry.getRecord(serviceId);
                if (record == null) {
                    record = new AppInfo();
                    record.id = serviceId;
                }

                CertificateRequestBuilder certRequestBuilder = new CertificateRequestBuilder(serviceId,
                        deviceStore, messageStore);

                registration = new ConnectionFlow(this, serverConnection, callbackGroup, record,
                        messageQueue, codec, responseProcessor, wireContext, securityConfig, certRequestBuilder,
                        sessionRegistry, authStore, secureData, keyStorage, callbackExecutor, connectionInfo,
                        cryptoSource, storage, serverList);
                registrations.put(serviceId, registration);
            }
            return registration;
        }
    }

    /**
     * Creates a default SdkConfig on first use; the config is static and shared by all managers.
     */
    public static SdkConfig getConfig() {
        if (config == null) config = new SdkConfig();
        return config;
    }

    /**
     * Replaces the shared config; after null, the next getConfig builds a fresh default.
     */
    public static void setConfig(SdkConfig config2) {
        config = config2;
    }

    /**
     * Removes from serverConnection the operations waiting on message and gives each one the
     * response. Returns the removed list, which is empty when nothing was waiting.
     */
    final List<TimedOperation> dispatchMessage(Object message, Object response) {
        List<TimedOperation> operations = serverConnection.removeOperations(message);

        for (Iterator<TimedOperation> iterator = operations.iterator(); iterator.hasNext(); )
            iterator.next().runNext(response);
        return operations;
    }

    /**
     * Authenticates an {@link AuthImpl}.
     *
     * @param authContext     The AuthContext containing the authentication details.
     * @param resultsCallback The AuthAnswerCallback for authentication results.
     */
    public final void authenticate(AuthImpl authContext, AuthAnswerCallback resultsCallback) {

        // Routing order: an error from checkAuthError goes straight to the state machine. An
        // answered context whose button allows multifactor goes to sessionRegistry. A
        // fallbackState with such a button and a registered multifactor listener starts an
        // AuthAnswerTask. Anything else becomes a plain AnswerEvent.
        boolean showNotification = false;

        AppMultifactorListener multifactorListener = ListenerRegistry.getAppMultifactorListener();

        // check auth errors
        Error error = checkAuthError(authContext);
        if (error != null) { // we have an error, report it
            requestHandler.handleEvent(new AuthStateMachine.AnswerEvent(authContext, resultsCallback, error));
            return;
        }
        // checkAuthError has already rejected a null button, so this only chooses sessionRegistry
        // over the later paths.
        if ((authContext.answered && authContext.selectedButton != null &&

                authContext.selectedButton.multifactorAllowed)) {

            this.sessionRegistry.authenticate(authContext, resultsCallback, requestHandler, responseProcessor);
            return;
        }

        // Only a fallbackState together with a multifactor-allowed button raises showNotification.
        if (authContext.fallbackState != null && authContext.selectedButton != null) {
            if (authContext.selectedButton.multifactorAllowed) {
                showNotification = true;
            }
        }

        // Without a multifactor listener the answer falls through to a plain AnswerEvent.
        if (showNotification && multifactorListener != null) {
            // hand the answer to the app's multifactor listener
            authContext.context = new AuthAnswerTask(resultsCallback, multifactorListener, authContext, requestHandler,
                    sessionStore, callbackExecutor);
            authContext.context.start();
            return;
        }

        requestHandler.handleEvent(new AuthStateMachine.AnswerEvent(authContext, resultsCallback));
    }

    /**
     * Checks run in order and the first match wins. connectCount below 3 gives SDK_DISCONNECTED; a
     * session without a host gives SERVICE_UNREGISTERED; no button gives AUTH_NO_BUTTON_SELECTED;
     * a required but unset pin gives AUTH_NO_PIN_SET. Null means no error. Example: phase 2 with
     * no button returns SDK_DISCONNECTED.
     */
    private Error checkAuthError(AuthImpl authContext) {
        final AuthButton selectedButton = authContext.selectedButton;
        boolean isDisconnected = connectCount.get() < 3;

        if (isDisconnected) {
            return Error.SDK_DISCONNECTED;
        } else if (!authContext.session.hasHost) {
            return Error.SERVICE_UNREGISTERED;
        } else if (selectedButton == null) {
            // has button ?
            return Error.AUTH_NO_BUTTON_SELECTED;
        } else if (selectedButton.isPinRequired() && selectedButton.pin == null) {
            return Error.AUTH_NO_PIN_SET;
        }
        return null;
    }

    /**
     * Null until the first manager is constructed.
     */
    static ConnectionManager getInstance() {
        return instance;
    }

    /**
     * This manager's socket queue; its overrides update connectCount and the reconnect timer as
     * the socket starts, stops or resets.
     */
    final class ServerConnection extends OperationQueue {
        ServerConnection(RequestDispatcher dispatcher, MessageCodec codec,
                         CertificateStore certificateStore, ClientHandshake certificateManager) {
            super(null, "Server 1", dispatcher, codec, certificateStore, certificateManager);
        }

        /**
         * Runs when the socket starts: cancels a pending ReconnectTask, sets phase 1, then runs
         * the chain that sets phase 2 (StateUpdateStep), 3 (ConnectedStep) and 4 (DisconnectStep).
         * Its conditions test those values: ConnectedCountCheck below 2, ConnectedCheck below 3,
         * and PushEnabledCheck below 4 plus a messaging id.
         */
        @Override
        public final void start2() {
            super.start2();
            if (connectTask != null) {
                connectTask.cancel();
                connectTask = null;
            }
            connectCount.set(1);
            new ConnectOperation(ConnectionManager.this, connectCallbacks, callbackExecutor)
                    .setCondition(new ConnectedCountCheck(ConnectionManager.this))
                    .setNext(new StateUpdateStep(ConnectionManager.this))
                    .setNext(new ClassKeyProvider(ConnectionManager.this))
                    .setCondition(new ConnectedCheck(ConnectionManager.this))
                    .setNext(new ConnectedStep(ConnectionManager.this))
                    .setDispatcher(callbackExecutor)
                    .setNext(new ProtocolOperation(ConnectionManager.this))
                    .setCondition(new PushEnabledCheck(ConnectionManager.this))
                    .setNext(new DisconnectStep(ConnectionManager.this))
                    .run();
        }

        /**
         * After the socket stops, onDisconnected notifies if needed and resets the phase to 0.
         */
        @Override
        public final void stop() {
            super.stop();

            onDisconnected();
        }

        /**
         * Same recovery as ConnectRetryStep after its last retry: unless the user called
         * disconnect, it marks a reconnect, resets the phase and replaces any pending
         * ReconnectTask with one due in 15000 ms. After a user disconnect, onDisconnected sets
         * NO_ACTION, so nothing is scheduled.
         */
        @Override
        protected final void onReset() {
            super.onReset();

            if (state.getEvent() != Event.DISCONNECT_CALLED) {
                state.action = Action.CONNECTING;
                state.event = Event.RECONNECT;
            }

            onDisconnected();

            if (connectTask != null) {
                connectTask.cancel();
                connectTask = null;
            }

            if (state.getAction() == Action.CONNECTING) {
                connectTask = new ReconnectTask(ConnectionManager.this);
                timer.schedule(connectTask, connectTimeoutMillis);
            }
        }

        @Override
        public final int send(Object object) {
            return super.send(object);
        }
    }


    /**
     * Answers each queued callback once. Each one is removed through the iterator before its
     * answer is posted to callbackExecutor, so the group ends empty and a later attempt cannot
     * answer it again.
     */
    final class ConnectCallbackGroup implements ConnectCallback {

        final Collection<ConnectCallback> callbacks = new ArrayList<>();

        @Override
        public final void onSuccess() {
            for (final Iterator<ConnectCallback> iterator =

                 callbacks.iterator(); iterator.hasNext(); ) {
                final ConnectCallback callback = iterator.next();
                iterator.remove();

                callbackExecutor.execute(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onSuccess();
                    }

                });
            }
        }

        @Override
        public final void onError(final Error error) {

            for (final Iterator<ConnectCallback> iterator =

                 callbacks.iterator(); iterator.hasNext(); ) {

                final ConnectCallback callback = iterator.next();
                iterator.remove();

                callbackExecutor.execute(new Runnable() {

                    @Override
                    public final void run() {
                        callback.onError(error);
                    }

                });
            }
        }
    }

    /**
     * Acts on stateChecker changes only while connecting or once phase 3 is reached, and hands
     * them to StateChangeHandler on the UI executor.
     */
    final class StateListener implements StateHandler.Observer {

        /**
         * Lets StateChangeHandler and DelayedConnectTask reach the manager.
         */
        final ConnectionManager owner = ConnectionManager.this;

        @Override
        public final void onChanged(boolean active, boolean background) {
            if (state.getAction() != Action.CONNECTING && connectCount.get() < 3)
                return;

            sessionStore.execute(new StateChangeHandler(this, active, background));
        }
    }


}
