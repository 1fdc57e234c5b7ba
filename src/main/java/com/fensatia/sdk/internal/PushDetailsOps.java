package com.fensatia.sdk.internal;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushDetailsOps extends ProtocolBase
{
	/**
	 * This method builds the transport formatted string for the push details message.
	 * 
	 * @param pushDetails The push details
	 */
	public static Vector buildPushDetails(PushDetails pushDetails)
	{
		try
		{
			JSONObject params = new JSONObject();
			// Null fields are omitted; the version is always "1", and the pair starts with 13568.
			params.put("push_type", pushDetails.pushType);
			params.put("push", pushDetails.push);
			params.put("app_id", pushDetails.appId);

			JSONObject message = buildRequest("push_details", "1", params);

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
