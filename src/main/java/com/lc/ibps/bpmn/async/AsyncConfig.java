/*
 * Plain holder of the two async settings; the Spring configuration fills it from properties, with
 * defaults false and 100.
 */
package com.lc.ibps.bpmn.async;

/**
 * 异步执行配置：是否只排队不立即执行，以及允许的并发任务数。
 */
public class AsyncConfig {
	private boolean queue;
	private int concurrentSize;

	public boolean getQueue() {
		return queue;
	}

	public void setQueue(boolean queue) {
		this.queue = queue;
	}

	public int getConcurrentSize() {
		return concurrentSize;
	}

	public void setConcurrentSize(int concurrentSize) {
		this.concurrentSize = concurrentSize;
	}
}
