package com.fensatia.sdk.internal;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the protocol operations to signup a device using the supplied signup code.
 * Sending a credential along with the signup code requires v1.5 of the protocol.
 */
public final class SignupOps extends ReceiptProtocol
{
	private static final ProtocolVersion protocolVersion = new ProtocolVersion("1.5");

	/**
	 * This method builds the transport formatted string for the signup message.
	 * 
	 * @param version The protocol version
	 * @param encryptedSignupCode The signup code and optional credential
	 * @throws UnsupportedVersionException If a credential is given and the version is older than 1.5
	 */
	public static Vector buildSignupRequest(ProtocolVersion version, KeyValue encryptedSignupCode)
					throws UnsupportedVersionException
	{
		try
		{
			JSONObject params = new JSONObject();
			params.put("signup_code", encryptedSignupCode.key);

			// A null or empty credential is left out, so a plain signup code works on any protocol
			// version.
			if (encryptedSignupCode.value != null && encryptedSignupCode.value.length() != 0)
			{
				// The version is only checked when a credential is present; "signup_code" is
				// already set, but the message is discarded when this throws.
				if (!version.isAtLeast(protocolVersion))
					throw new UnsupportedVersionException();

				params.put("credential", encryptedSignupCode.value);
			}
			// The message carries the caller's version, not the 1.5 minimum.
			JSONObject message = wrapRequest("signup", version.toString(), params);

			Vector vec = new Vector();
			vec.addElement(16384);
			vec.addElement(message.toString());
			return vec;
		}
		catch (JSONException jsonException)
		{
			throw new RuntimeException(jsonException.toString());
		}
	}

	/**
	 * This method uses the provided MessageListener to notify when the signup response carries a
	 * payload.
	 * 
	 * @param callback The MessageListener to which the appropriate method will be called.
	 * @param jsonString The transport message to be processed
	 */
	public static void handleSignupResponse(MessageListener callback, String jsonString)
	{
		// There is no receipt check here, unlike the receipt-based handlers.
		try
		{
			JSONObject docObj = new JSONObject(jsonString);
			// A missing "name" field or payload raises JSONException, which is rethrown as
			// RuntimeException.
			JSONObject payload = docObj.getJSONObject(docObj.getString("name"));
			if (payload != null)
			{
				callback.onSignup();
			}
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
