/*
 * Parses text to a Float; null throws NullPointerException and malformed text throws
 * NumberFormatException.
 */
package com.gartadex.crane.client.common.convert;

public class FloatConverter implements Converter<Float> {

	@Override
	public Float convertTo(String value) {
		return Float.parseFloat(value);
	}

}
