package com.fensatia.sdk.internal;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrustTokenOps extends ReceiptProtocol
{
	private static final ProtocolVersion protocolVersion = new ProtocolVersion("1.0");

	/**
	 * This method builds the transport formatted string for the trust token message.
	 * 
	 * @param version The protocol version
	 */
	public static Vector buildTrustTokenRequest(ProtocolVersion version)
	{
		// The trust token request carries an empty parameter object.
		JSONObject params = new JSONObject();
		JSONObject message = wrapRequest("trust_token", version.toString(),
				params); 

		// The pair holds the integer 16384, then the JSON text.
		Vector vec = new Vector();
		vec.addElement(16384);
		vec.addElement(message.toString());
		return vec;
	}

	/**
	 * This method uses the provided MessageListener to pass on the trust token received from the
	 * server.
	 * 
	 * @param callback The MessageListener to which the appropriate method will be called.
	 * @param jsonString The transport message to be processed
	 */
	public static void handleTrustTokenResponse(MessageListener callback, String jsonString)
	{
		// There is no receipt check; a missing "token" string surfaces as RuntimeException.
		try
		{
			JSONObject docObj = new JSONObject(jsonString);
			JSONObject payload = docObj.getJSONObject(docObj.getString("name"));
			TokenHolder tokenHolder = new TokenHolder();
			tokenHolder.token = payload.getString("token");
			callback.onTrustToken(tokenHolder);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
