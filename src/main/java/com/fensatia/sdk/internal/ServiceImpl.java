/*
 * Exposes one service to SDK callers as a facade over a single ConnectionFlow. Getters read fields
 * of that flow directly. Most operations create a task bound to the flow's session store and check
 * preconditions in a fixed order: connection state, then registration via hasHost, then field
 * presence and size. A failing check makes the task fail with an Error; otherwise the task is
 * appended to the flow's chain and run. OTP, certificate pinner and secure data skip the chain and
 * hand a delivery object to the task's executor, while equality and hashing rest on the service id
 * alone.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.EmCert;
import com.fensatia.sdk.Error;
import com.fensatia.sdk.SecureData;
import com.fensatia.sdk.Service;
import com.fensatia.sdk.Signup;
import com.fensatia.sdk.TData;
import com.fensatia.sdk.callback.CertificatePinnerCallback;
import com.fensatia.sdk.callback.OtpCallback;
import com.fensatia.sdk.callback.PingCallback;
import com.fensatia.sdk.callback.SecureDataCallback;
import com.fensatia.sdk.callback.SignupCallback;
import com.fensatia.sdk.callback.TDataCallback;
import com.fensatia.sdk.callback.TrustTokenCallback;

import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;

public final class ServiceImpl implements Service {
    /**
     * The one flow this service wraps; all getters, operations and equality go through it.
     */
    private ConnectionFlow context;

    public ServiceImpl(ConnectionFlow context) {
        this.context = context;
    }

    @Override
    public final String getServiceId() {
        SdkLogger.log(3, "getServiceId");
        return context.request.id;
    }

    @Override
    public final String getName() {
        SdkLogger.log(3, "getName");
        return context.getTag();
    }

    @Override
    public final EmCert getEmCert() {
        SdkLogger.log(3, "getEmCert");
        
        ConnectionFlow ctx = this.context;
        // An absent certificate gives an empty common name, and an absent chain gives an empty
        // list rather than null.
        FensatiaCertificate certificate = ctx.eventLog.getCertificate();
        String commonName = certificate == null ? "" : certificate.commonName;

        byte[] certChain = ctx.eventLog.getCertBytes();
        List<Certificate> certificates = certChain != null
            ? CertificateUtil.parseCertificates(certChain)
            : Collections.<Certificate>emptyList();

        return new EmCertData(commonName, certificates);
    }

    @Override
    public final boolean isRegistered() {
        SdkLogger.log(3, "isRegistered");
        return this.context.hasHost;
    }

    @Deprecated
    @Override
    public final void ping(PingCallback callback) {
        SdkLogger.log(3, "ping");

        // Unlike the other callback checks, this one throws IllegalArgumentException instead of
        // NullPointerException.
        if (null == callback) {
            throw new IllegalArgumentException(SdkLogger.joinMessage("PingCallback not set"));
        }

        ConnectionFlow flowCtx = this.context;
        PingTask pingTask = new PingTask(flowCtx, callback, flowCtx.sessionStore);
        
        // A state counter of 3 or more counts as connected. Below that, the task fails at once
        // with SDK_DISCONNECTED and is never queued.
        boolean canConnect = 3 <= flowCtx.stateCounter.get();

        if (!canConnect) {
            pingTask.fail(Error.SDK_DISCONNECTED);
        } else {
            // buildChain supplies the flow's preceding steps, and the task is appended as the next
            // link before the whole chain runs.
            flowCtx.buildChain().setNext(pingTask).run();
        }
    }

    @Override
    public final void signup(Signup signup, SignupCallback callback) {
        SdkLogger.log(3, "signup");

        ConnectionFlow flowCtx = context;

        // A null signup throws NullPointerException here, and callback is never checked for null.
        KeyValue keyValue = new KeyValue();
        keyValue.key = signup.getSignupCode();
        keyValue.value = signup.getCredential();

        SignupTask signupTask = new SignupTask(flowCtx, callback, keyValue, flowCtx.sessionStore);

        // Checks run in order (connection, missing code, oversized credential), so only the first
        // failing condition is reported.
        boolean stateCheckPassed = 3 <= flowCtx.stateCounter.get();
        if (!stateCheckPassed) {
            signupTask.fail(Error.SDK_DISCONNECTED);
        } else {
            if (null == keyValue.key) {
                Error error = Error.FIELD_NOT_SET;
                error.setMessage(String.format("Field '%s' has not been set", "signupCode"));
                signupTask.fail(error);
            } else if (TextUtil.utf8Length(keyValue.value) > 4096) {
                Error error = Error.FIELD_EXCEEDS_MAX_SIZE;
                error.setMessage(String.format("Field '%s' exceeds maximum size limit of %s", "credential", "4096KB"));
                signupTask.fail(error);
            } else {
                flowCtx.buildChain().setNext(signupTask).run();
            }
        }
    }

    @Override
    public final void sendTData(TData tData, TDataCallback callback) {
        SdkLogger.log(3, "tData");

        ConnectionFlow flowCtx = this.context;

        TDataEventInput eventInput = new TDataEventInput();
        eventInput.payload = tData.getPayload();

        TDataTask sendTData = new TDataTask(flowCtx, callback, eventInput, flowCtx.sessionStore);
            
        boolean stateCheckPassed = 3 <= flowCtx.stateCounter.get();
        if (!stateCheckPassed) {
            sendTData.fail(Error.SDK_DISCONNECTED);
        } else {
            // Registration is checked before the payload, so an unregistered service reports
            // SERVICE_UNREGISTERED even when the payload is null.
            if (!flowCtx.hasHost) {
                sendTData.fail(Error.SERVICE_UNREGISTERED);
            } else if (null == eventInput.payload) {
                Error error = Error.FIELD_NOT_SET;
                error.setMessage(String.format("Field '%s' has not been set", "payload"));
                sendTData.fail(error);
            } else if (TextUtil.utf8Length(eventInput.payload) > 4096) {
                Error error = Error.FIELD_EXCEEDS_MAX_SIZE;
                error.setMessage(String.format("Field '%s' exceeds maximum size limit of %s", "payload", "4096KB"));
                sendTData.fail(error);
            } else {
                flowCtx.buildChain().setNext(sendTData).run();
            }
        }
    }

    @Override
    public final void getOtp(OtpCallback callback) {
        SdkLogger.log(3, "getOtp");
        if (null == callback) {
            throw new NullPointerException(SdkLogger.joinMessage("OtpAnswerCallback not set"));
        }

        ConnectionFlow flowCtx = context;
        OtpImpl otpImpl = new OtpImpl(flowCtx, callback, flowCtx.sessionStore, flowCtx.channel);
        // This method has no connection-state check. Exactly one delivery is handed to the
        // listener executor, and no chain runs.
        if (!flowCtx.hasHost) {
            Error error = Error.SERVICE_UNREGISTERED;
            otpImpl.listener.execute(
                new OtpImpl.ErrorDelivery(otpImpl, error)
            );
        } else if (!otpImpl.isReadyToSubmit()) {
            Error error = Error.SERVICE_OTP_UNAVAILABLE;
            otpImpl.listener.execute(
                new OtpImpl.ErrorDelivery(otpImpl, error)
            );
        } else {
            otpImpl.listener.execute(
                new OtpImpl.SuccessDelivery(otpImpl)
            );
        }
    }

    @Override
    public final void getTrustToken(TrustTokenCallback callback) {
        SdkLogger.log(3, "getTrustToken");
        if (null == callback) {
            throw new NullPointerException(SdkLogger.joinMessage("TrustTokenCallback not set"));
        }
        ConnectionFlow flowCtx = context;
        TrustTokenTask trustTokenTask = new TrustTokenTask(flowCtx, callback, flowCtx.sessionStore);
        // Same gating as ping plus registration, written with early returns.
        boolean stateCheckPassed = 3 <= flowCtx.stateCounter.get();
        if (!stateCheckPassed) {
            trustTokenTask.fail(Error.SDK_DISCONNECTED);
            return;
        }
        if (!flowCtx.hasHost) {
            trustTokenTask.fail(Error.SERVICE_UNREGISTERED);
            return;
        }
        flowCtx.buildChain().setNext(trustTokenTask).run();
    }

    @Override
    public final void getCertificatePinner(CertificatePinnerCallback callback) {
        SdkLogger.log(3, "getTrustToken");
        if (null == callback) {
            throw new NullPointerException(SdkLogger.joinMessage("CertificatePinnerCallback not set"));
        }

        ConnectionFlow flowCtx = context;
        if (!flowCtx.hasHost) {
            PinnerCallbackContext pinner = new PinnerCallbackContext(flowCtx, callback, flowCtx.sessionStore);
            Error error = Error.SERVICE_UNREGISTERED;
            pinner.listener.execute(
                pinner.new PinnerGotoError(error)
            );
            return;
        }

        // The server-reported protocol version for this service id decides support. A version
        // passing isAtLeast against 1.2 gets a hostname pinner over the connection pool, and any
        // other gets OPERATION_NOT_SUPPORTED.
        PropertyStore serverSettings = flowCtx.serverSettings;
        ProtocolVersion version = new ProtocolVersion(serverSettings.getProperty(flowCtx.request.id));
        if (version.isAtLeast(new ProtocolVersion("1.2"))) {
            PinnerCallbackContext pinner = new PinnerCallbackContext(flowCtx, callback, flowCtx.sessionStore);
            HostnameCertificatePinner certPinner = new HostnameCertificatePinner(flowCtx.connectionPool);
            pinner.listener.execute(
                pinner.new PinnerGotoInitial(certPinner)
            );
        } else {
            PinnerCallbackContext pinner = new PinnerCallbackContext(flowCtx, callback, flowCtx.sessionStore);
            Error error = Error.OPERATION_NOT_SUPPORTED;
            pinner.listener.execute(
                pinner.new PinnerGotoError(error)
            );
        }
    }

    @Override
    public final void getSecureData(SecureDataCallback callback) {
        SdkLogger.log(3, "getSecureData");
        if (null == callback) {
            throw new NullPointerException(SdkLogger.joinMessage("SecureDataCallback not set"));
        }
        ConnectionFlow flowCtx = context;

        SecureDataRequest req = new SecureDataRequest(flowCtx, callback, flowCtx.sessionStore);
        // Secure data already held by the flow is delivered through the request's executor, with
        // no state check.
        if (!flowCtx.hasHost) {
            Error error = Error.SERVICE_UNREGISTERED;
            req.lockRef.execute(
                new ErrorNotifier(req, error)
            );
        } else {
            SecureData sd = flowCtx.secureData;
            req.lockRef.execute(
                new SuccessNotifier(req, sd)
            );
        }
    }

    @Override
    public final String toString() {
        ConnectionFlow flowCtx = this.context;
        String tag = flowCtx.getTag();
        // Falls back to the service id when the tag is null or empty.
        if (tag != null && tag.length() != 0) {
            return flowCtx.getTag();
        }
        return flowCtx.request.id;
    }

    @Override
    public final boolean equals(Object obj) {
        // The same reference falls through to return true. Otherwise instances are equal only when
        // their request ids match, and null fails the instanceof test.
        if (this == obj) {
            // instances are equal
        } else if (!(obj instanceof ServiceImpl)) {
            return false;
        } else {
            ConnectionFlow myContext = this.context;
            ConnectionFlow otherContext = ((ServiceImpl) obj).context;
            String otherServiceId = otherContext.request.id;
            if (!otherServiceId.equals(myContext.request.id)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses only request.id, as equals does, so equal instances hash alike. For an id whose
        // hashCode is 1, the result is 17*31+1 = 528.
        return 17 * 31 + this.context.request.id.hashCode();
    }

}
