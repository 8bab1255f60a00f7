package com.lc.ibps.base.core.util;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.optional.Pair;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 异常分析工具类。
 */
public class ExceptionUtil {

	/**
	 * Returns the state of the exception (a BaseException's state, else empty) and the message
	 * of its root cause. A null exception gives two nulls.
	 */
	public static Pair<String, String> analysisCauseWithState(Exception e) {
		if (e == null) {
			return Pair.of(null, null);
		}
		String state = e instanceof BaseException ? String.valueOf(((BaseException) e).getState()) : "";
		Throwable root = ExceptionUtils.getRootCause(e);
		return Pair.of(state, root.getMessage() == null ? root.getClass().getName() : root.getMessage());
	}
}
