/**
 * Stand-in for the async task-orchestration library's callback interface (that library is not served by any
 * registry): told the outcome of a worker.
 */
package com.jd.platform.async.callback;

import com.jd.platform.async.worker.WorkResult;

/**
 * Receives the result of a worker once it has run (or failed, or timed out).
 *
 * @param <T> parameter type
 * @param <V> result type
 */
public interface ICallback<T, V> {

	/**
	 * Called once with the worker's outcome.
	 *
	 * @param success whether the action returned normally
	 * @param param the wrapper's parameter
	 * @param workResult the result (the worker's default value and the exception on failure)
	 */
	void result(boolean success, T param, WorkResult<V> workResult);
}
