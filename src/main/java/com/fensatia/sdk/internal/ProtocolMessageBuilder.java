/*
 * Builds outgoing protocol messages and routes incoming ones for one connection, using a shared
 * MessageDispatcher whose state and negotiated protocol version pick the wire format. While state
 * is 1, each build method delegates to a versioned message helper. Once the dispatcher drops to
 * state 0, the methods that have one return a Vector of positional fields, and the rest return
 * null. Incoming Vectors pass through MessageDispatcher.handleMessage, which reads a JSON type
 * name and calls the matching handler. Each handler usually completes a pending operation of the
 * owning ConnectionFlow by its type, or queues a follow-up task whose result goes back out through
 * this builder.
 */
package com.fensatia.sdk.internal;

import android.util.Base64;

import com.fensatia.sdk.SecurityConfig;
import com.fensatia.sdk.TData;
import com.fensatia.sdk.listener.NotifyListener;
import com.fensatia.sdk.listener.OtpListener;
import com.fensatia.sdk.listener.TDataListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The build methods follow one pattern. The dispatcher's state is read on every call, so a switch
 * to state 0 changes the format of all messages built afterwards without rebuilding this object.
 */
final class ProtocolMessageBuilder extends BaseMessageBuilder implements MessageBuilder {

    /**
     * Passed both to the superclass and kept here, so the builders can read its mutable state and
     * protocolVersion when each message is built.
     */
    final MessageDispatcher dispatcher;
    private final CheckState rootDetector;
    private final AuthFlow appInfo;
    private final SecureDataKeys keyPairProvider;
    private final ClientInfo deviceInfo;
    private final SecurityConfig securityConfig;

    ProtocolMessageBuilder(MessageDispatcher dispatcher, CheckState rootDetector, AuthFlow appInfo, SecureDataKeys keyPairProvider, SecurityConfig securityConfig, ClientInfo deviceInfo) {
        super(dispatcher);
        this.dispatcher = dispatcher;
        this.rootDetector = rootDetector;
        this.appInfo = appInfo;
        this.keyPairProvider = keyPairProvider;
        this.deviceInfo = deviceInfo;
        this.securityConfig = securityConfig;
    }

    @Override
    public final Object buildAuthReply(Notice reply) {
        // State 1 means the versioned encoding is in use, and protocolVersion holds whatever the
        // last handshake settled on.
        if (this.dispatcher.state == 1) {
            return AuthRequestMessage.buildAuthRequest(this.dispatcher.protocolVersion, reply);
        }
        // The legacy form is a Vector whose first element is the message tag. handleMessage reads
        // that same element as the type of incoming messages.
        Vector<Object> vector = new Vector<>();
        vector.addElement(12580);
        vector.addElement(reply.reason);
        return vector;
    }

    @Override
    public final Object buildAuthAnswer(ApiMessage message, DeviceSink sink) {
        if (this.dispatcher.state == 1) {
            return AuthAnswerMessage.buildAuthAnswer(this.dispatcher.protocolVersion, message, sink);
        }
        // The legacy answer has eight fixed positions. The two empty byte arrays and the trailing
        // 0 fill slots that this path leaves empty, so the receiver can still read the fields by
        // index.
        Vector<Object> vector = new Vector<>();
        vector.addElement(12581);
        vector.addElement(message.operation);
        vector.addElement(30000);
        vector.addElement(message.sessionId);
        vector.addElement(message.payload);
        vector.addElement(new byte[0]);
        vector.addElement(new byte[0]);
        vector.addElement(0);
        return vector;
    }

    @Override
    public final Object buildSignup(KeyValue keyValue) throws UnsupportedVersionException {
        if (this.dispatcher.state == 1) {
            return SignupOps.buildSignupRequest(this.dispatcher.protocolVersion, keyValue);
        }
        Vector<Object> vector = new Vector<>();
        vector.addElement(12564);
        vector.addElement(keyValue.key);
        return vector;
    }

    @Override
    public final Object buildTrustToken() {
        // The trust-token request carries no input, so the legacy form sends an empty string in
        // its single data slot.
        if (this.dispatcher.state == 1) {
            return TrustTokenOps.buildTrustTokenRequest(this.dispatcher.protocolVersion);
        }
        Vector<Object> vector = new Vector<>();
        vector.addElement(12565);
        vector.addElement("");
        return vector;
    }

