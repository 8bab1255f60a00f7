package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;

/**
 * 任务办理服务：完成待办任务。
 */
public interface BpmTaskActionService {

	/**
	 * Finishes the task of the command (cmd.getTaskId()).
	 */
	void finishTask(IbpsTaskFinishCmd cmd);

	/**
	 * Finishes the given task with the command's data; fails when the task does not exist or is not active.
	 */
	void finishTaskInner(IbpsTaskFinishCmd cmd, String taskId);
}
