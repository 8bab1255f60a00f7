/*
 * Pairs each numeric state code with its message text. Texts with %s are format templates that the
 * caller fills in, e.g. a node name and a button name for 6020002.
 */
package com.lc.ibps.api.base.constants;

/**
 * 状态码与提示信息。
 */
public enum StateEnum {
	ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST(6010001, "用户登录信息丢失"),
	ERROR_BPMN_SHIFT_NO_PERMISSION(6020001, "没有转办该任务的权限"),
	ERROR_BPMN_NODE_NOT_DESIGNATE_BUTTON(6020002, "节点【%s】未设置【%s】按钮"),
	ERROR_BPMN_CONCURRENT_OVER_LIMIT(6020003, "并发任务超出%s个，上限为%s个"),
	ERROR_BPMN_FORM_CONFIGURATION(6020004, "流程表单配置错误");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
