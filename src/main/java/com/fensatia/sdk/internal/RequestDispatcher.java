/*
 * Answers request Vectors whose first element is an Integer message type: 65409 returns the
 * ResultSource's result, 65531 is validated and answered, and 65530 and unknown types give null.
 * Error replies are two-element Vectors of 65402 and a negative code.
 */
package com.fensatia.sdk.internal;

import java.util.Vector;

public class RequestDispatcher extends MessageBase implements ResponseSource
{
	ResultSource source;

	public RequestDispatcher(ResultSource source)
	{
		this.source = source;
	}

	/** Application messages go to subclasses; this one handles none. */
	boolean handleMessage(Vector vector)
	{
		return false;
	}

	public Object dispatch(Object request)
	{
		// Requires a Vector with an Integer at index 0; anything else throws ClassCastException.
		Vector msg = (Vector) request;
		Object response = null;

		switch (((Integer) msg.elementAt(0)).intValue())
		{
		case 65409:
			return source.getResult();
		case 65531:
			// Exactly four elements are required; e.g. a three-element message gets [65402, -2].
			if (msg.size() != 4)
			{
				Vector error = new Vector();
				error.addElement(Integer.valueOf(65402));
				error.addElement(Integer.valueOf(-2));
				return error;
			}

			// Elements 1 to 3 must be Integer, String and String, otherwise the reply is [65402,
			// -3].
			if (msg.elementAt(1) instanceof Integer && msg.elementAt(2) instanceof String && msg.elementAt(3) instanceof String)
			{
				try
				{
					Vector resultPayload = new Vector();
					resultPayload.addElement(Integer.valueOf(65402));
					resultPayload.addElement(Integer.valueOf(0));

					// The request fields are read; the second response slot stays empty
					((Integer) msg.elementAt(1)).intValue();
					msg.elementAt(2);
					msg.elementAt(3);
					response = new Object[] { resultPayload, null };
				}
				catch (Exception ex)
				{
					// Any exception here yields code Integer.MIN_VALUE.
					Vector error = new Vector();
					error.addElement(Integer.valueOf(65402));
					error.addElement(Integer.valueOf(Integer.MIN_VALUE));
					return error;
				}
			}
			else
			{
				Vector error = new Vector();
				error.addElement(Integer.valueOf(65402));
				error.addElement(Integer.valueOf(-3));
				return error;
			}

			break;
		// 65530 only checks that element 1 is an Integer, then returns null.
		case 65530:
			((Integer) msg.elementAt(1)).intValue();
			msg.elementAt(2);
			break;
		default:
			response = null;
			break;
		}

		return response;
	}

	@Override
	public final Object nextMessage()
	{
		// A fresh one-element Vector holding 65281 on every call.
		Vector trustedServerReadyMessage = new Vector();
		trustedServerReadyMessage.addElement(Integer.valueOf(65281));
		return trustedServerReadyMessage;
	}
}
