/*
 * Turns a user's answer to an authentication request into an ApiMessage and hands it, with the
 * DeviceSink, to the message builder. While the sink's code is zero, buildResult copies the ids,
 * the text box responses and the chosen button. It also encrypts a required PIN with the company
 * certificate, picks a signing certificate, and adds multifactor options and identity when they
 * are present. An exception during encryption or certificate loading sets the sink to the generic
 * error instead of propagating. Timeouts raise an ErrorEvent through the request handler, and
 * outcomes reach the AuthAnswerCallback on the executor.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Error;
import com.fensatia.sdk.TextBox;
import com.fensatia.sdk.callback.AuthAnswerCallback;

import java.io.ByteArrayInputStream;

class SendAuthAnswerTask extends BaseTask {
    final AuthAnswerCallback callback;
    final CallbackExecutor executor;
    /**
     * The request being answered. It supplies ids, text boxes, the button, the owner name, option
     * flags, branding and identity.
     */
    final AuthImpl request;
    private final DeviceSink status;
    /**
     * keyProvider holds the stored signing certificate, cryptoProvider creates the codec for
     * owner-name certificates, and deviceInfo gives the maker and model for the options label.
     */
    private final CertificateStore keyProvider;
    private final CertificateRequestBuilder cryptoProvider;
    private final ClientInfo deviceInfo;

    SendAuthAnswerTask(ConnectionFlow context, AuthAnswerCallback callback, AuthImpl request, DeviceSink status, CertificateStore keyProvider, CertificateRequestBuilder cryptoProvider, CallbackExecutor executor, ClientInfo deviceInfo) {
        super(context);
        this.callback = callback;
        this.request = request;
        this.status = status;
        this.keyProvider = keyProvider;
        this.cryptoProvider = cryptoProvider;
        this.executor = executor;
        this.deviceInfo = deviceInfo;

        // Unlike the other tasks, the timeout does not use a TimeoutTask. It sends an
        // OPERATION_TIMED_OUT ErrorEvent for this task to the flow's request handler.
        onTimeout = new Runnable() {
            @Override
            public final void run() {
                SendAuthAnswerTask.this.context.context.requestHandler.handleEvent(new AuthStateMachine.ErrorEvent(SendAuthAnswerTask.this, Error.OPERATION_TIMED_OUT));
            }
        };
    }

    @Override
    final Object buildRequest() {
        int n = stateIndex + 125;
        stateCounter = n % 128;
        Object owner = ownerClass;
        n = stateCounter + 45;
        stateIndex = n % 128;
        return owner;
    }

    @Override
    final Object buildResult() {
        final ApiMessage message = new ApiMessage();
        // The operation id is set whatever the sink's code is.
        message.operation = request.getId();
        // With a nonzero code the message keeps only its operation id and is still passed to the
        // builder.
        if (status.code == 0) {
            int n = stateIndex + 69;
            stateCounter = n % 128;
            message.deviceId = request.transactionId;
            // One slot per text box, filled later in the same order as getTextBoxes.
            String[] attributes = new String[request.getTextBoxes().size()];
            String password = null;
            AuthButton selectedButton = request.selectedButton;
            if (n % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            // The button label goes into sessionId. The PIN is taken only when the button says one
            // is required.
            if (selectedButton != null) {
                message.sessionId = selectedButton.getLabel();
                if (selectedButton.isPinRequired()) {
                    n = stateIndex + 25;
                    stateCounter = n % 128;
                    password = selectedButton.pin;
                }
            }
            for (int i = 0; i < attributes.length; i++) {
                attributes[i] = ((TextBox) request.getTextBoxes().get(i)).getUserResponse();
            }
            message.attributes = attributes;

            // The PIN bytes use the platform default charset. Any exception is recorded as the
            // generic error code, with its message formatted into the generic text.
            if (password != null) {
                try {
                    message.payload = context.taskRunner.eSocket.companyCert.transformWithPublicKey(true, password.getBytes());
                } catch (Exception ex) {
                    status.code = ErrorCode.GENERIC.code;
                    status.message = String.format(ErrorCode.GENERIC.message, ex.getMessage());
                }
            }

            // Without an owner name the stored certificate signs the answer
            String subject = request.ownerName;
            final FensatiaCertificate certificate;
            if (subject == null || subject.length() == 0) {
                // The stored certificate gives its common name as version and signs with a SHA-1
                // digest.
                certificate = keyProvider.getCertificate();
                message.version = certificate.commonName;
                message.signer = new AbstractSigner() {
                    @Override
                    public byte[] sign(byte[] data) throws Exception {
                        return certificate.sign(new Sha1Digest(), data);
                    }
                };
                n = stateIndex + 85;
                stateCounter = n % 128;
            } else {
                try {
                    // With an owner name, a new codec reads both the private key and the
                    // certificate record from the same owner-name bytes, and that pair then signs
                    // with SHA-1.
                    MessageCodec codec = cryptoProvider.createRequest();
                    byte[] sbjBytes = this.request.ownerName.getBytes();
                    final AsymmetricKeyParameter privateKey = codec.readKeyParameters(sbjBytes);
                    byte[] try2Decrypt = codec.readRecord(sbjBytes);
                    certificate = new FensatiaCertificate(new ByteArrayInputStream(try2Decrypt), false, privateKey);
                    message.version = certificate.commonName;
                    message.signer = new AbstractSigner() {
                        @Override
                        public byte[] sign(byte[] data) throws Exception {
                            return certificate.sign(new Sha1Digest(), data);
                        }
                    };
                } catch (Exception ex) {
                    // On failure, version and signer stay unset, and the sink's generic error goes
                    // to the builder along with the message.
                    status.code = ErrorCode.GENERIC.code;
                    status.message = String.format(ErrorCode.GENERIC.message, ex.getMessage());
                }
            }

            if (request.answered) {
                n = stateCounter + 117;
                stateIndex = n % 128;
                if (n % 2 != 0) {
                    int length = ((Object[]) null).length;
                }
            }
            // Options are added only when the request is answered and its selected button allows
            // multifactor. For maker M and model X the label is "M X".
            if (request.answered && (request.selectedButton != null && request.selectedButton.multifactorAllowed)) {
                message.options = new ApiMessage.Options();
                message.options.enabled = request.requiresDualAnswer;
                message.options.required = request.branding.required;
                message.options.optionSigner = request.branding.signer;
                message.options.label = String.format("%s %s", deviceInfo.getManufacturer(), deviceInfo.getModel());
            }

            // Identity is copied only when the request carries a context.
            AuthContext identity = request.context;
            if (identity != null) {
                message.identity = new ApiMessage.Identity();
                message.identity.value = identity.value;
                message.identity.name = identity.name;
            }
        }

        // Runs even when an earlier step set an error, so the builder gets the sink's current code
        // and message.
        return services.buildAuthAnswer(message, status);
    }

    @Override
    final void fail(final Error error) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                callback.onError(new ServiceImpl(context), error, request);

                SdkLogger.log(3, SdkLogger.joinMessage(new String[]{"sendAuthAnswer", "onError"}) + " - " + error.toString());
            }
        });

        super.fail(error);
        int n = stateCounter + 3;
        stateIndex = n % 128;
    }

    /** The server accepted the answer: the callback hears of it on the executor. */
    final void deliverSuccess() {
        executor.execute(new SuccessDelivery(this));
    }

    /**
     * Returns the id of the flow's current request.
     */
    final String getTag() {
        int n = stateCounter + 19;
        stateIndex = n % 128;
        String tag = context.request.id;
        if (n % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return tag;
    }

    // Counters updated on every call; their parity selects the guarded branches
    static int stateCounter = 1;
    static final Object ownerClass = SendAuthAnswerTask.class;
    static int stateIndex;

    static {
        // Class setup gives stateIndex (1 + 61) % 128 = 62.
        int n = stateCounter + 61;
        stateIndex = n % 128;
    }

    /**
     * Runnable that keeps the task. When run, it passes the callback a fresh ServiceImpl for the
     * flow plus the answered request, then logs sendAuthAnswer and onSuccess at debug level.
     */
    static final class SuccessDelivery implements Runnable {
        final SendAuthAnswerTask task;

        SuccessDelivery(SendAuthAnswerTask owner) {
            task = owner;
        }

        @Override
        public final void run() {
            SendAuthAnswerTask answerTask = task;
            answerTask.callback.onSuccess(new ServiceImpl(task.context), task.request);

            String[] names = {"sendAuthAnswer", "onSuccess"};
            SdkLogger.logDebug(names);

            int i = stateIndex + 111;
            stateCounter = i % 128;
            if (i % 2 != 0) {
                return;
            }
            int j = 46 / 0;
        }

        private static int stateCounter = 1;
        private static int stateIndex;
    }
}
