package com.lc.ibps.base.framework.validation.handler;

/**
 * 办理校验工具类。
 */
public class HandlerValidationUtil {

	/**
	 * Releases what the validator holds; a null validator (validation never started) is ignored.
	 */
	public static void processAfterInvoke(IHandlerValidator<?> validator) {
		if (validator != null) {
			validator.processAfterInvoke();
		}
	}
}
