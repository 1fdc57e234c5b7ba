/*
 * Turns SDK objects into outgoing service-channel messages in the form of the negotiated protocol,
 * each returned as a plain Object. Builders that take a DeviceSink receive the outcome of the
 * local step along with the data for the reply.
 */
package com.fensatia.sdk.internal;

/** Builds a service channel's outgoing messages; null where the negotiated protocol has none. */
interface MessageBuilder {
    Object buildAuthReply(Notice reply);

    Object buildAuthAnswer(ApiMessage message, DeviceSink sink);

    /**
     * From here on, the builders may throw UnsupportedVersionException instead of building a
     * message.
     */
    Object buildSignup(KeyValue keyValue) throws UnsupportedVersionException;

    Object buildTrustToken();

    Object buildHandshake();

    Object buildOtp();

    Object buildTDataEvent(TDataEventInput input) throws UnsupportedVersionException;

    Object buildGenerateCertificate(Attestation attestation, DeviceSink sink) throws UnsupportedVersionException;

    Object buildStoreCertificateStatus(StoreCertificateRequest request, DeviceSink sink) throws UnsupportedVersionException;

    Object buildCheckCertificateStatus(ServerConfig config, DeviceSink sink) throws UnsupportedVersionException;

    Object buildCertFingerprint(RoleGrants grants) throws UnsupportedVersionException;

    Object buildCertPins(CertPinList certPinList) throws UnsupportedVersionException;

    Object buildContextAnswer(Profile profile, DeviceSink sink) throws UnsupportedVersionException;
}
