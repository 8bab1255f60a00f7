/*
 * Names of the variables a message template can be filled with (URLs, instance, task, sender,
 * token, system and tenant values); getKey gives the name as a string.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 消息模板变量。
 */
public enum TemplateVar {
	BASE_URL("baseUrl"),
	WECHAT_BASE_URL("wechatBaseUrl"),
	DINGTALK_BASE_URL("dingtalkBaseUrl"),
	CAUSE("cause"),
	INST_ID("instId"),
	INST_SUBJECT("instSubject"),
	INST_STARTER_ID("instStarterId"),
	INST_STARTER_NAME("instStarterName"),
	NODE_NAME("nodeName"),
	TASK_ID("taskId"),
	TASK_SUBJECT("taskSubject"),
	ACTION_NAME("actionName"),
	AGENT("agent"),
	SENDER("sender"),
	ACCESS_TOKEN("accessToken"),
	SYSTEM_ID("systemId"),
	TENANT_ID("tenantId");

	private final String key;

	TemplateVar(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
