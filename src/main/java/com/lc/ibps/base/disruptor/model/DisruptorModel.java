/*
 * One event for DisruptorEngine: execute applies the function to its input. The engine installs
 * context as the logging MDC while the event runs.
 */
package com.lc.ibps.base.disruptor.model;

import java.util.Map;
import java.util.function.Function;

/**
 * Disruptor事件：调用方的日志上下文、要执行的函数及其输入。
 */
public class DisruptorModel<T> {
	private Map<String, String> context;
	private Function<T, Void> execution;
	private T executionInput;

	public Map<String, String> getContext() {
		return context;
	}

	public void setContext(Map<String, String> context) {
		this.context = context;
	}

	public void setExecution(Function<T, Void> execution) {
		this.execution = execution;
	}

	public void setExecutionInput(T executionInput) {
		this.executionInput = executionInput;
	}

	/**
	 * Applies the execution to its input.
	 */
	public void execute() {
		// The function's Void result is discarded. An execution that was never set throws
		// NullPointerException here.
		execution.apply(executionInput);
	}
}
