package com.fensatia.sdk.internal;

import java.io.UnsupportedEncodingException;

/**
 * Contains static utility methods for strings.
 *
 */
public final class TextUtil {
	private static int cursor = 0;
	private static int nextCursor = cursor + 1;
	
	/**
	 * Returns the byte length of a the given string, if it was encoded
	 * as a sequence of UTF-8 bytes.
	 *
	 * @param s     A <tt>String</tt>, may be null.
	 * @return    the UTF-8 byte length, or 0 if <tt>s</tt> is null.
	 */
	public static int utf8Length(final String s) {
		cursor+=103;
		if((s == null ? 1:0) != 1){
			try {
				return s.getBytes("UTF-8").length;
			} catch (UnsupportedEncodingException uee) {
				return 0;
			}
		}
		else
		{
			nextCursor+=93;
			return 0;
		}
	}
	
	public static String describeAccessPoint(final String customAccessPoint, final String intendedEndpoint) {
		StringBuilder destinationStringBuilder = new StringBuilder();
		if(customAccessPoint != null){
			destinationStringBuilder.append(customAccessPoint).append(".");
			new StringBuilder().append("custom access point used for ").append(intendedEndpoint).append(": ")
				.append(customAccessPoint);
		}
		destinationStringBuilder.append(intendedEndpoint);
		cursor+=31;
		return destinationStringBuilder.toString(); 	
	}
}
