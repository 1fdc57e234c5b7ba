package com.fensatia.sdk.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the protocol operations to send a list of certificate pins and receive the
 * certificates to add or remove. These operations require v1.4 of the protocol.
 */
public final class CertPinsOps extends ReceiptProtocol
{
	private static final ProtocolVersion protocolVersion = new ProtocolVersion("1.4");

	/**
	 * This method builds the transport formatted string for the Certificate Pins message.
	 * 
	 * @param version The protocol version
	 * @param pinList The pins
	 * @throws UnsupportedVersionException If the version is older than 1.4
	 */
	public static Vector buildCertPins(ProtocolVersion version, CertPinList pinList)
					throws UnsupportedVersionException
	{
		// Checked first, so an old version throws before the pin list is read.
		if (!version.isAtLeast(protocolVersion))
			throw new UnsupportedVersionException();

		try
		{
			JSONObject params = new JSONObject();
			JSONArray services = new JSONArray();
			// Every pin must be a String or the cast throws ClassCastException. An empty list
			// sends an empty "cert_list" array.
			Iterator it = pinList.pins.iterator();
			while (it.hasNext())
			{
				// Each pin becomes an object of the form {"id": pin}, in iteration order.
				String id = (String) it.next();
				JSONObject service = new JSONObject();
				service.put("id", id);
				services.put(service);
			}
			params.put("cert_list", services);

			JSONObject message = wrapRequest("cert_pins",
							version.toString(), params);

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
	 * This method uses the provided MessageListener to pass on the certificate updates received
	 * from the server.
	 * 
	 * @param callback The MessageListener to which the appropriate method will be called.
	 * @param jsonString The transport message to be processed
	 */
	public static void handleCertUpdate(MessageListener callback, String jsonString)
	{
		try
		{
			if (isSignedMessage(jsonString))
			{
				CertUpdate info = new CertUpdate();
				JSONObject docObj = new JSONObject(jsonString);
				// The payload is keyed by the value of the message's "name" field.
				JSONObject payload = docObj.getJSONObject(docObj.getString("name"));

				// Process additions to the message
				JSONArray adds = payload.optJSONArray("add");
				if (adds != null)
				{
					List certAddList = new ArrayList();
					for (int i = 0; i < adds.length(); i++)
					{
						// Each entry must be a JSON object; any other value throws an uncaught
						// ClassCastException.
						JSONObject certAdd = (JSONObject) adds.get(i);
						String id = certAdd.getString("id");
						String certificate = certAdd.getString("certificate");
						// Entries keep the server's order. Each needs both "id" and "certificate",
						// otherwise the whole update is rejected.
						certAddList.add(new CertUpdate.CertEntry(id, certificate));
					}
					info.added = certAddList;
				}

				// Process deletions to the update
				JSONArray removes = payload.optJSONArray("remove");
				if (removes != null)
				{
					List certRemoveList = new ArrayList();
					for (int i = 0; i < removes.length(); i++)
					{
						// Only "id" is read from each removal entry.
						JSONObject certRemove = (JSONObject) removes.get(i);
						String id = certRemove.getString("id");
						certRemoveList.add(id);
					}
					info.removed = certRemoveList;
				}
				callback.onCertPins(info);
			}
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
