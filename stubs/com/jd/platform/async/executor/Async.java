/**
 * Stand-in for the async task-orchestration library's entry point (that library is not served by any
 * registry): starts wrappers on a thread pool and waits for them and everything that depends on them.
 */
package com.jd.platform.async.executor;

import com.jd.platform.async.wrapper.WorkerWrapper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the given wrappers at once, then each wrapper that depends on them as soon as all its dependencies
 * have finished (whatever their outcome), each on the executor.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class Async {

	private Async() {
	}

	/**
	 * Starts the wrappers and waits until every wrapper reachable from them has run, or until the timeout
	 * passes; wrappers that have not started by then are skipped and their callbacks get a TimeoutException.
	 *
	 * @param timeout milliseconds to wait
	 * @param executorService the pool the workers run on
	 * @param workerWrappers the wrappers to start (null ones are ignored)
	 * @return true when everything ran within the timeout
	 * @throws InterruptedException when the waiting thread is interrupted
	 */
	public static boolean beginWork(long timeout, ExecutorService executorService, WorkerWrapper... workerWrappers) throws InterruptedException {
		Map<String, WorkerWrapper> all = new LinkedHashMap<>();
		Deque<WorkerWrapper> pending = new ArrayDeque<>();
		if (workerWrappers != null) {
			for (WorkerWrapper wrapper : workerWrappers) {
				if (wrapper != null) {
					pending.add(wrapper);
				}
			}
		}
		while (!pending.isEmpty()) {
			WorkerWrapper<?, ?> wrapper = pending.poll();
			if (all.putIfAbsent(wrapper.getId(), wrapper) == null) {
				pending.addAll(wrapper.getNextWrappers());
			}
		}
		if (all.isEmpty()) {
			return true;
		}

		CountDownLatch latch = new CountDownLatch(all.size());
		AtomicBoolean stopped = new AtomicBoolean(false);
		for (WorkerWrapper wrapper : workerWrappers) {
			if (wrapper != null) {
				submit(executorService, wrapper, all, latch, stopped);
			}
		}
		boolean done = latch.await(timeout, TimeUnit.MILLISECONDS);
		if (!done) {
			stopped.set(true);
			for (WorkerWrapper wrapper : all.values()) {
				wrapper.skip(new TimeoutException("Not run within " + timeout + " ms"));
			}
		}
		return done;
	}

	private static void submit(ExecutorService executorService, WorkerWrapper<?, ?> wrapper, Map<String, WorkerWrapper> all, CountDownLatch latch,
			AtomicBoolean stopped) {
		executorService.execute(() -> {
			if (stopped.get() || !wrapper.work(all)) {
				return;
			}
			latch.countDown();
			for (WorkerWrapper<?, ?> next : wrapper.getNextWrappers()) {
				if (next.isReady()) {
					submit(executorService, next, all, latch, stopped);
				}
			}
		});
	}
}
