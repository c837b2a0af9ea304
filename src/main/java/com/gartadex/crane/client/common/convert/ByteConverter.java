/*
 * Parses decimal text to a Byte; values outside -128 to 127 throw NumberFormatException.
 */
package com.gartadex.crane.client.common.convert;

public class ByteConverter implements Converter<Byte> {

	@Override
	public Byte convertTo(String value) {
		return Byte.parseByte(value);
	}

}
