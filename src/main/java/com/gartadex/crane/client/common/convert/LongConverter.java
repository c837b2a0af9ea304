/*
 * Parses decimal text to a Long; malformed, null or out-of-range input throws
 * NumberFormatException.
 */
package com.gartadex.crane.client.common.convert;

public class LongConverter implements Converter<Long> {

	@Override
	public Long convertTo(String value) {
		return Long.parseLong(value);
	}

}
