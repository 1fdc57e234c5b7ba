package com.fensatia.sdk.internal;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthDetailsOps extends ProtocolBase
{
	/**
	 * This method uses the provided MessageCallback to notify the SDK of the authentication details
	 * required to process an authentication request from the server.
	 * 
	 * @param callback The MessageCallback to which the appropriate method will be called.
	 * @param jsonString The transport message to be processed
	 */
	public static void handleAuthDetails(MessageCallback callback, String jsonString)
	{
		try
		{
			// This is null for a failed receipt, in which case no event is raised.
			JSONObject data = extractData(jsonString);

			if (data != null)
			{
				AuthEvent authInfo = new AuthEvent();
				// Both identifiers are required; either missing throws before the callback.
				authInfo.serviceId = data.getString("service_id");
				authInfo.authId = data.getString("auth_id");
				callback.onEvent(authInfo);
			}
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
