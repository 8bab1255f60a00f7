package com.lc.ibps.bpmn.api.cmd;

/**
 * 任务办理命令。
 */
public interface TaskFinishCmd extends ActionCmd {

	String getTaskId();

	/**
	 * Comma-separated ids of a batch, or null.
	 */
	String getTaskIds();

	String getActionName();

	String getApprovalOpinion();

	String getBusinessKey();

	String getBusData();

	String getCurUser();
}
