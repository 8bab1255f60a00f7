/*
 * Keeps per-application Redis objects, reached through a RedissonClient, that meter asynchronous
 * work: a counter, a rate limiter and a bounded blocking queue, each named
 * com.lc.ibps.bpmn.concurrent.<appName>.<suffix>. initRateLimiter and initBoundedQueue create the
 * limiter and the queue and cache them in static maps keyed by that name. They must therefore run
 * before getRateLimiter, publishBounded or consumeBounded for the same appName. publishBounded
 * offers work into the cached queue and passes it to a caller-supplied retry function when it
 * cannot be queued, and consumeBounded polls work back out with a timeout.
 */
package com.lc.ibps.bpmn.async;

import com.google.common.collect.Maps;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.redisson.api.RAtomicLong;
import org.redisson.api.RBoundedBlockingQueue;
import org.redisson.api.RRateLimiter;
import org.redisson.api.RateIntervalUnit;
import org.redisson.api.RateType;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步redisson管理类
 * 
 */
public class AsyncRedissonManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(AsyncRedissonManager.class);
	private static final String CONCURRENT = "com.lc.ibps.bpmn.concurrent";
	public static final String CONCURRENT_SIZE = "concurrent-size";
	public static final String READ_TIMESTAMP = "read-timestamp";
	public static final String WAITING_QUEUE = "waiting-queue";
	public static final String SIZE = "s";
	public static final String QUEUE = "q";
	public static final String RATE_LIMITER = "rl";

	/**
	 * Static, so every instance in the JVM shares these caches; the keys are full object names,
	 * e.g. appName "bpm" gives "com.lc.ibps.bpmn.concurrent.bpm.q".
	 */
	private static final Map<String, RBoundedBlockingQueue<Object>> EXEC_BOUNDED_QUEUES = Maps.newConcurrentMap();
	private static final Map<String, RRateLimiter> RATE_LIMITERS = Maps.newConcurrentMap();

	private RedissonClient redissonClient;

	public AsyncRedissonManager(RedissonClient redissonClient) {
		this.redissonClient = redissonClient;
	}

	public RedissonClient getRedissonClient() {
		return this.redissonClient;
	}

	/**
	 * Not cached: each call looks the counter up by name ("com.lc.ibps.bpmn.concurrent.bpm.s" for
	 * appName "bpm"), so every caller with the same appName shares one Redis value.
	 */
	public RAtomicLong getSize(String appName) {
		String name = StringUtil.build(CONCURRENT, ".", appName, ".", SIZE);
		return redissonClient.getAtomicLong(name);
	}

	public void initRateLimiter(String appName, long rate, long rateInterval) {
		String name = StringUtil.build(CONCURRENT, ".", appName, ".", RATE_LIMITER);
		RRateLimiter rateLimiter = redissonClient.getRateLimiter(name);
		// OVERALL shares the permits among all clients that use this name, rateInterval is read as
		// seconds, and trySetRate keeps any rate already stored under the name.
		rateLimiter.trySetRate(RateType.OVERALL, rate, rateInterval, RateIntervalUnit.SECONDS);

		// Replaces any limiter cached earlier under this name; getRateLimiter returns null until
		// this has run.
		RATE_LIMITERS.put(name, rateLimiter);
	}

	public RRateLimiter getRateLimiter(String appName) {
		String name = StringUtil.build(CONCURRENT, ".", appName, ".", RATE_LIMITER);
		return RATE_LIMITERS.get(name);
	}

	public void initBoundedQueue(String appName, int capacity, List<Object> allDatas) {
		String name = StringUtil.build(CONCURRENT, ".", appName, ".", QUEUE);
		RBoundedBlockingQueue<Object> boundedBlockingQueue = redissonClient.getBoundedBlockingQueue(name);
		// trySetCapacity returns false when a capacity is already set. In that case the current
		// contents are read, the queue is deleted, and the call recurses with those contents, so
		// the new capacity takes effect and queued items survive. A capacity below the number of
		// queued items is raised to that number. On that path the allDatas argument is replaced by
		// the old contents.
		boolean trySetCapacity = boundedBlockingQueue.trySetCapacity(capacity);

		if (!trySetCapacity) {
			List<Object> all = boundedBlockingQueue.readAll();
			boundedBlockingQueue.delete();
			initBoundedQueue(appName, Math.max(capacity, all.size()), all);
		} else {
			LOGGER.warn("Queue trySetCapacity of '{}'", capacity);
			// 队列能够重建且初始数据不为空
			if (BeanUtils.isNotEmpty(allDatas)) {
				boundedBlockingQueue.addAll(allDatas);
			}
			EXEC_BOUNDED_QUEUES.put(name, boundedBlockingQueue);
		}
	}

	public void publishBounded(String appName, Object data, long delay, TimeUnit timeUnit, Function<Object, Void> retryExecution) {
		String name = StringUtil.build(CONCURRENT, ".", appName, ".", QUEUE);
		try {
			// A zero or negative delay becomes a 1 ms wait, so delay 0 with any unit waits at most
			// one millisecond.
			if (delay <= 0) {
				delay = 1L;
				timeUnit = TimeUnit.MILLISECONDS;
			}
			// A queue that stays full for the whole wait makes offer return false, and the data
			// then goes to retryExecution; if retryExecution is null, the data is not queued
			// anywhere.
			boolean offer = EXEC_BOUNDED_QUEUES.get(name).offer(data, delay, timeUnit);
			if (offer) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("新增队列元素：{} -> {}", name, JacksonUtil.toJsonString(data));
				}
			} else if (Objects.nonNull(retryExecution)) {
				retryExecution.apply(data);
			}
		} catch (InterruptedException e) {
			LOGGER.warn("Queue offer failure", e);
			if (Objects.nonNull(retryExecution)) {
				retryExecution.apply(data);
			}
		}
	}

	public Object consumeBounded(String appName, long delay, TimeUnit timeUnit) {
		String name = StringUtil.build(CONCURRENT, ".", appName, ".", QUEUE);
		try {
			RBoundedBlockingQueue<Object> boundedBlockingQueue = EXEC_BOUNDED_QUEUES.get(name);
			if (delay <= 0) {
				delay = 1L;
				timeUnit = TimeUnit.MILLISECONDS;
			}
			// Returns null when nothing arrives within the wait, and also, through the catch
			// below, when the wait is interrupted.
			Object rtn = boundedBlockingQueue.poll(delay, timeUnit);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("消费队列元素：{} -> {}", name, JacksonUtil.toJsonString(rtn));
			}

			return rtn;
		} catch (InterruptedException e) {
			LOGGER.warn("Queue poll failure", e);
			return null;
		}
	}

}
