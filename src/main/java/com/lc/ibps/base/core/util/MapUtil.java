/*
 * Null-safe reads from a map: a null map acts like a map that lacks the key.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

/**
 * Map取值工具类。
 */
public class MapUtil {

	public static Object get(Map<String, ?> map, String key) {
		return map == null ? null : map.get(key);
	}

	public static String getString(Map<String, ?> map, String key) {
		Object value = get(map, key);
		return value == null ? null : String.valueOf(value);
	}

	public static Integer getInteger(Map<String, ?> map, String key, int defaultValue) {
		String value = getString(map, key);
		// A missing or blank value gives the default; e.g. " 12 " gives 12, while "1.5" throws
		// NumberFormatException.
		return value == null || value.isBlank() ? defaultValue : Integer.valueOf(value.trim());
	}
}
