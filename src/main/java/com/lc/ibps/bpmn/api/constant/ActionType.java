/*
 * Process action types, each pairing a key used in code with a Chinese display name; three actions
 * are defined.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 流程动作类型。
 */
public enum ActionType {
	END_PROCESS("endProcess", "终止流程"),
	RECOVER("recover", "恢复"),
	CIRCULATE("circulate", "抄送");

	private final String key;
	private final String value;

	ActionType(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
