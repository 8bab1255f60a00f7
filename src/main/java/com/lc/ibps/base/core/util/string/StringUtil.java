/*
 * Thin wrappers over the commons-lang3 checks, plus build. isNotEmpty counts whitespace as
 * content, while isBlank and isNotBlank do not.
 */
package com.lc.ibps.base.core.util.string;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具类。
 */
public class StringUtil {

	public static boolean isNotEmpty(String str) {
		return StringUtils.isNotEmpty(str);
	}

	public static boolean isBlank(String str) {
		return StringUtils.isBlank(str);
	}

	public static boolean isNotBlank(String str) {
		return StringUtils.isNotBlank(str);
	}

	/**
	 * Joins the values' text, e.g. build("#{p", 0, "}") gives "#{p0}".
	 */
	public static String build(Object... values) {
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			// A null value is appended as "null"; e.g. build("a", null) gives "anull".
			sb.append(value);
		}
		return sb.toString();
	}
}
