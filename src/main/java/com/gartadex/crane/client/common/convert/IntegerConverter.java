/*
 * Parses decimal text to an Integer; malformed, null or out-of-range input throws
 * NumberFormatException.
 */
package com.gartadex.crane.client.common.convert;

public class IntegerConverter implements Converter<Integer> {

	@Override
	public Integer convertTo(String value) {
		return Integer.parseInt(value);
	}

}