    @Override
    public final Object buildHandshake() {
        // The handshake input is filled in before the state check, so both encodings are built
        // from the same device facts, root result and public key.
        HandshakeInput input = new HandshakeInput();
        input.clientId = this.deviceInfo.getEndpointPath();
        input.clientType = this.deviceInfo.getClientType();
        input.appVersion = this.deviceInfo.getClientVersion();
        input.platform = this.deviceInfo.getOsName();
        input.osVersion = this.deviceInfo.getSdkVersion();
        input.deviceModel = this.deviceInfo.getModel();
        input.deviceName = this.deviceInfo.getManufacturer();
        CheckState detector = this.rootDetector;
        // The security config picks the root check. The legacy detector's stored level is read as
        // it is, while rootStatus() is asked afresh. Only a level of exactly 1 counts as rooted,
        // and any other value, such as 0 or 2, is reported as "default".
        boolean isLegacy = this.securityConfig.isLegacyRootCheckingEnabled();
        int threatLevel = (isLegacy) ? detector.legacyCheck.level.get() : detector.rootStatus();
        input.rootStatus = threatLevel == 1 ? "root" : "default";
        // The multifactor capabilities come from the global ConnectionManager config rather than
        // from a constructor argument, so they reflect that config as it stands at handshake time.
        input.appMultifactor = ConnectionManager.getConfig().appMultifactorCapabilities;
        input.androidFingerprint = this.deviceInfo.isFeatureSupported();
        // The public key is sent as X.509-encoded bytes in Base64. Flag 10 combines the Android
        // URL_SAFE (8) and NO_WRAP (2) options, so the text uses '-' and '_' and has no line
        // breaks.
        input.secureDataKey = Base64.encodeToString(this.keyPairProvider.getKeyPair().getPublic().getEncoded(), 10);
        input.appLanguage = this.deviceInfo.getLocale();
        if (this.dispatcher.state == 1) {
            return HandshakeMessage.buildHandshake(this.dispatcher.protocolVersion, input);
        }
        // The legacy handshake drops appVersion, the multifactor data, the fingerprint flag, the
        // key and the language, and keeps only the positional device fields shown.
        Vector<Object> vector = new Vector<>();
        vector.addElement(12590);
        vector.addElement(input.clientId);
        vector.addElement(31000);
        vector.addElement(2);
        vector.addElement(input.platform);
        vector.addElement(input.osVersion);
        vector.addElement(input.deviceModel);
        vector.addElement("");
        vector.addElement(input.deviceName);
        // The text flags become integers here. A rootStatus of "root" gives 1, and a clientType of
        // "sdk" gives 1; any other value gives 0.
        vector.addElement(input.rootStatus.equals("root") ? 1 : 0);
        vector.addElement(input.clientType.equals("sdk") ? 1 : 0);
        return vector;
    }

    @Override
    public final Object buildOtp() {
        ExpiryInfo expiry = new ExpiryInfo();
        // The timestamp is whole Unix seconds, because integer division drops the milliseconds, so
        // a clock of 5999 ms gives 5.
        expiry.expiresAt = System.currentTimeMillis() / 1000L;
        if (this.dispatcher.state == 1) {
            return OtpMessage.buildOtpRequest(this.dispatcher.protocolVersion, expiry);
        }
        Vector<Object> vector = new Vector<>();
        vector.addElement(12594);
        vector.addElement(expiry.expiresAt);
        return vector;
    }

    @Override
    public final Object buildTDataEvent(TDataEventInput input) throws UnsupportedVersionException {
        // TData events exist only in the versioned format. With state 0 this returns null, and the
        // caller must handle that as "not sendable".
        return (this.dispatcher.state == 1) ? TDataEventMessage.buildTDataEvent(this.dispatcher.protocolVersion, input) : null;
    }

    @Override
    public final Object buildGenerateCertificate(Attestation attestation, DeviceSink sink) throws UnsupportedVersionException {
        return (this.dispatcher.state == 1) ? GenerateCertificateMessage.buildGenerateCertificate(this.dispatcher.protocolVersion, attestation, sink) : null;
    }

    @Override
    public final Object buildStoreCertificateStatus(StoreCertificateRequest request, DeviceSink sink) throws UnsupportedVersionException {
        // Certificate messages share the same rule: only the versioned format can carry them, so
        // in legacy state the method returns null instead of a Vector.
        if (this.dispatcher.state != 1) {
            return null;
        }

        return StoreCertificateStatusOps.buildStoreCertificateStatus(this.dispatcher.protocolVersion, request, sink);
    }

    @Override
    public final Object buildCheckCertificateStatus(ServerConfig config, DeviceSink sink) throws UnsupportedVersionException {
        if (this.dispatcher.state == 1) {
            return CheckCertificateMessage.buildCheckCertificate(this.dispatcher.protocolVersion, config, sink);
        }

        return null;
    }

    @Override
    public final Object buildCertFingerprint(RoleGrants grants) throws UnsupportedVersionException {
        if (this.dispatcher.state == 1) {
            return CertFingerprintMessage.buildCertFingerprint(this.dispatcher.protocolVersion, grants);
        }

        return null;
    }

