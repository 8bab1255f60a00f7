package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.MDC;

/**
 * 日志上下文（MDC）工具类。
 */
public class LogUtil {

	/**
	 * Replaces the thread's MDC with the given map; null clears it.
	 */
	public static void setMDC(Map<String, String> mdc) {
		if (mdc == null) {
			MDC.clear();
		} else {
			MDC.setContextMap(mdc);
		}
	}

	public static Map<String, String> getMDC() {
		return MDC.getCopyOfContextMap();
	}
}
