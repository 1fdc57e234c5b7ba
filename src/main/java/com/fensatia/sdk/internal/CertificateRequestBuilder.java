/*
 * Builds record-store access for one device and checks whether a stored certificate exists under a
 * given id, reporting problems as codes on a DeviceSink.
 */
package com.fensatia.sdk.internal;

final class CertificateRequestBuilder {

    private final String deviceId;
    private final RecordStoreManager certificateStore;
    private final BlockTransform config;

    CertificateRequestBuilder(String deviceId, RecordStoreManager certificateStore,
                              BlockTransform config) {
        super();
        this.deviceId = deviceId;
        this.certificateStore = certificateStore;
        this.config = config;
    }

    final DeviceSink fetchCertificate(String emCertId) {
        final DeviceSink packet = new DeviceSink();
        // A null or empty id, or a record that is found, leaves the packet with its default code
        // and message. Only a missing record or a store exception fills them in.
        if (emCertId != null && emCertId.length() != 0) {
            try {
                final byte[] data = createRequest().readRecord(emCertId.getBytes());
                if (data == null) {
                    packet.code = ErrorCode.NOT_FOUND.code;
                    packet.message = String.format(ErrorCode.NOT_FOUND.message, "certificate");
                }
            } catch (EntryException ex) {
                packet.code = ErrorCode.GENERIC.code;
                packet.message = String.format(ErrorCode.GENERIC.message, ex.getMessage());
            }
        }

        return packet;
    }

    final MessageCodec createRequest() throws EntryException {
        final ManagedRecordStoreConfig config = new ManagedRecordStoreConfig();

        if (null != this.certificateStore)
            config.recordStoreManager = this.certificateStore;

        config.translator = this.config;
        // The database name is "s" plus the device id with hyphens removed, so "ab-12-cd" gives
        // "sab12cd". deviceId must not be null.
        config.databaseName = new StringBuilder("s").append(deviceId.replace("-", "")).toString();

        return new MessageCodec(config);
    }
}
