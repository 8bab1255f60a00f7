/*
 * Writes each worker's outcome to the log: a success goes out at debug level, checked first so the
 * message is built only when debug is on, and a failure goes out as a warning.
 */
package com.lc.ibps.bpmn.async.jd;

import com.jd.platform.async.callback.ICallback;
import com.jd.platform.async.worker.WorkResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callback of the engine's workers: logs each worker's outcome.
 */
public class DefaultCallback<T, R> implements ICallback<DefaultEntity<T, R>, R> {
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultCallback.class);

	@Override
	public void result(boolean success, DefaultEntity<T, R> param, WorkResult<R> workResult) {
		Object input = param == null ? null : param.getInput();
		if (success) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Async work of {} done: {}", input, workResult.getResult());
			}
		} else {
			// SLF4J treats the extra last Throwable as the stack trace; the null check avoids
			// calling getMessage on a missing exception.
			LOGGER.warn("Async work of {} failed: {}", input, workResult.getEx() == null ? null : workResult.getEx().getMessage(), workResult.getEx());
		}
	}
}
