package com.lc.ibps.bpmn.async.jd;

import com.jd.platform.async.executor.Async;
import com.jd.platform.async.wrapper.WorkerWrapper;

import java.util.Objects;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts chains of worker wrappers and waits for them to end.
 * Without an executor the chains run on a shared default pool of daemon threads that grows as needed, so a
 * chain started from inside another chain's worker never waits for a free thread.
 */
public class AsyncEngine {
	private static final Logger LOGGER = LoggerFactory.getLogger(AsyncEngine.class);

	private static final ThreadPoolExecutor DEFAULT_EXECUTOR = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
			new SynchronousQueue<Runnable>(), new ThreadFactory() {
				private final AtomicInteger count = new AtomicInteger();

				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "bpmn-async-" + count.incrementAndGet());
					thread.setDaemon(true);
					return thread;
				}
			});

	private AsyncEngine() {
	}

	/**
	 * Runs the wrappers, then the wrappers that depend on them, and waits until all have run or the timeout
	 * has passed.
	 *
	 * @param timeout milliseconds to wait
	 * @param executor the pool to run on; null for the default pool
	 * @param wrappers the wrappers to start
	 * @return true when everything ran within the timeout
	 * @throws InterruptedException when the calling thread is interrupted while waiting
	 */
	@SuppressWarnings("rawtypes")
	public static boolean execute(long timeout, ThreadPoolExecutor executor, WorkerWrapper... wrappers) throws InterruptedException {
		boolean done = Async.beginWork(timeout, Objects.isNull(executor) ? DEFAULT_EXECUTOR : executor, wrappers);
		if (!done) {
			LOGGER.warn("Async work not finished within {} ms.", timeout);
		}
		return done;
	}
}
