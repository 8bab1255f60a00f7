/*
 * Converts a value to a required type with Spring's type conversion.
 */
package com.lc.ibps.base.core.util;

import org.springframework.beans.SimpleTypeConverter;

/**
 * 类型转换工具类。
 */
public class ConvertUtil {

	public static <T> T convertValueIfNecessary(Object value, Class<T> requiredType) {
		// Builds a new converter on every call, using Spring's default property editors; e.g. "5"
		// converted to Integer.class gives 5.
		return new SimpleTypeConverter().convertIfNecessary(value, requiredType);
	}
}
