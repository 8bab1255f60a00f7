/*
 * Tests the Redis-backed parts of the async engine through AsyncRedissonManager: the shared
 * counter under concurrent-size, per-app rate limiters and per-app bounded blocking queues. Other
 * work may already hold counts, so the counter tests read the starting value and assert relative
 * to it. The rate-limiter and queue tests each use a fresh app name and delete what they create in
 * finally.
 */
package com.lc.ibps.bpmn.async;

import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.config.BpmnAsyncConfiguration;
import com.lc.ibps.bpmn.utils.BpmAsyncUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.redisson.api.RAtomicLong;
import org.redisson.api.RRateLimiter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The concurrency counter, the rate limiter and the bounded queue on the real Redis.
 */
@SpringJUnitConfig(BpmnAsyncConfiguration.class)
class AsyncRedissonManagerTest {
	@Autowired
	private AsyncRedissonManager manager;
	@Autowired
	private AsyncConfig asyncConfig;

	@Test
	void countsOnlyBusinessAsyncWork() {
		// The counter is shared and may be non-zero already, so only its change from the starting
		// value is checked.
		RAtomicLong size = manager.getSize("concurrent-size");
		long before = size.get();
		// Only the call flagged true is expected to count, so the two calls together raise the
		// counter by exactly one.
		BpmAsyncUtil.increment(true, manager, asyncConfig);
		BpmAsyncUtil.increment(false, manager, asyncConfig);
		assertEquals(before + 1, size.get());
		// The decrements mirror the increments: the false call leaves the counter alone and the
		// true call gives the one count back.
		BpmAsyncUtil.decrement(false, manager);
		BpmAsyncUtil.decrement(true, manager);
		assertEquals(before, size.get());
	}

	@Test
	void overTheLimitThrowsAndDecrementRestores() {
		RAtomicLong size = manager.getSize("concurrent-size");
		AsyncConfig config = new AsyncConfig();
		// The limit is the current value plus 2, so two counted increments fit and the third is
		// expected to fail. For example, a counter at 5 gives a limit of 7; the increments reach 6
		// and 7, and the next one throws.
		config.setConcurrentSize((int) size.get() + 2);
		BpmAsyncUtil.increment(true, manager, config);
		BpmAsyncUtil.increment(true, manager, config);
		try {
			BaseException e = assertThrows(BaseException.class, () -> BpmAsyncUtil.increment(true, manager, config));
			StateEnum state = StateEnum.ERROR_BPMN_CONCURRENT_OVER_LIMIT;
			// The exception carries the code of ERROR_BPMN_CONCURRENT_OVER_LIMIT, and its message
			// is that state's text formatted with 1 and the limit.
			assertEquals(state.getCode(), e.getState());
			assertEquals(String.format(state.getText(), 1, config.getConcurrentSize()), e.getMessage());
		} finally {
			// There are three decrements, not two, because the check after finally expects the
			// rejected increment's count to remain. All three must be undone to get back to limit
			// - 2, the starting value.
			for (int i = 0; i < 3; i++) {
				BpmAsyncUtil.decrement(true, manager);
			}
		}
		assertEquals(config.getConcurrentSize() - 2, size.get());
	}

	@Test
	void rateLimiterPerApp() {
		String app = "test-" + UniqueIdUtil.getId();
		// The test expects exactly two immediate permits and a refused third one, so 2 acts as the
		// permit count within the 60 window.
		manager.initRateLimiter(app, 2, 60);
		RRateLimiter limiter = manager.getRateLimiter(app);
		try {
			assertTrue(limiter.tryAcquire());
			assertTrue(limiter.tryAcquire());
			assertFalse(limiter.tryAcquire());
		} finally {
			// Removes the limiter's Redis object so repeated runs leave nothing behind.
			limiter.delete();
		}
	}

	@Test
	void boundedQueueRetriesOverflowAndKeepsItemsOnResize() {
		String app = "test-" + UniqueIdUtil.getId();
		List<Object> retried = new ArrayList<>();
		// Capacity 2, with "a" already queued.
		manager.initBoundedQueue(app, 2, List.of("a"));
		try {
			for (String item : List.of("b", "c")) {
				// "b" fills the queue and "c" overflows. With a zero wait, the overflowing item
				// goes to the callback, which adds it to retried and returns null either way.
				manager.publishBounded(app, item, 0, TimeUnit.MILLISECONDS, d -> retried.add(d) ? null : null);
			}
			assertEquals(List.of("c"), retried);
			// Re-initialising with capacity 3 and no items keeps "a" and "b" and leaves room for
			// "d", so nothing new is retried.
			manager.initBoundedQueue(app, 3, null);
			manager.publishBounded(app, "d", 10, TimeUnit.MILLISECONDS, d -> retried.add(d) ? null : null);
			assertEquals(List.of("c"), retried);
			for (String item : List.of("a", "b", "d")) {
				// Items come out in the order they were published: a, b, d.
				assertEquals(item, manager.consumeBounded(app, 10, TimeUnit.MILLISECONDS));
			}
			// Consuming from an empty queue with a zero wait returns null instead of blocking.
			assertNull(manager.consumeBounded(app, 0, TimeUnit.MILLISECONDS));
			manager.publishBounded(app, "e", 0, TimeUnit.MILLISECONDS, null);
			manager.publishBounded(app, "f", 0, TimeUnit.MILLISECONDS, null);
			// Shrinking the capacity to 1 while two items are queued keeps both, and they stay
			// consumable in order.
			manager.initBoundedQueue(app, 1, null);
			assertEquals("e", manager.consumeBounded(app, 10, TimeUnit.MILLISECONDS));
			assertEquals("f", manager.consumeBounded(app, 10, TimeUnit.MILLISECONDS));
		} finally {
			// Deletes the queue through the raw client, by the key name the test expects the
			// manager to use for this app.
			manager.getRedissonClient().getBoundedBlockingQueue("com.lc.ibps.bpmn.concurrent." + app + ".q").delete();
		}
	}
}
