/*
 * Callbacks a service channel calls for each decoded message; many receive the parsed request
 * object. Implementations must supply every handler except onReset and onDisplayComplete, which do
 * nothing by default.
 */
package com.fensatia.sdk.internal;

import java.util.Vector;

/** Receives the decoded messages of a service channel. */
public interface MessageListener {
    void onAuthAnswerResult(PingRequest result);

    void onAuth(AuthRequest request);

    void onTrustToken(TokenHolder holder);

    void onNotify(Notice notice);

    void onTData(TDataEventInput input);

    void onTDataEvent();

    void onHandshake(StateChange change);

    void onOtp(CipherRequest update);

    void onAuthUnavailable(DisplayMessageRequest info);

    void onAuthInvalid();

    void onSignup();

    void onCreateCsr(ProtocolMessage message);

    void onGenerateCertificate();

    void onStoreCertificate(StoreCertificateRequest request);

    void onStoreCertificateStatus();

    void onCheckCertificate(ServerConfig config);

    void onCheckCertificateStatus();

    void onCertFingerprint(RoleGrants grants);

    void onCertPins(CertUpdate update);

    void onContext(ConfigDocument config);

    void onContextAnswer();

    void onContextFailed();

    /**
     * The only handler that returns a value, an Object for the ping.
     */
    Object onPing();

    /**
     * Receives the raw decoded vector rather than a parsed object.
     */
    boolean handleMessage(Vector vector);

    /** Legacy messages without an action here. */
    default void onReset() {
    }

    default void onDisplayComplete() {
    }
}
