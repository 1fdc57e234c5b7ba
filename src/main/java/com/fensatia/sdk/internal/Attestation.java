package com.fensatia.sdk.internal;

/**
 * Public-field holder for a certificate id, a nonce and a signature value.
 */
public final class Attestation {
	public String certificateId;
	public String nonce;
	public String signatureValue;
}
