/**
 * Stand-in for the async task-orchestration library's wrapper (that library is not served by any registry):
 * binds a worker to its parameter and callback, and to the wrappers it depends on and that depend on it.
 */
package com.jd.platform.async.wrapper;

import com.jd.platform.async.callback.ICallback;
import com.jd.platform.async.callback.IWorker;
import com.jd.platform.async.worker.WorkResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One node of a run: it runs at most once, after every wrapper it depends on has finished.
 *
 * @param <T> parameter type
 * @param <V> result type
 */
@SuppressWarnings("rawtypes")
public class WorkerWrapper<T, V> {
	private static final Logger LOGGER = LoggerFactory.getLogger(WorkerWrapper.class);
	private static final int INIT = 0;
	private static final int WORKING = 1;
	private static final int FINISHED = 2;
	private static final int SKIPPED = 3;

	private final String id = UUID.randomUUID().toString();
	private final IWorker<T, V> worker;
	private final ICallback<T, V> callback;
	private final T param;
	private final List<WorkerWrapper<?, ?>> dependWrappers;
	private final List<WorkerWrapper<?, ?>> nextWrappers = new CopyOnWriteArrayList<>();
	private final AtomicInteger state = new AtomicInteger(INIT);
	private volatile WorkResult<V> workResult;

	private WorkerWrapper(IWorker<T, V> worker, ICallback<T, V> callback, T param, List<WorkerWrapper<?, ?>> dependWrappers) {
		this.worker = worker;
		this.callback = callback;
		this.param = param;
		this.dependWrappers = Collections.unmodifiableList(dependWrappers);
	}

	public String getId() {
		return id;
	}

	public List<WorkerWrapper<?, ?>> getNextWrappers() {
		return nextWrappers;
	}

	private boolean isFinished() {
		return state.get() == FINISHED;
	}

	/**
	 * True when every wrapper this one depends on has finished.
	 */
	public boolean isReady() {
		for (WorkerWrapper<?, ?> depend : dependWrappers) {
			if (!depend.isFinished()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs the worker unless this wrapper has already started or been skipped, and reports the outcome to the
	 * callback: the action's value on success, the default value and the exception on failure.
	 *
	 * @return whether this call ran the worker
	 */
	public boolean work(Map<String, WorkerWrapper> allWrappers) {
		if (!state.compareAndSet(INIT, WORKING)) {
			return false;
		}
		try {
			V result = worker.action(param, allWrappers);
			workResult = new WorkResult<>(result, true, null);
		} catch (Exception e) {
			workResult = new WorkResult<>(worker.defaultValue(), false, e);
		}
		state.set(FINISHED);
		report();
		return true;
	}

	/**
	 * Marks a wrapper that has not started as skipped and reports the default value with the given cause.
	 *
	 * @return whether this wrapper was skipped by this call
	 */
	public boolean skip(Exception cause) {
		if (!state.compareAndSet(INIT, SKIPPED)) {
			return false;
		}
		workResult = new WorkResult<>(worker.defaultValue(), false, cause);
		report();
		return true;
	}

	private void report() {
		try {
			callback.result(workResult.isSuccess(), param, workResult);
		} catch (Exception e) {
			LOGGER.warn("Callback of wrapper {} failed: {}", id, e.getMessage(), e);
		}
	}

	/**
	 * Builds a wrapper; {@link #depend} makes it run after the given wrappers (null ones are ignored).
	 */
	public static class Builder<W, C> {
		private IWorker<W, C> worker;
		private ICallback<W, C> callback;
		private W param;
		private final List<WorkerWrapper<?, ?>> depends = new ArrayList<>();

		public Builder<W, C> worker(IWorker<W, C> worker) {
			this.worker = worker;
			return this;
		}

		public Builder<W, C> callback(ICallback<W, C> callback) {
			this.callback = callback;
			return this;
		}

		public Builder<W, C> param(W param) {
			this.param = param;
			return this;
		}

		public Builder<W, C> depend(WorkerWrapper<?, ?>... wrappers) {
			if (wrappers != null) {
				for (WorkerWrapper<?, ?> wrapper : wrappers) {
					if (wrapper != null && !depends.contains(wrapper)) {
						depends.add(wrapper);
					}
				}
			}
			return this;
		}

		public WorkerWrapper<W, C> build() {
			WorkerWrapper<W, C> wrapper = new WorkerWrapper<>(worker, callback, param, new ArrayList<>(depends));
			for (WorkerWrapper<?, ?> depend : depends) {
				depend.nextWrappers.add(wrapper);
			}
			return wrapper;
		}
	}
}
