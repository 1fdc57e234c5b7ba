package com.fensatia.sdk.internal;

/**
 * Content of one transaction prompt; attributeList and extras start as empty arrays rather than
 * null, while choices starts null.
 */
public final class TransactionDetails {
	public String transactionId;
	public String subject;
	public String message;
	public SecurityPolicy status;
	public TextBoxData[] attributeList = new TextBoxData[0];
	public Choice[] choices;
	public NameValueSource[] extras = new NameValueSource[0];
}
