package com.lc.ibps.base.disruptor.engine;

import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.disruptor.model.DisruptorModel;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.util.DaemonThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于LMAX Disruptor环形队列的事件引擎：事件按发布顺序由一个消费线程处理。
 */
public class DisruptorEngine {
	private static final Logger LOGGER = LoggerFactory.getLogger(DisruptorEngine.class);

	/**
	 * 环形队列中的槽位。
	 */
	private static class Slot {
		private DisruptorModel<?> model;
	}

	private final Disruptor<Slot> disruptor;

	public DisruptorEngine(int bufferSize) {
		disruptor = new Disruptor<>(Slot::new, bufferSize, DaemonThreadFactory.INSTANCE);
		disruptor.handleEventsWith((slot, sequence, endOfBatch) -> {
			// The consumer logs with the publisher's MDC while it runs the event.
			try {
				LogUtil.setMDC(slot.model.getContext());
				slot.model.execute();
			} catch (RuntimeException e) {
				LOGGER.error("Disruptor event failed: {}", e.getMessage(), e);
			} finally {
				LogUtil.setMDC(null);
				slot.model = null;
			}
		});
	}

	public void start() {
		disruptor.start();
	}

	/**
	 * Waits until every published event has been handled, then stops the consumer.
	 */
	public void stop() {
		disruptor.shutdown();
	}

	public void publishEvent(DisruptorModel<?> model) {
		disruptor.publishEvent((slot, sequence) -> slot.model = model);
	}
}
