/*
 * Parses text to a Double; null throws NullPointerException and malformed text throws
 * NumberFormatException.
 */
package com.gartadex.crane.client.common.convert;

public class DoubleConverter implements Converter<Double> {

	@Override
	public Double convertTo(String value) {
		return Double.parseDouble(value);
	}

}
