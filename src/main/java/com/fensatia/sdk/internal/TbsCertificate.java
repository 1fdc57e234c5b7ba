/*
 * Builds the to-be-signed fields of an X.509 certificate from an already decoded vector of its
 * elements. They are read in a fixed order: optional version, serial number, signature algorithm,
 * issuer, validity, subject and public key info, then tagged optional fields.
 */
package com.fensatia.sdk.internal;

import java.math.BigInteger;
import java.util.Date;
import java.util.Vector;

/**
 * The TBS (to be signed) part of an X.509 certificate.
 * 
 * @see Extensions 
 */
public final class TbsCertificate
{
	public final int version;
	public final BigInteger serialNumber;
	public final SequenceValue signature;
	public final Name issuer;
	public final Date notBefore;
	public final Date notAfter;
	public final Name subject;
	public final SubjectPublicKeyInfo subjectPublicKeyInfo;
	public byte[] issuerUniqueId;
	public byte[] subjectUniqueId;
	public Extensions extensions;

	public TbsCertificate(Vector tbsVector)
	{
		int i = 0;
		// A leading ValuePair is the explicit version tag, so a stored value of 2 gives version 3;
		// without it, the vector starts at the serial number.
		if (tbsVector.elementAt(i) instanceof ValuePair)
		{
			ValuePair vp = (ValuePair)tbsVector.elementAt(i);
			version = ((BigInteger)vp.result).intValue() + 1; // explicit version tag, stored as its value + 1
			++i;
		}
		else
		{
			version = 0; // no version tag
		}

		serialNumber = (BigInteger)tbsVector.elementAt(i++);
		signature = new SequenceValue((Vector)tbsVector.elementAt(i++));
		issuer = new Name((Vector)tbsVector.elementAt(i++));
		Vector validityVector = (Vector)tbsVector.elementAt(i++);
		notBefore = (Date)validityVector.elementAt(0);
		notAfter = (Date)validityVector.elementAt(1);
		subject = new Name((Vector)tbsVector.elementAt(i++));
		subjectPublicKeyInfo = new SubjectPublicKeyInfo((Vector)tbsVector.elementAt(i));

		// tagged optional fields follow the subject public key info
		for (int j = tbsVector.size() - i - 1; j > 0; --j)
		{
			ValuePair vp = (ValuePair)tbsVector.elementAt(i + j);
			switch (vp.code)
			{
			case 1:
				issuerUniqueId = (byte[])vp.result;
				break;
			case 2:
				subjectUniqueId = (byte[])vp.result;
				break;
			case 3: // extensions [3]
				extensions = new Extensions((Vector)vp.result);
				break;
			}
		}
	}
}
