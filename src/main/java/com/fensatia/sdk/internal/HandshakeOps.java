package com.fensatia.sdk.internal;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public final class HandshakeOps extends ProtocolBase
{
	/**
	 * This method builds the transport formatted string for the handshake message.
	 * 
	 * @param info The application and device information
	 */
	public static Vector buildHandshake(HandshakeInfo info)
	{
		try
		{
			// org.json drops a key when it is put with a null value, so null info fields are
			// omitted from the handshake.
			JSONObject params = new JSONObject();

			// Application Information
			params.put("version", info.version);
			params.put("app_type", info.appType);
			params.put("os_privilege", info.osPrivilege);
			params.put("os_version", info.osVersion);
			params.put("os_type", info.osType);
			params.put("device_language", info.deviceLanguage);
			params.put("device_make", info.deviceMake);
			params.put("device_model", info.deviceModel);
			params.put("application_version", info.applicationVersion);
			params.put("application_name", info.applicationName);
			params.put("application_package", info.applicationPackage);
			params.put("application_build", info.applicationBuild);
			params.put("provider_id", info.providerId);
			params.put("os_privilege_context", info.osPrivilegeContext);

			// The protocol version is always "1" here, whatever version was negotiated.
			JSONObject message = buildRequest("handshake", "1", params);

			// The pair holds the integer 13568, then the JSON text.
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
	 * This method uses the provided MessageCallback to notify when the authorization count was
	 * successfully received by the server.
	 * 
	 * @param callback The MessageCallback to which the appropriate method will be called.
	 * @param jsonString The transport message to be processed
	 */
	public static void handleHandshake(MessageCallback callback, String jsonString)
	{
		try
		{
			// This is null on a failed receipt, so onSuccess is not called.
			JSONObject data = extractData(jsonString);

			if (data != null)
			{
				AuthCountHolder authCountHolder = new AuthCountHolder();
				// A missing or non-integer "auth_count" throws before onSuccess, although the
				// count is not passed on.
				authCountHolder.authCount = data.getInt("auth_count");
				callback.onConnected();
			}
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
