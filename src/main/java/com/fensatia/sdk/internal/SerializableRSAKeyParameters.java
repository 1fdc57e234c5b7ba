/*
 * Wraps RSA key parameters, a private flag with an exponent and a modulus, for storage. They are
 * streamed as the flag and then each number as a two-byte length plus its byte form. readFrom
 * builds a new parameter object from them, and isValid rejects a zero modulus or exponent, as
 * found in the default instance.
 */
package com.fensatia.sdk.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Serializable Key interface implementation RSAKeyParameters.
 */

public class SerializableRSAKeyParameters extends SerializableKey {
	protected AsymmetricKeyParameter rsaParams;

	/**
	 * Constructor
	 */

	public SerializableRSAKeyParameters() {
		this.rsaParams = new AsymmetricKeyParameter(true, BigInteger.ZERO, BigInteger.ZERO);
	}

	public SerializableRSAKeyParameters(final AsymmetricKeyParameter params) {
		this.rsaParams = new AsymmetricKeyParameter(true, BigInteger.ZERO, BigInteger.ZERO);
		// The placeholder built first is replaced at once, so a null argument leaves rsaParams
		// null.
		this.rsaParams = params;
	}

	public final AsymmetricKeyParameter getParams() {
		return this.rsaParams;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		} else {
			final SerializableRSAKeyParameters other = (SerializableRSAKeyParameters) obj;
			// Identical references, including both null, match; otherwise the flag, exponent and
			// modulus are compared.
			return this.rsaParams == other.rsaParams
					|| (this.rsaParams != null && this.rsaParams.isPrivate == other.rsaParams.isPrivate
							&& this.rsaParams.exponent.equals(other.rsaParams.exponent)
							&& this.rsaParams.modulus.equals(other.rsaParams.modulus));
		}
	}

	@Override
	public int hashCode() {
		return (this.rsaParams != null ? this.rsaParams.hashCode() : 0) + 395;
	}

	@Override
	public final void writeTo(final DataOutputStream out) throws IOException {
		final AsymmetricKeyParameter p = this.rsaParams;
		out.writeBoolean(p.isPrivate);
		// toByteArray gives the minimal two's-complement form that new BigInteger(byte[]) reads
		// back unchanged, so 65537 becomes the three bytes 01 00 01.
		byte[] bytes = p.exponent.toByteArray();
		out.writeShort(bytes.length);
		out.write(bytes);
		bytes = p.modulus.toByteArray();
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	@Override
	public final void readFrom(final DataInputStream in) throws IOException {
		final boolean b = in.readBoolean();
		byte[] bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		final BigInteger exponent = new BigInteger(bytes);
		bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		final BigInteger modulus = new BigInteger(bytes);
		// The arguments go in as flag, modulus, exponent, which is the reverse of the stream
		// order.
		this.rsaParams = new AsymmetricKeyParameter(b, modulus, exponent);
	}

	@Override
	public final boolean isValid() {
		final AsymmetricKeyParameter p = this.rsaParams;
		return p != null && !BigInteger.ZERO.equals(p.modulus) && !BigInteger.ZERO.equals(p.exponent);
	}

	@Override
	public String toString() {
		return "SerializableRSAKeyParameters{" + "rSAKeyParameters=" + this.rsaParams + '}';
	}
}
