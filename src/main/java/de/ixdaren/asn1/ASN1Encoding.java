package de.ixdaren.asn1;

public interface ASN1Encoding
{
	/**
	 * Basic Encoding Rules.
	 */
	final static String  BER = "BER";

	final static String  DL = "DL";

	/**
	 * Distinguished Encoding Rules.
	 */
	final static String  DER = "DER";
}
