/*
 * Decodes an incoming message vector into request objects and hands them to a MessageListener.
 * Element 0 is an Integer code that picks the case. Each case reads fields from fixed vector
 * positions, builds one holder and calls the matching listener method. The method returns true for
 * a known code and false otherwise, leaving the listener untouched. Wrong element types or short
 * vectors throw ClassCastException or ArrayIndexOutOfBoundsException.
 */
package com.fensatia.sdk.internal;

import java.util.Vector;

public final class MessageDispatcher {
	public static boolean dispatch(MessageListener listener, Vector v) {
		switch ((((Integer) v.elementAt(0)).intValue())) {
			case 12708: {
				AuthRequest auth = new AuthRequest();

				auth.requestId = (String) v.elementAt(1);
				auth.type = "auth";
				// The timestamp comes from index 2, and index 3 is not read in this case.
				auth.timestamp = ((Long) v.elementAt(2)).longValue();

				auth.details = new TransactionDetails();
				auth.details.subject = (String) v.elementAt(4);
				auth.details.message = (String) v.elementAt(5);

				{
					// Choice vectors sit at indices 6, 7 and 8. The array reaches the last
					// non-empty vector at 7 or 8, so a set vector at 8 gives 3. Empty vectors leave
					// null entries.
					int maxChoices = ((Vector) v.elementAt(7)).isEmpty() ? 1 : 2;
					if (!((Vector) v.elementAt(8)).isEmpty())
						maxChoices = 3;

					Choice[] choices = new Choice[maxChoices];
					// The slot fixes the category: index 6 is positive, 7 negative and 8 neutral.
					String[] categories = new String[] { "positive", "negative", "neutral" };

					for (int i = 0; i < choices.length; i++) {
						Vector displayChoice = (Vector) v.elementAt(i + 6);
						if (!displayChoice.isEmpty()) {
							choices[i] = new Choice();
							choices[i].label = (String) displayChoice.elementAt(0);
							choices[i].category = categories[i];

							// A second element of 1 adds a single pin action; any other value
							// leaves actions empty.
							boolean pinRequired = ((Integer) displayChoice.elementAt(1)).intValue() == 1;
							choices[i].actions = pinRequired ? new String[] { "pin" } : new String[0];
						}
					}

					auth.details.choices = choices;
				}

				{
					// Index 12 holds one vector per form field, ordered label, text, max size, min
					// size, constraints; an empty vector gives an empty array.
					Vector formFields = (Vector) v.elementAt(12);
					TextBoxData[] fields = new TextBoxData[formFields.size()];

					for (int i = 0; i < fields.length; i++) {
						Vector field = (Vector) formFields.elementAt(i);
						fields[i] = new TextBoxData();
						fields[i].label = (String) field.elementAt(0);
						fields[i].text = (String) field.elementAt(1);
						fields[i].maxSize = ((Integer) field.elementAt(2)).intValue();
						fields[i].minSize = ((Integer) field.elementAt(3)).intValue();
						fields[i].constraints = ((Integer) field.elementAt(4)).intValue();
					}

					auth.details.attributeList = fields;
				}

				// Extras are always empty for this message.
				auth.details.extras = new NameValueSource[0];
				listener.onAuth(auth);
				break;
			}
			case 12718: {
				StateChange status = new StateChange();
				// Reported to the listener with ok false and state registered.
				status.ok = false;
				status.state = "registered";

				listener.onHandshake(status);
				break;
			}
			case 12722: {
				CipherRequest request = new CipherRequest();
				// The key arrives as a hex string and is decoded to bytes.
				request.keyBytes = HexStringCodec.decodeHex((String) v.elementAt(1));
				// The Integer at index 2 is widened to long and converted to bytes by longToBytes.
				request.iv = ByteArrayUtil.longToBytes((long) ((Integer) v.elementAt(2)).intValue());
				request.enabled = (Boolean) v.elementAt(3);
				// The cast happens before the multiply, so the product is a long: 3,000,000
				// becomes 3,000,000,000 rather than wrapping as an int.
				request.ttlMillis = (long) ((Integer) v.elementAt(4)).intValue() * 1000;
				request.algorithm = (String) v.elementAt(5);
				// byteValue keeps only the low 8 bits, so for example 300 becomes 44.
				request.mode = ((Integer) v.elementAt(6)).byteValue();
				request.iterations = ((Integer) v.elementAt(7)).intValue();
				request.lifetimeMillis = (long) ((Integer) v.elementAt(8)).intValue() * 1000;
				request.blockSize = ((Integer) v.elementAt(9)).intValue();
				request.keyLength = ((Integer) v.elementAt(10)).intValue();
				listener.onOtp(request);
				break;
			}
			case 12679: {
				DisplayMessageRequest displayMessageRequest = new DisplayMessageRequest();
				displayMessageRequest.message = (String) v.elementAt(1);
				listener.onAuthUnavailable(displayMessageRequest);
				// Both calls happen, in this order, for the same message.
				listener.onDisplayComplete();
				break;
			}
			case 12693: {
				TokenHolder holder = new TokenHolder();
				// The token is read from index 2; index 1 is not used here.
				holder.token = (String) v.elementAt(2);
				listener.onTrustToken(holder);
				break;
			}
			case 12692:
				listener.onReset();
				break;
			case 12709: {
				PingRequest ping = new PingRequest();
				ping.token = (String) v.elementAt(1);
				listener.onPing();
				break;
			}
			// Unknown codes fall through without touching the listener.
			default:
				return false;
		}

		return true;
	}
}
