/**
 * Stand-in for the async task-orchestration library's worker interface (that library is not served by any
 * registry): the unit of work that a {@link com.jd.platform.async.wrapper.WorkerWrapper} runs.
 */
package com.jd.platform.async.callback;

import com.jd.platform.async.wrapper.WorkerWrapper;

import java.util.Map;

/**
 * A worker: computes a result from its parameter.
 *
 * @param <T> parameter type
 * @param <V> result type
 */
public interface IWorker<T, V> {

	/**
	 * Does the work.
	 *
	 * @param param the wrapper's parameter
	 * @param allWrappers every wrapper of the run, by id
	 * @return the result
	 */
	V action(T param, Map<String, WorkerWrapper> allWrappers);

	/**
	 * The result reported when the action fails or does not run in time.
	 */
	V defaultValue();
}
