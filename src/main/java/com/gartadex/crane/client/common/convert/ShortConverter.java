/*
 * Parses decimal text to a Short; values outside -32768 to 32767 throw NumberFormatException.
 */
package com.gartadex.crane.client.common.convert;

public class ShortConverter implements Converter<Short> {

	@Override
	public Short convertTo(String value) {
		return Short.parseShort(value);
	}

}
