/*
 * Message template types, each carrying the string key that getKey returns.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 消息模板类型。
 */
public enum TemplateType {
	BPM_TASK_CIRCULATE("bpmTaskCirculate"),
	BPMN_START_FAILURE("bpmnStartFailure"),
	BPMN_APPROVAL_FAILURE("bpmnApprovalFailure");

	private final String key;

	TemplateType(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
