package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.model.delegate.BpmVariable;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

import java.util.List;

/**
 * Runs the configured action settings of a node and keeps the per-user task list rows
 * (bpm_task_list) in step with task and instance changes.
 */
public interface BpmActionService {

	/**
	 * Runs the node's action settings of the given setting type; true when any was found.
	 */
	boolean execute(ActionCmd cmd, String procDefId, String nodeId, String settingType, String actionName, IBpmNodeDefine nodeDef, BpmVariable delegateTask);

	/**
	 * Sets the instance status of the rows of the instance whose engine instance id is processInstId.
	 */
	void updateTaskDataOfInstStatusByBpmInstId(String processInstId, String instStatus);

	/**
	 * Sets the task status of every row of the task.
	 */
	void updateTaskDataOfTaskStatus(String taskId, String taskStatus);

	/**
	 * Removes the task's rows of every user but currUserId.
	 */
	void removeTaskDataOfCompleted(String taskId, String currUserId);

	/**
	 * Sets the task status of the user's row of the task.
	 */
	void updateTaskDataOfTaskStatus(String taskId, String taskStatus, String userId);

	/**
	 * Sets the instance status of the rows of the listed instances.
	 */
	void updateTaskDataOfInstStatus(List<String> instList, String instStatus);

	/**
	 * Removes the rows of the listed instances with the task status, except the rows of taskId.
	 */
	void removeTaskDatas(List<String> instList, String taskStatus, String taskId);

	/**
	 * Removes the rows of the listed tasks.
	 */
	void removeTaskDatas(List<String> taskIds);

	/**
	 * Adds a copy of the task's first row for the current user with the given status.
	 */
	void copyTaskDataOfTaskStatus(String taskId, String settingTaskStatusHandled);

	/**
	 * Adds a copy of the task's first row per assigner.
	 */
	void assigneeTaskData(String taskId, List<String> assignerIds);

	/**
	 * Locks or unlocks the task's rows: all of them for a super user, else the user's own.
	 */
	void updateTaskDataOfTaskLocked(String taskId, String currentUserId, String locked);

	/**
	 * Replaces the owner's row of the task by one row per assigner.
	 */
	void shiftTaskDatas(String taskId, String owner, List<String> assigners);

	/**
	 * Adds rows for the assigners and removes the owner's row when the transaction commits.
	 */
	void delegateTaskDatas(String taskId, String owner, List<String> assigners);

	/**
	 * Gives the task back to the owner and removes the assigners' rows.
	 */
	void unshiftTaskDatas(String taskId, String owner, List<String> assigners);

	/**
	 * Sets the task status of the listed rows (by row id).
	 */
	void updateTasksDataOfTaskStatus(List<String> ids, String status);

}
