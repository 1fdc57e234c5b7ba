package com.fensatia.sdk.internal;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceInfoOps extends ProtocolBase
{
	/**
	 * This method builds the transport formatted string for the service_info message.
	 * 
	 * @param appInfo The id for the service in which the device is requesting information.
	 */
	public static Vector buildServiceInfo(AppInfo appInfo)
	{
		try
		{
			JSONObject params = new JSONObject();
			params.put("id", appInfo.id);

			JSONObject message = buildRequest("service_info", "1", params);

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

	/**
	 * This method uses the provided MessageCallback to pass on the service info received from the
	 * server.
	 * 
	 * @param callback The MessageCallback to which the appropriate method will be called.
	 * @param jsonString The transport message to be processed
	 */
	public static void handleServiceInfo(MessageCallback callback, String jsonString)
	{
		try
		{
			JSONObject data = extractData(jsonString);

			if (data != null)
			{
				AppInfo appInfo = new AppInfo();

				appInfo.id = data.getString("id");
				appInfo.version = data.getString("version");

				// Unlike the registered services list, "info" is mandatory here.
				JSONObject info = data.getJSONObject("info");
				appInfo.name = info.getString("name");
				appInfo.hostname = info.getString("hostname");
				appInfo.port = info.getInt("port");
				appInfo.esocketProtocolVersion = info.getInt("esocket_protocol_version");

				callback.onAppUpdate(appInfo);
			}
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
