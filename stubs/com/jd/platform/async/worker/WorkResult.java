/**
 * Stand-in for the async task-orchestration library's result holder (that library is not served by any
 * registry).
 */
package com.jd.platform.async.worker;

/**
 * Outcome of one worker: its result, and the exception when it failed.
 *
 * @param <V> result type
 */
public class WorkResult<V> {
	private final V result;
	private final boolean success;
	private final Exception ex;

	public WorkResult(V result, boolean success, Exception ex) {
		this.result = result;
		this.success = success;
		this.ex = ex;
	}

	public V getResult() {
		return result;
	}

	public boolean isSuccess() {
		return success;
	}

	public Exception getEx() {
		return ex;
	}
}
