/*
 * Unchecked and message-only, so callers need not declare it.
 */
package com.lc.ibps.bpmn.api.exception;

/**
 * 流程实例正在被其他请求办理时抛出。
 */
public class HandlingTaskException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public HandlingTaskException(String message) {
		super(message);
	}
}
