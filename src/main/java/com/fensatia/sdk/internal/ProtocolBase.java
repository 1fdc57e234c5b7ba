package com.fensatia.sdk.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for protocol operations whose responses carry a receipt and a data payload.
 */
public class ProtocolBase extends BaseProtocol
{
	/**
	 * Returns the "data" object for a success receipt and null for any other result. It throws
	 * RuntimeException if "receipt" or "result" is missing, or if a failed receipt lacks
	 * "protocol_version" or "name".
	 */
	protected static JSONObject extractData(String jsonString)
	{
		try
		{
			JSONObject docObj = new JSONObject(jsonString);

			JSONObject receipt = docObj.getJSONObject("receipt");
			if (receipt.getString("result").equals("success"))
			{
				JSONObject data = docObj.getJSONObject("data");
				return data;
			}
			else
			{
				// A failed receipt must still carry the protocol version and operation name.
				try
				{
					docObj.getString("protocol_version");
					docObj.getString("name");
					return null;
				}
				catch (JSONException e)
				{
					throw new RuntimeException(e.toString());
				}
			}
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Builds an envelope with the payload under the "data" field.
	 */
	protected static JSONObject buildRequest(String operationName, String protocolVersion,
					JSONObject dataPayload)
	{
		return buildEnvelope(operationName, protocolVersion, "data", dataPayload);
	}
}
