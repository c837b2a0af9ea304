/*
 * Parses text to a Boolean: true only for "true" in any case, otherwise false.
 */
package com.gartadex.crane.client.common.convert;

public class BooleanConverter implements Converter<Boolean> {

	@Override
	public Boolean convertTo(String value) {
		return Boolean.parseBoolean(value);
	}

}
