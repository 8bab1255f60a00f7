package com.lc.ibps.bpmn.repository;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskListPo;

import java.util.List;

/**
 * Reads the per-user task list rows.
 */
public interface BpmTaskListRepository {

	/**
	 * The task's first row (lowest id), or null.
	 */
	BpmTaskListPo getByTaskIdOfFirst(String taskId);

	/**
	 * The user's first row of the task, or null.
	 */
	BpmTaskListPo getByTaskIdUserId(String taskId, String userId);

	/**
	 * The task's rows of the listed users, ordered by id; empty for an empty list.
	 */
	List<BpmTaskListPo> findByTaskIdUserIds(String taskId, List<String> userIds);

}
