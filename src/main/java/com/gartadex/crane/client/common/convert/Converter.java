package com.gartadex.crane.client.common.convert;

/**
 * Implementations parse raw strings; all but BooleanConverter throw on malformed input.
 */
public interface Converter<T> {

	/**
	 * 转换
	 * 
	 * @param rawValue Raw string
	 * @return Target object by string and property's type
	 */
	T convertTo(String rawValue);


}
