package com.lc.ibps.base.core.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.ReflectionUtils;

/**
 * 对象判空、深拷贝与类型继承判断。
 */
public class BeanUtils {

	/**
	 * True for null, a blank string, and an empty collection, map or array.
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof String) {
			return StringUtils.isBlank((String) o);
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		return false;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/**
	 * Deep copy by serialization. Transient fields are not serialized, so they are copied over
	 * as references afterwards.
	 */
	public static Object copy(Object o) {
		Object copy = SerializationUtils.clone((Serializable) o);
		ReflectionUtils.doWithFields(o.getClass(), f -> {
			ReflectionUtils.makeAccessible(f);
			f.set(copy, f.get(o));
		}, (Field f) -> Modifier.isTransient(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()));
		return copy;
	}

	public static boolean isInherit(Class<?> cls, Class<?> parentClass) {
		return parentClass.isAssignableFrom(cls);
	}
}