    @Override
    public final Object buildCertPins(CertPinList certPinList) throws UnsupportedVersionException {
        if (this.dispatcher.state == 1) {
            // The certificate pin list is built only when state is 1; in legacy state the method
            // returns null.
            Vector vector = CertPinsOps.buildCertPins(this.dispatcher.protocolVersion, certPinList);
            return vector;
        }
        return null;
    }

    @Override
    public final Object buildContextAnswer(Profile profile, DeviceSink sink) throws UnsupportedVersionException {
        // The context answer, like the certificate messages, is built only in state 1.
        if (this.dispatcher.state != 1) {
            return null;
        }

        Vector contextAnswer = ContextAnswerMessage.buildContextAnswer(this.dispatcher.protocolVersion, profile, sink);
        return contextAnswer;
    }

    /**
     * Receives messages decoded from the connection and turns them into completions of pending
     * operations on owner, callbacks to registered listeners, or new tasks chained onto owner. It
     * also owns the state and protocolVersion that the outer builder reads. Most handlers call
     * owner.completeFirst with a task type and cast the result. A null result, meaning no pending
     * task of that type, makes the handler ignore the reply.
     */
    static final class MessageDispatcher implements MessageListener {

        final ConnectionFlow owner;
        final CertificateStore crypto;
        private final CertificateRequestBuilder keyStore;
        private final ServiceRefresher sessionManager;
        private final CallbackExecutor callbackExecutor;
        final SessionStore eventNotifier;
        private final SettingsStore messenger;
        private final StringSets subscriptions;

        /**
         * 1 selects the versioned message format. handleMessage sets it to 0 only when a
         * 65535-tagged message arrives while a PrepareTask is pending; no code here sets it back.
         */
        int state = 1;
        ProtocolVersion protocolVersion;

        MessageDispatcher(ConnectionFlow owner, CertificateStore crypto, CertificateRequestBuilder keyStore, ServiceRefresher sessionManager, CallbackExecutor callbackExecutor, SessionStore eventNotifier, SettingsStore messenger, StringSets subscriptions) {
            // The starting version offered in the first handshake. onHandshake replaces it when
            // the server reports a different one.
            this.protocolVersion = new ProtocolVersion("1.6");
            this.owner = owner;
            this.crypto = crypto;
            this.keyStore = keyStore;
            this.sessionManager = sessionManager;
            this.callbackExecutor = callbackExecutor;
            this.eventNotifier = eventNotifier;
            this.messenger = messenger;
            this.subscriptions = subscriptions;
        }

        @Override
        public final void onAuthAnswerResult(PingRequest result) {
            // Completes the oldest pending auth-answer send. If none is waiting, the server's
            // result is dropped and no event is raised.
            SendAuthAnswerTask task = (SendAuthAnswerTask)this.owner.completeFirst(SendAuthAnswerTask.ownerClass);
            if (task != null) {
                AuthEvent event = new AuthEvent();
                event.authId = result.token;
                // The service id comes from the owner's current request, so the event is tied to
                // this connection's request id rather than to anything in the reply.
                event.serviceId = this.owner.request.id;
                this.owner.context.requestHandler.handleEvent(new AuthStateMachine.ResponseEvent(task, event));
            }

        }

        @Override
        public final void onAuth(AuthRequest push) {
            // Any pending fetch is completed first, so the auth request is not later reported as a
            // missing reply.
            this.owner.completeFirst(FetchTask.ownerClass);
            AuthImpl auth = new AuthImpl(push, this.owner);
            this.owner.context.requestHandler.handleEvent(new AuthStateMachine.AuthRequestEvent(auth));
        }

        @Override
        public final void onTrustToken(TokenHolder holder) {
            // The trust token is wrapped and delivered on the task's own executor rather than the
            // caller's thread.
            TrustTokenTask task = (TrustTokenTask)this.owner.completeFirst(TrustTokenTask.TYPE);
            if (task == null) {
                return;
            }

            TrustTokenImpl token = new TrustTokenImpl(holder);
            task.executor.execute(new TrustTokenSuccessRunnable(task, token));
        }

