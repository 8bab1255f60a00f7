/*
 * Unchecked; its only constructor takes a message, not a cause.
 */
package com.lc.ibps.bpmn.api.exception;

/**
 * 流程执行异常：流程处理中出现的不可恢复的错误（例如节点脚本执行失败）。
 */
public class WorkFlowException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WorkFlowException(String message) {
		super(message);
	}
}
