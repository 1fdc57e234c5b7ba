/*
 * Supplies the auth state machine with challenges. Each createChallenge call builds a fresh
 * CertificateRequestBuilder from the owner name and the stored record-store and key-wrapping
 * helpers, then fetches the certificate for the given authenticator id.
 */
package com.fensatia.sdk.internal;

final class DefaultRequestFactory implements AuthStateMachine.RequestFactory {

    private final RecordStoreManager recordStores;
    private final BlockTransform keyWrapping;

    DefaultRequestFactory(RecordStoreManager recordStores, BlockTransform keyWrapping) {
        this.recordStores = recordStores;
        this.keyWrapping = keyWrapping;
    }

    @Override
    public DeviceSink createChallenge(String authenticatorId, String ownerName) {
        return new CertificateRequestBuilder(ownerName, recordStores, keyWrapping).fetchCertificate(authenticatorId);
    }

}
