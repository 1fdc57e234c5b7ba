package com.fensatia.sdk.internal;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the protocol operations for the store certificate status message. These
 * operations require v1.2 of the protocol.
 */
public final class StoreCertificateStatusOps extends ReceiptProtocol
{
	/**
	 * Operations in this class refuse any negotiated protocol version below this one.
	 */
	private static final ProtocolVersion protocolVersion = new ProtocolVersion("1.2");

	/**
	 * This method builds the transport formatted string for the store certificate status message.
	 * 
	 * @param version The protocol version
	 * @param info The certificate id and alias
	 * @param deviceSink Passed on to the request wrapper
	 * @throws UnsupportedVersionException If the version is older than 1.2
	 */
	public static Vector buildStoreCertificateStatus(ProtocolVersion version, StoreCertificateRequest info,
					DeviceSink deviceSink)
					throws UnsupportedVersionException
	{
		// Checked before any JSON is built, so an old version fails with no partial message.
		if (!version.isAtLeast(protocolVersion))
			throw new UnsupportedVersionException();

		try
		{
			JSONObject params = new JSONObject();
			params.put("store_certificate_id", info.certificateId);
			params.put("alias", info.alias);
			JSONObject message = wrapSignedRequest("store_certificate_status",
					version.toString(), params, deviceSink);

			// The result is a pair: the integer 16384 first, then the JSON text of the signed
			// request.
			Vector vec = new Vector();
			vec.addElement(16384);
			vec.addElement(message.toString());
			return vec;
		}
		catch (JSONException jsonException)
		{
			// Only the exception's text is kept, so the original stack trace is lost.
			throw new RuntimeException(jsonException.toString());
		}
	}

	/**
	 * This method uses the provided MessageListener to notify when the Store Certificate Status was
	 * successfully received by the server. The certificate id and alias are read from the payload
	 * but not passed on.
	 * 
	 * @param callback The MessageListener to which the appropriate method will be called.
	 * @param jsonString The transport message to be processed
	 */
	public static void handleStoreCertificateStatus(MessageListener callback, String jsonString)
	{
		try
		{
			// A non-success receipt produces no callback and no exception.
			if (isSignedMessage(jsonString))
			{
				StoreCertificateRequest info = new StoreCertificateRequest();
				JSONObject docObj = new JSONObject(jsonString);
				// The payload sits under the key named by the message's own "name" field.
				JSONObject payload = docObj.getJSONObject(docObj.getString("name"));
				// A payload missing either field throws before the listener is notified, even
				// though the values are not passed on.
				info.certificateId = payload.getString("store_certificate_id");
				info.alias = payload.getString("alias");

				callback.onStoreCertificateStatus();
			}
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
