/*
 * Holds an RSA private key in CRT form and turns it to and from a byte stream. writeTo emits eight
 * BigIntegers in a fixed order: modulus, public exponent, private exponent, p, q, dP, dQ and qInv.
 * Each goes out as an unsigned 16-bit length followed by its two's-complement bytes. readFrom
 * reads them back in that same order into a new RsaCrtParams. isValid accepts the key only when
 * all eight values are non-zero, so the zero-filled starting params fail it until readFrom
 * replaces them.
 */
package com.fensatia.sdk.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public class SerializableRsaPrivateCrtKey extends SerializableKey {
    protected RsaCrtParams crtParams = new RsaCrtParams(BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);

    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SerializableRsaPrivateCrtKey other = (SerializableRsaPrivateCrtKey)obj;
        // The same params object, including both being null, counts as equal without comparing any
        // field.
        if (this.crtParams == other.crtParams)
            return true;
        if (crtParams == null)
            return false;
        // Equality rests on the isPrivate flag and on the modulus, p, q, dP, dQ and qInv, each
        // compared with BigInteger.equals.
        if (crtParams.isPrivate != other.crtParams.isPrivate)
            return false;
        if (!crtParams.modulus.equals(other.crtParams.modulus))
            return false;
        if (!crtParams.p.equals(other.crtParams.p))
            return false;
        if (!crtParams.q.equals(other.crtParams.q))
            return false;
        if (!crtParams.dP.equals(other.crtParams.dP))
            return false;
        if (!crtParams.dQ.equals(other.crtParams.dQ))
            return false;
        if (!crtParams.qInv.equals(other.crtParams.qInv))
            return false;
        return true;
    }

    public int hashCode() {
        int result = crtParams != null ? crtParams.hashCode() : 0;
        // A null params object hashes to 395.
        result += 395;
        return result;
    }

    public String toString() {
        return "SerializableRSAPrivateCrtKeyParameters{" +
                "rSAPrivateCrtKeyParameters=" + crtParams +
                '}';
    }

    @Override
    public final void writeTo(DataOutputStream dout) throws IOException {
        byte[] bytes;

        // toByteArray gives the minimal big-endian two's-complement form, which always has at
        // least one byte, so each written length is non-zero; readFrom depends on this field order
        // staying unchanged.
        bytes = crtParams.modulus.toByteArray();
        dout.writeShort(bytes.length);
        dout.write(bytes);

        bytes = crtParams.publicExponent.toByteArray();
        dout.writeShort(bytes.length);
        dout.write(bytes);

        bytes = crtParams.privateExponent.toByteArray();
        dout.writeShort(bytes.length);
        dout.write(bytes);

        bytes = crtParams.p.toByteArray();
        dout.writeShort(bytes.length);
        dout.write(bytes);

        bytes = crtParams.q.toByteArray();
        dout.writeShort(bytes.length);
        dout.write(bytes);

        bytes = crtParams.dP.toByteArray();
        dout.writeShort(bytes.length);
        dout.write(bytes);

        bytes = crtParams.dQ.toByteArray();
        dout.writeShort(bytes.length);
        dout.write(bytes);

        bytes = crtParams.qInv.toByteArray();
        dout.writeShort(bytes.length);
        dout.write(bytes);
    }

    @Override
    public final void readFrom(DataInputStream din) throws IOException {
        byte[] bytes;

        // Each length is read unsigned, from 0 to 65535. readFully throws EOFException if the
        // stream ends before that many bytes. A zero length would make the BigInteger constructor
        // throw NumberFormatException.
        bytes = new byte[din.readUnsignedShort()];
        din.readFully(bytes);
        BigInteger n = new BigInteger(bytes);

        bytes = new byte[din.readUnsignedShort()];
        din.readFully(bytes);
        BigInteger e = new BigInteger(bytes);

        bytes = new byte[din.readUnsignedShort()];
        din.readFully(bytes);
        BigInteger dInts = new BigInteger(bytes);

        bytes = new byte[din.readUnsignedShort()];
        din.readFully(bytes);
        BigInteger p = new BigInteger(bytes);

        bytes = new byte[din.readUnsignedShort()];
        din.readFully(bytes);
        BigInteger q = new BigInteger(bytes);

        bytes = new byte[din.readUnsignedShort()];
        din.readFully(bytes);
        BigInteger dP = new BigInteger(bytes);

        bytes = new byte[din.readUnsignedShort()];
        din.readFully(bytes);
        BigInteger dQ = new BigInteger(bytes);

        bytes = new byte[din.readUnsignedShort()];
        din.readFully(bytes);
        BigInteger qInv = new BigInteger(bytes);

        // Params are replaced only after all eight values are read, so a failure partway through
        // leaves the previous params in place.
        this.crtParams = new RsaCrtParams(n, e, dInts, p, q, dP, dQ, qInv);
    }

    @Override
    public final boolean isValid() {
        // A null params object is rejected before any field is touched.
        return crtParams != null
                && false == BigInteger.ZERO.equals(crtParams.privateExponent)
                && false == BigInteger.ZERO.equals(crtParams.modulus)

                && false == BigInteger.ZERO.equals(crtParams.publicExponent)
                && false == BigInteger.ZERO.equals(crtParams.p)

                && false == BigInteger.ZERO.equals(crtParams.q)
                && false == BigInteger.ZERO.equals(crtParams.dP)

                && false == BigInteger.ZERO.equals(crtParams.dQ)
                && false == BigInteger.ZERO.equals(crtParams.qInv);
    }
}
