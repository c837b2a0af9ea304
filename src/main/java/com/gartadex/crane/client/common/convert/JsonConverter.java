/*
 * Turns a raw string param into an object of toType with one shared Jackson ObjectMapper, which is
 * thread-safe once configured.
 */
package com.gartadex.crane.client.common.convert;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Reads JSON text as toType; malformed text throws IllegalArgumentException.
 */
public class JsonConverter<T> implements Converter<T> {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Class<T> toType;

	public JsonConverter() {
	}

	public JsonConverter(Class<T> toType) {
		this.toType = toType;
	}

	public void setToType(Class<T> toType) {
		this.toType = toType;
	}

	@Override
	public T convertTo(String rawValue) {
		try {
			// For example {"a":7} read as a Map gives a map with key a and value 7; toType must be
			// set before the first call.
			return MAPPER.readValue(rawValue, toType);
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot read " + rawValue + " as " + toType.getName(), e);
		}
	}

}