        @Override
        public final void onNotify(Notice notice) {
            final NotifyImpl notifyImpl = new NotifyImpl(notice);
            // The listener is looked up each time a notice arrives. If none is registered, the
            // notice is dropped. If one is, it is called on callbackExecutor with a ServiceImpl
            // made for this owner.
            final NotifyListener listener = ListenerRegistry.getNotifyListener();
            if(listener != null){
                this.callbackExecutor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        listener.onNotify(new ServiceImpl(MessageDispatcher.this.owner), notifyImpl);
                    }
                });
            }
        }

        @Override
        public final void onTData(TDataEventInput input) {
            // The payload is copied into a TData before the listener lookup, so the Runnable
            // captures a ready object and not the mutable input.
            final TData tData = new TData();
            tData.setPayload(input.payload);
            final TDataListener listener = ListenerRegistry.getTDataListener();

            if(listener != null) {
                this.callbackExecutor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        listener.onTData(new ServiceImpl(MessageDispatcher.this.owner), tData);
                    }
                });
            }

        }

        @Override
        public final void onTDataEvent() {
            // Completes one waiting TData send, then reports success on that task's executor.
            TDataTask task = (TDataTask)this.owner.completeFirst(TDataTask.TYPE);
            if (task != null) {
                task.executor.execute(new TDataSuccessRunnable(task));
            }

        }

        @Override
        public final void onHandshake(StateChange change) {
            // Handles the server's handshake reply. Every pending PrepareTask is either released
            // or retried, depending on whether the version matches.
            List operations = this.owner.findOperations(PrepareTask.ownerClass);
            Iterator iterator;
            // The operations go ahead when the legacy state (0) is active, where the version is
            // not negotiated, or when the server's version equals the current one.
            if (this.state == 0 || change.payload.equals(this.protocolVersion)) {
                iterator = operations.iterator();

                while(iterator.hasNext()) {
                    TimedOperation operation = (TimedOperation)iterator.next();
                    operation.proceed();
                }

            } else {
                // On a version mismatch, the server's version is adopted, and each pending
                // operation gets a new PrepareTask linked to it. For example, if the client
                // offered "1.6" and the server answered with another version, the handshake is
                // redone under the new version before any queued work goes ahead.
                this.protocolVersion = change.payload;
                iterator = operations.iterator();

                while(iterator.hasNext()) {
                    TimedOperation operation = (TimedOperation)iterator.next();
                    operation.link(new PrepareTask(this.owner));
                }
            }
        }

        @Override
        public final void onOtp(CipherRequest update) {
            // Every pending CompleteTask finishes before the session is stored, so no waiting
            // operation sees the older session after the update.
            this.owner.completeAll(CompleteTask.ownerClass);
            // The update is stored under the owner's request id. The OtpImpl built below reads its
            // data through eventNotifier rather than getting the update directly.
            this.eventNotifier.putSession(this.owner.request.id, update);
            final OtpListener listener = ListenerRegistry.getOtpListener();
            if (listener != null) {
                this.callbackExecutor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        // The OtpImpl is created inside the Runnable, on the callback thread, with
                        // two null arguments and the shared session store.
                        OtpImpl otp = new OtpImpl(MessageDispatcher.this.owner, null, null, MessageDispatcher.this.eventNotifier);
                        listener.onOtpUpdated(new ServiceImpl(MessageDispatcher.this.owner), otp);
                    }
                });
            }

        }

        @Override
        public final void onAuthUnavailable(DisplayMessageRequest info) {
            // Clears the pending fetch in the same way as onAuth. The server's message text is
            // passed in as the event's authId.
            this.owner.completeFirst(FetchTask.ownerClass);
            AuthEvent event = new AuthEvent();
            event.serviceId = this.owner.request.id;
            event.authId = info.message;
            this.owner.context.requestHandler.handleEvent(new AuthStateMachine.UnavailableEvent(event));
        }

        @Override
        public final void onAuthInvalid() {
            // An invalid-auth reply fails only the oldest pending answer send, with the SDK's
            // AUTH_INVALID error.
            SendAuthAnswerTask task = (SendAuthAnswerTask)this.owner.completeFirst(SendAuthAnswerTask.ownerClass);

            if (task != null) {
                this.owner.context.requestHandler.handleEvent(new AuthStateMachine.ErrorEvent(task, com.fensatia.sdk.Error.AUTH_INVALID));
            }

        }

        @Override
        public final void onSignup() {
            // Signup success is reported on the executor of the completed task. Without a pending
            // SignupTask, the reply is ignored.
            SignupTask task = (SignupTask)this.owner.completeFirst(SignupTask.TYPE);
            if (task != null) {
                task.executor.execute(new SignupSuccessRunnable(task));
            }

        }

        /**
         * Validates the server's CSR request, builds the CSR, and always queues a VerifyTask. A
         * failure is not thrown; it is written into sink while the attestation stays partly
         * filled.
         */
        @Override
        public final void onCreateCsr(ProtocolMessage message) {
            Attestation attestation = new Attestation();
            DeviceSink sink = new DeviceSink();
            CertificateRequestBuilder keyStore = this.keyStore;
            ProtocolMessage.Detail signatureInfo = message.detail;
            attestation.nonce = message.description;
            attestation.certificateId = message.type;
            // The checks run in order and stop at the first failure. An "EC" algorithm is reported
            // as INVALID_ALGORITHM even if the signature algorithm or key size is also wrong. Only
            // RSA with SHA256withRSA at 2048 bits reaches CSR creation.
            if (!signatureInfo.text.equals("RSA")) {
                sink.code = ErrorCode.INVALID_ALGORITHM.code;
                sink.message = String.format(ErrorCode.INVALID_ALGORITHM.message, signatureInfo.text);
            } else if (!signatureInfo.code.equals("SHA256withRSA")) {
                sink.code = ErrorCode.INVALID_SIGNATURE_ALGORITHM.code;
                sink.message = String.format(ErrorCode.INVALID_SIGNATURE_ALGORITHM.message, new Object[]{signatureInfo.code});
            } else if (signatureInfo.index != 2048) {
                sink.code = ErrorCode.INVALID_KEY_SIZE.code;
                sink.message = String.format(ErrorCode.INVALID_KEY_SIZE.message, signatureInfo.index);
            } else {
                // The labeled block lets a failed subject parse skip CSR creation with break,
                // while control still reaches the VerifyTask below.
                csr: {
                    byte[] subjectBytes;
                    try {
                        // The subject text is parsed as an X.500 name and DER-encoded. That DER
                        // form is what createCsr takes as the subject.
                        X500NameParser subjectInput = new X500NameParser(message.reference);
                        ByteArrayOutputStream subjectOutput = new ByteArrayOutputStream();
                        DerOutputWriter subjectWriter = new DerOutputWriter(subjectOutput);
                        subjectWriter.write(subjectInput);
                        subjectBytes = subjectOutput.toByteArray();
                    } catch (Exception e) {
                        sink.code = ErrorCode.INVALID_ATTRIBUTE.code;
                        sink.message = String.format(ErrorCode.INVALID_ATTRIBUTE.message, "subject");
                        // Leaves the block with INVALID_ATTRIBUTE set and signatureValue left
                        // unset.
                        break csr;
                    }

                    try {
                        // The alias string's bytes name the key entry in the key store, and the
                        // already validated key size of 2048 is passed on.
                        byte[] csrData = keyStore.createRequest().createCsr(message.type.getBytes(), subjectBytes, message.detail.index);
                        // Flag 2 is NO_WRAP, so the CSR is one line of standard Base64.
                        attestation.signatureValue = Base64.encodeToString(csrData, 2);
                    } catch (Exception e) {
                        sink.code = ErrorCode.GENERIC.code;
                        sink.message = String.format(ErrorCode.GENERIC.message, e.toString());
                    }
                }

            }

            // The VerifyTask runs whether or not the steps above failed, so the server always gets
            // an answer. Its sink carries either no error or the first error found.
            this.owner.buildChain().setNext(new VerifyTask(this.owner, attestation, sink)).run();
        }

        @Override
        public final void onGenerateCertificate() {
            // The server's acknowledgement of the certificate generation completes the oldest
            // VerifyTask.
            this.owner.completeFirst(VerifyTask.ownerClass);
        }

        @Override
        public final void onStoreCertificate(StoreCertificateRequest request) {
            // A new request echoes back only the id and alias. The certificate body is not copied
            // into the status message.
            StoreCertificateRequest storeRequest = new StoreCertificateRequest();
            DeviceSink sink = new DeviceSink();
            CertificateRequestBuilder keyStore = this.keyStore;
            storeRequest.certificateId = request.certificateId;
            storeRequest.alias = request.alias;

            try {
                // The certificate arrives as standard Base64. It is decoded and stored under the
                // same alias bytes used when the CSR was made.
                boolean stored = keyStore.createRequest().storeCertificate(request.alias.getBytes(), Base64.decode(request.certificate, 2));
                // A false return means there was no key entry for the alias, reported as a
                // NOT_FOUND error naming the csr.
                if (!stored) {
                    sink.code = ErrorCode.NOT_FOUND.code;
                    sink.message = String.format(ErrorCode.NOT_FOUND.message, "csr");
                }
            } catch (Exception e) {
                sink.code = ErrorCode.GENERIC.code;
                sink.message = e.getMessage();
            }

            // The status task is queued whether storing worked or not, so the server always learns
            // the outcome through the sink.
            this.owner.buildChain().setNext(new DeviceFetchTask(this.owner, storeRequest, sink)).run();
        }

        @Override
        public final void onStoreCertificateStatus() {
            this.owner.completeFirst(DeviceFetchTask.TYPE);
        }

        @Override
        public final void onCheckCertificate(ServerConfig config) {
            ServerConfig serverConfig = new ServerConfig();
            DeviceSink sink = new DeviceSink();
            CertificateRequestBuilder keyStore = this.keyStore;
            serverConfig.scheme = config.scheme;
            // Both lists are sized to the number of host names given, but they can end up shorter,
            // because aliases without stored material are skipped.
            ArrayList paths = new ArrayList(config.hostNames.length);
            ArrayList hostNames = new ArrayList(config.hostNames.length);

            try {
                MessageCodec codec = keyStore.createRequest();

                // Each host name is used as a key-store alias. The baseUrl bytes are signed with
                // SHA-256 by each alias whose certificate and private key are both found.
                for(int i = 0; i < config.hostNames.length; ++i) {
                    byte[] alias = config.hostNames[i].getBytes();
                    byte[] certificateBytes = codec.readRecord(alias);
                    AsymmetricKeyParameter privateKey = codec.readKeyParameters(alias);
                    // An alias missing either its certificate or its key is skipped quietly. Given
                    // hostNames [a, b] where only b has both, the result is paths [sig(b)] and
                    // hostNames [b], and the two arrays stay aligned by index.
                    if (certificateBytes != null && privateKey != null) {
                        FensatiaCertificate certificate = new FensatiaCertificate(new ByteArrayInputStream(certificateBytes), false, privateKey);
                        byte[] signature = certificate.sign(new Sha256Digest(), config.baseUrl.getBytes());
                        paths.add(Base64.encodeToString(signature, 2));
                        hostNames.add(config.hostNames[i]);
                    }
                }

                // Both arrays are presized from paths.size(), which equals hostNames.size()
                // because the two lists are always appended together.
                serverConfig.paths = new String[paths.size()];
                serverConfig.hostNames = new String[paths.size()];
                serverConfig.paths = (String[])paths.toArray(serverConfig.paths);
                serverConfig.hostNames = (String[])hostNames.toArray(serverConfig.hostNames);
            } catch (Exception e) {
                // An exception while reading or signing leaves the new ServerConfig without the
                // arrays assigned above. The reason goes out in sink.
                sink.code = ErrorCode.GENERIC.code;
                sink.message = e.getMessage();
            }

            // Like the other certificate handlers, this queues the reply task in every case.
            this.owner.buildChain().setNext(new StoreTask(this.owner, serverConfig, sink)).run();
        }

        @Override
        public final void onCheckCertificateStatus() {
            this.owner.completeFirst(StoreTask.ownerClass);
        }

        @Override
        public final void onCertFingerprint(RoleGrants grants) {
            // Every pending fingerprint request is completed first. The role and grants are then
            // stored under this request id for later reads.
            this.owner.completeAll(ResultOperation.ownerClass);
            this.messenger.putValues(this.owner.request.id, grants.role, grants.grants);
        }

        @Override
        public final void onCertPins(CertUpdate update) {
            // Values held in messenger for this request are removed before the pin update is
            // applied.
            this.messenger.removeValues(this.owner.request.id);

            Iterator iterator;
            // Each added pin is recorded in subscriptions under the request id, by entry id and
            // certificate.
            for(iterator = update.added.iterator(); iterator.hasNext(); ) {
                CertUpdate.CertEntry entry = (CertUpdate.CertEntry)iterator.next();
                this.subscriptions.addValue(this.owner.request.id, entry.id, entry.certificate);
            }

            // The loop body is empty. Each removed key is cleared in the update clause, so every
            // entry in removed is cleared in order.
            for(iterator = update.removed.iterator(); iterator.hasNext(); this.subscriptions.clearKey((String)iterator.next())) {
                ;
            }

            // Pending data fetches are completed only after all additions and removals have been
            // applied.
            this.owner.completeAll(DataFetchTask.TYPE);
        }

        @Override
        public final void onContext(final ConfigDocument config) {
            // The refresh is asynchronous. The profile is built only in onRefreshed, from the
            // entries and archived entries the refresher returns. config.revision, taken from
            // ttl_seconds, is passed as the refresh argument.
            this.sessionManager.refresh(config.properties, config.overrides, config.revision, new ServiceRefresher.RefreshListener() {
                @Override
                public final void onRefreshed(Map<String, Profile.Entry> entries, Map<String, Profile.Entry> archivedEntries) {
                    Profile profile = new Profile();
                    // The JWT header JSON text goes into endpoint, and the context id into
                    // accountId, as the parser in handleMessage filled the config.
                    profile.endpoint = config.signature;
                    profile.accountId = config.name;
                    // The label is the common name of the certificate held in crypto at the time
                    // the refresh completes.
                    profile.label = MessageDispatcher.this.crypto.getCertificate().commonName;
                    profile.revision = config.timestamp;
                    // Like buildOtp, createdAt is in whole Unix seconds.
                    profile.createdAt = System.currentTimeMillis() / 1000L;
                    profile.entries = entries;
                    profile.archivedEntries = archivedEntries;
                    // The signer fetches the certificate each time sign is called, so it uses
                    // whatever certificate crypto holds at signing time.
                    profile.signer = new AbstractSigner() {
                        @Override
                        public final byte[] sign(byte[] bytes) throws Exception {
                            byte[] signature = MessageDispatcher.this.crypto.getCertificate().sign(new Sha256Digest(), bytes);
                            return signature;
                        }
                    };
                    // Each refreshed context is answered by queuing a LoadTask with an empty sink,
                    // meaning no error.
                    MessageDispatcher.this.owner.buildChain().setNext(new LoadTask(MessageDispatcher.this.owner, profile, new DeviceSink())).run();
                }
            });
        }

        @Override
        public final void onContextAnswer() {
            // A context answer and a context failure both complete the same pending LoadTask, so
            // either one ends the wait.
            this.owner.completeFirst(LoadTask.ownerClass);
        }

        @Override
        public final void onContextFailed() {
            this.owner.completeFirst(LoadTask.ownerClass);
        }

        @Override
        public final Object onPing() {
            // Ping success is delivered on the task's executor. The return value is always null.
            PingTask task = (PingTask)this.owner.completeFirst(PingTask.ownerClass);

            if (task != null) {
                task.executor.execute(new PingTask.SuccessDelivery(task));
            }

            return null;
        }

        /**
         * Returns true when the message was handled, either here, by the package-level
         * MessageDispatcher, or as a 65535 protocol fallback. Returns false otherwise.
         */
        @Override
        public final boolean handleMessage(Vector vector) {
            new StringBuilder().append(this.owner.request.id).append(": ").append(vector);
            // Element 0 must be an Integer. Any other type fails the cast with ClassCastException
            // before any routing happens.
            int msgType = ((Integer)vector.elementAt(0)).intValue();
            String msg = null;
            String type = null;

            // Only JSON-carrying messages hold a type name in their second element
            if (((Integer)vector.elementAt(0)).intValue() == 16512) {
                msg = (String)vector.elementAt(1);
                type = ReceiptProtocol.parseType(msg);
            }

            // handled starts true and is set to false only when no JSON type name matches, which
            // lets the fallbacks below try the message.
            boolean handled = true;
            if (type != null) {
                if (type.equals("handshake")) {
                    HandshakeMessage.handleHandshake(this, msg);
                } else if (type.equals("auth")) {
                    AuthRequestMessage.handleAuthRequest(this, msg);
                } else if (!type.equals("auth_answer")) {
                    if (type.equals("trust_token")) {
                        TrustTokenOps.handleTrustTokenResponse(this, msg);
                    } else {
                        // JSON errors from any of the inline parsers below are caught by a single
                        // handler and rethrown unchecked.
                        try {
                            JSONObject messageObj;
                            if (type.equals("notify")) {
                                // The inline parsers read the top-level "name" string and then
                                // take the object stored under that key as the message body.
                                messageObj = new JSONObject(msg);
                                JSONObject eventData = messageObj.getJSONObject(messageObj.getString("name"));
                                if (eventData != null) {
                                    Notice notice = new Notice();
                                    // notification_type is optional and defaults to an empty
                                    // string, while text is required, and a missing text aborts
                                    // the message with an exception.
                                    notice.type = eventData.has("notification_type") ? eventData.getString("notification_type") : "";
                                    notice.text = eventData.getString("text");
                                    this.onNotify(notice);
                                }
                            } else if (type.equals("t_data")) {
                                messageObj = new JSONObject(msg);
                                JSONObject messageRoot = messageObj.getJSONObject(messageObj.getString("name"));
                                if (messageRoot != null) {
                                    TDataEventInput tDataEvent = new TDataEventInput();
                                    // A missing payload gives an empty string, so the listener
                                    // still gets a TData.
                                    tDataEvent.payload = messageRoot.has("payload") ? messageRoot.getString("payload") : "";
                                    this.onTData(tDataEvent);
                                }
                            } else if (type.equals("t_data_event")) {
                                TDataEventMessage.handleTDataEvent(this, msg);
                            } else if (type.equals("otp")) {
                                OtpMessage.handleOtpResponse(this, msg);
                            } else if (type.equals("signup")) {
                                SignupOps.handleSignupResponse(this, msg);
                            } else if (type.equals("create_csr")) {
                                // The JSON fields map to the ProtocolMessage fields: create_csr_id
                                // becomes description, alias becomes type, and subject becomes
                                // reference. The nested attributes object fills detail, which
                                // onCreateCsr then checks.
                                messageObj = new JSONObject(msg);
                                JSONObject eventData = messageObj.getJSONObject(messageObj.getString("name"));
                                if (eventData != null) {
                                    ProtocolMessage message = new ProtocolMessage();
                                    message.description = eventData.getString("create_csr_id");
                                    message.type = eventData.getString("alias");
                                    message.reference = eventData.getString("subject");
                                    JSONObject body = eventData.getJSONObject("attributes");
                                    message.detail = new ProtocolMessage.Detail();
                                    message.detail.code = body.getString("signature_algorithm");
                                    message.detail.text = body.getString("algorithm");
                                    // key_size must be an integer in JSON. onCreateCsr accepts
                                    // only 2048.
                                    message.detail.index = body.getInt("key_size");
                                    this.onCreateCsr(message);
                                }
                            } else if (type.equals("generate_certificate")) {
                                GenerateCertificateMessage.handleGenerateCertificate(this, msg);
                            } else if (type.equals("store_certificate")) {
                                messageObj = new JSONObject(msg);
                                JSONObject eventData = messageObj.getJSONObject(messageObj.getString("name"));
                                if (eventData != null) {
                                    StoreCertificateRequest certificate = new StoreCertificateRequest();
                                    certificate.certificateId = eventData.getString("store_certificate_id");
                                    certificate.alias = eventData.getString("alias");
                                    // The certificate stays Base64 text here and is decoded in
                                    // onStoreCertificate.
                                    certificate.certificate = eventData.getString("certificate");
                                    this.onStoreCertificate(certificate);
                                }
                            } else if (type.equals("store_certificate_status")) {
                                StoreCertificateStatusOps.handleStoreCertificateStatus(this, msg);
                            } else if (type.equals("check_certificate")) {
                                // check_certificate and check_certificate_status both go to the
                                // same helper.
                                CheckCertificateMessage.handleCheckCertificate(this, msg);
                            } else if (type.equals("check_certificate_status")) {
                                CheckCertificateMessage.handleCheckCertificate(this, msg);
                            } else if (type.equals("cert_fingerprint")) {
                                CertFingerprintMessage.handleCertFingerprint(this, msg);
                            } else if (type.equals("cert_pins")) {
                                CertPinsOps.handleCertUpdate(this, msg);
                            } else if (type.equals("context")) {
                                // This inner try wraps a parse failure with its message and cause.
                                // The outer catch handles only JSONException, so the wrapped error
                                // passes through it.
                                try {
                                    ConfigDocument config = new ConfigDocument();
                                    messageObj = new JSONObject(msg);
                                    JSONObject messageRoot = messageObj.getJSONObject(messageObj.getString("name"));
                                    config.signature = messageRoot.getJSONObject("jwt_header").toString();
                                    config.name = messageRoot.getString("context_id");
                                    // tsg_timestamp goes into timestamp, which later becomes
                                    // Profile.revision. ttl_seconds goes into revision and is
                                    // passed to the refresher.
                                    config.timestamp = messageRoot.getLong("tsg_timestamp");
                                    config.revision = messageRoot.getLong("ttl_seconds");
                                    // When a single "queries" object is present, it alone supplies
                                    // the properties, with no overrides. Otherwise the handset and
                                    // sg objects are read separately with opt, which yields null
                                    // for a missing key instead of throwing.
                                    if (messageRoot.has("queries")) {
                                        config.properties = StringMapParser.parseNestedMap(messageRoot.getJSONObject("queries"));
                                        config.overrides = new HashMap<>();
                                    } else {
                                        config.properties = StringMapParser.parseNestedMap(messageRoot.optJSONObject("queries_handset"));
                                        config.overrides = StringMapParser.parseNestedMap(messageRoot.optJSONObject("queries_sg"));
                                    }

                                    this.onContext(config);
                                } catch (JSONException ex) {
                                    throw new RuntimeException(ex.getMessage(), ex);
                                }
                            } else if (type.equals("context_answer")) {
                                ContextAnswerMessage.handleContextResponse(this, msg);
                            } else {
                                // An unknown type name is not an error here. Marking it unhandled
                                // lets the fallbacks below try it.
                                handled = false;
                            }
                        } catch (JSONException ex) {
                            // This rethrow keeps only the exception's string form. Unlike the
                            // context branch, it does not attach the cause.
                            throw new RuntimeException(ex.toString());
                        }
                    }
                } else {
                    AuthAnswerMessage.handleResponse(this, msg);
                }
            } else {
                // Vectors that are not JSON-tagged, or whose type could not be parsed, go straight
                // to the fallbacks.
                handled = false;
            }

            if (handled) {
                return true;
            } else if (com.fensatia.sdk.internal.MessageDispatcher.dispatch(this, vector)) {
                return true;
            } else if (msgType == 65535) {
                List operations = this.owner.findOperations(PrepareTask.ownerClass);
                if (!operations.isEmpty()) {
                    this.state = 0;

                    for (Iterator it = operations.iterator(); it.hasNext();) {
                        ((TimedOperation) it.next()).link(new PrepareTask(this.owner));
                    }
                }

                // The 65535 tag counts as handled even when no PrepareTask is pending, in which
                // case the state is left unchanged.
                return true;
            }

            // Reached only for an unrecognized tag that no handler or fallback accepted.
            return false;
        }
    }
}
