package com.fensatia.sdk.internal;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegisteredServicesOps extends ProtocolBase
{
	/**
	 * This method builds the transport formatted string for the registered services status message.
	 * 
	 * @param appListUpdate The service information
	 */
	public static Vector buildRegisteredServices(AppListUpdate appListUpdate)
	{
		try
		{
			JSONObject params = new JSONObject();
			JSONArray services = new JSONArray();

			// A null services array throws NullPointerException. An empty one sends "services":
			// [].
			for (int i = 0; i < appListUpdate.services.length; i++)
			{
				JSONObject service = new JSONObject();
				service.put("id", appListUpdate.services[i].id);
				service.put("version", appListUpdate.services[i].version);
				services.put(service);
			}
			params.put("services", services);

			JSONObject message = buildRequest("registered_services_status",
							"1", params);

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
	 * This method uses the provided MessageCallback to pass on the list of services for which the
	 * device is registered.
	 * 
	 * @param callback The MessageCallback to which the appropriate method will be called.
	 * @param jsonString The transport message to be processed
	 */
	public static void handleRegisteredServices(MessageCallback callback, String jsonString)
	{
		try
		{
			// This is null on a failed receipt, and then no update is delivered.
			JSONObject data = extractData(jsonString);

			if (data != null)
			{
				AppListUpdate appListUpdate = new AppListUpdate();
				JSONArray servicesJSON = data.getJSONArray("services");
				// The array length matches the server list, so every slot is filled below.
				AppInfo services[] = new AppInfo[servicesJSON.length()];

				for (int i = 0; i < servicesJSON.length(); i++)
				{
					JSONObject serviceJSON = servicesJSON.getJSONObject(i);
					services[i] = new AppInfo();
					services[i].id = serviceJSON.getString("id");
					services[i].version = serviceJSON.getString("version");

					// "info" is optional per service. When it is present, all four of its fields
					// are required and port and protocol version must be integers.
					if (serviceJSON.has("info"))
					{
						JSONObject info = serviceJSON.getJSONObject("info");
						services[i].name = info.getString("name");
						services[i].hostname = info.getString("hostname");
						services[i].port = info.getInt("port");
						services[i].esocketProtocolVersion = info.getInt("esocket_protocol_version");
					}
				}

				appListUpdate.services = services;
				callback.onAppsSynced(appListUpdate);
			}
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
