/*
 * Lists the four states of an async execution record, pairing the lowercase value written to
 * storage with a Chinese display label.
 */
package com.lc.ibps.bpmn.constants;

/**
 * 异步任务执行记录的状态：等待、执行中、成功、失败。
 */
public enum BpmnAsyncStatus {
	PENDDING("pendding", "等待执行"),
	RUNNING("running", "执行中"),
	SUCCESSFUL("successful", "执行成功"),
	FAILURE("failure", "执行失败");

	private final String value;
	private final String label;

	BpmnAsyncStatus(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}
}
