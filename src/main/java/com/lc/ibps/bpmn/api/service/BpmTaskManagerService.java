package com.lc.ibps.bpmn.api.service;

/**
 * 任务管理服务：按任务终止流程。
 */
public interface BpmTaskManagerService {

	/**
	 * Ends the process instance of the task: the instance is ended and its tasks are removed. Fails when the
	 * task does not exist.
	 *
	 * @param taskId the task
	 * @param cause why the process is ended
	 */
	void endProcessByTaskId(String taskId, String cause);
}
