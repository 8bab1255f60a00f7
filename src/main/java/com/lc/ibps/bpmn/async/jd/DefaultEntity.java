package com.lc.ibps.bpmn.async.jd;

/**
 * Parameter of the engine's workers: the input that the worker acts on.
 */
public class DefaultEntity<T, R> {
	private final T input;

	public DefaultEntity(T input) {
		this.input = input;
	}

	public T getInput() {
		return input;
	}
}
