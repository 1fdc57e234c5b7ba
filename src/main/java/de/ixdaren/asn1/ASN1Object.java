/*
 * Serves as the base for ASN.1 values: each subclass supplies toASN1Primitive, and encoding,
 * hashing and equality all work on that primitive form. getEncoded writes the object into a byte
 * buffer through an ASN1OutputStream, or through a DER or DL stream when that encoding name is
 * passed.
 */
package de.ixdaren.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base class for implementing ASN.1 objects. All object implementation should override toASN1Primitive.
 */
public abstract class ASN1Object implements ASN1Encodable{


	public ASN1Object() {
	}

	/**
	 * Produce an object suitable for an ASN1OutputStream.
	 */
	public abstract ASN1Primitive toASN1Primitive();

	public byte[] getEncoded()
			throws IOException
	{
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		ASN1OutputStream   aOut = new ASN1OutputStream(bOut);

		aOut.writeObject(this);

		return bOut.toByteArray();
	}

	public byte[] getEncoded(String encoding)
			throws IOException
	{
		// Any name other than DER or DL, BER included, falls back to the default stream; a null
		// name throws NullPointerException.
		if (encoding.equals(ASN1Encoding.DER))
		{
			ByteArrayOutputStream   bOut = new ByteArrayOutputStream();
			DEROutputStream         dOut = new DEROutputStream(bOut);

			dOut.writeObject(this);

			return bOut.toByteArray();
		}
		else if (encoding.equals(ASN1Encoding.DL))
		{
			ByteArrayOutputStream   bOut = new ByteArrayOutputStream();
			DLOutputStream          dlOut = new DLOutputStream(bOut);

			dlOut.writeObject(this);

			return bOut.toByteArray();
		}

		return getEncoded();
	}

	/**
	 * Stays consistent with equals, because both are derived from the primitive form.
	 */
	public int hashCode()
	{
		return this.toASN1Primitive().hashCode();
	}

	public boolean equals(
			Object o)
	{
		if (this == o)
		{
			return true;
		}

		// Accepts any ASN1Encodable, so two different wrapper classes with equal primitives
		// compare as equal.
		if (!(o instanceof ASN1Encodable))
		{
			return false;
		}

		ASN1Encodable other = (ASN1Encodable)o;

		return this.toASN1Primitive().equals(other.toASN1Primitive());
	}

	protected static boolean hasEncodedTagValue(Object obj, int tagValue)
	{
		// Checks only the first byte, so an array starting with 4 matches tag value 4. An empty
		// array throws ArrayIndexOutOfBoundsException.
		return obj instanceof byte[] && ((byte[])obj)[0] == tagValue;
	}

	/**
	 * Returns the same result as toASN1Primitive.
	 */
	public ASN1Primitive toASN1Object()
	{
		return this.toASN1Primitive();
	}
}
