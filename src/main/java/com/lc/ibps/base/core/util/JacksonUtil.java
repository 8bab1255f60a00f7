/*
 * Reads and writes JSON with one shared ObjectMapper. Jackson's checked processing errors are
 * wrapped in IllegalArgumentException. toMap returns an empty map for any text that isEmpty
 * accepts, instead of parsing it.
 */
package com.lc.ibps.base.core.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON读写工具类。
 */
public class JacksonUtil {
	/**
	 * Unknown properties are ignored when reading, and beans with no properties serialize as {}
	 * instead of failing. All calls share this mapper.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	public static String toJsonString(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * A blank text gives an empty map.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMap(String json) {
		// E.g. "null", "{}" and "  " each give a new empty HashMap. Any other text must be a JSON
		// object, or toBean throws.
		return isEmpty(json) ? new HashMap<>() : toBean(json, HashMap.class);
	}

	public static <T> T toBean(String json, Class<T> cls) {
		try {
			return MAPPER.readValue(json, cls);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> List<T> toList(String json, Class<T> cls) {
		try {
			// Builds the type List of cls, so each element becomes a cls instance rather than a
			// map.
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, cls));
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * True for blank text and for "null", "{}" and "[]".
	 */
	public static boolean isEmpty(String json) {
		// The text is trimmed first, so " [] " also counts as empty.
		return StringUtils.isBlank(json) || StringUtils.equalsAny(json.trim(), "null", "{}", "[]");
	}
}
