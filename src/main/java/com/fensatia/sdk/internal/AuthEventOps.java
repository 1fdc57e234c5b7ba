package com.fensatia.sdk.internal;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthEventOps extends ProtocolBase
{
	/**
	 * This method builds the transport formatted string for the auth event message.
	 * 
	 * @param authInfo The authentication information
	 */
	public static Vector buildAuthEvent(AuthEvent authInfo)
	{
		try
		{
			JSONObject params = new JSONObject();
			// Null fields are omitted from the JSON rather than sent as null.
			params.put("service_id", authInfo.serviceId);
			params.put("auth_id", authInfo.authId);
			params.put("event", authInfo.state);

			// The version is always "1"; the pair below starts with the integer 13568.
			JSONObject message = buildRequest("auth_event", "1", params);

			Vector vec = new Vector();
			vec.addElement(13568);
			vec.addElement(message.toString());
			return vec;
		}
		catch (JSONException jsonException)
		{
			throw new RuntimeException(jsonException.toString());
		}
	}
}
